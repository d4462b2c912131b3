create table if not exists t_fah_cdc_grptask_en (fid bigint, fsrcrecid bigint);
