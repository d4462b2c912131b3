create table if not exists t_fah_evt_disp_paramcfg (fdispatchid bigint, forgid bigint, fparamfield varchar(100),
  fparamvaluesource varchar(100), fvaluezone varchar(100));
