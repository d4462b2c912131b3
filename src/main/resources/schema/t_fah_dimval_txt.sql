create table if not exists t_fah_dimval_txt (fid bigint, fdimvalue varchar(500));
