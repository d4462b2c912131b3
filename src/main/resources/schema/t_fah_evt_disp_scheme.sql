create table if not exists t_fah_evt_disp_scheme (fid bigint primary key, fdispatchinparams varchar, fcreateorg bigint,
  ffieldsetting varchar);
