create table if not exists t_fah_event_line (fid bigint, flinetypeid bigint);
