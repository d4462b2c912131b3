create table if not exists t_ai_morebilltype (fbasedataid varchar(100));
