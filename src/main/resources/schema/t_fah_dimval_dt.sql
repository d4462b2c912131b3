create table if not exists t_fah_dimval_dt (fid bigint, fdimvalue timestamp);
