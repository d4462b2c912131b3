create table if not exists t_fah_uj_initbal_dim (fid bigint, fdimid bigint, fvalueid bigint);
