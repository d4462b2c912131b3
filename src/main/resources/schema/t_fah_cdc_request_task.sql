create table if not exists t_fah_cdc_request_task (fid bigint, fschemeid bigint, fparenttaskid bigint, freccnt int, fsrcschemeid bigint, fstatus varchar(10), fcreatetime timestamp);
