create table if not exists t_fah_cdc_changed_evts (fsrcrecid bigint, fstatus varchar(10), fopertype varchar(10));
