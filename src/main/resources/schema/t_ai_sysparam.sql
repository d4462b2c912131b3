create table if not exists t_ai_sysparam (fkey varchar(200), fvalue varchar(2000));
