create table if not exists t_fah_ae_lines (fid bigint, fentryid bigint);
