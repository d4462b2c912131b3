create table if not exists t_fah_evtline_bizdim (fentryid bigint, fdimgrpid bigint, fidvalue1 bigint, fidvalue2 bigint, fidvalue3 bigint, fidvalue4 bigint, fidvalue5 bigint, fidvalue6 bigint);
