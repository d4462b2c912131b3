create table if not exists t_ai_eventblock (fid bigint, feventid bigint);
create table if not exists t_ai_evententry_tmp (fid bigint, feventid bigint);
