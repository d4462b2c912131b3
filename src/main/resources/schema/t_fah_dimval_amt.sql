create table if not exists t_fah_dimval_amt (fid bigint, fdimvalue decimal(23,10));
