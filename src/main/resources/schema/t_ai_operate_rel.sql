create table if not exists t_ai_operate_rel (fpreviewnumber varchar(100), fbilltype varchar(100), fgeneratenumber varchar(100));
