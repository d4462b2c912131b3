create table if not exists t_fah_vla_synctask (fid bigint, fschemeid bigint, fmodelid bigint, fstatus varchar(10), fmessage varchar(2000));
