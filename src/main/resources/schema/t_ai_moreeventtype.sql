create table if not exists t_ai_moreeventtype (fbasedataid bigint);
