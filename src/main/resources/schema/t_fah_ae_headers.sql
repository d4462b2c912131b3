create table if not exists t_fah_ae_headers (fid bigint, fsrceventid bigint, fstatus varchar(10));
