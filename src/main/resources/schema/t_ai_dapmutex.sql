create table if not exists t_ai_dapmutex (fentity varchar(50) not null, fkey varchar(200) not null, primary key (fentity, fkey));
