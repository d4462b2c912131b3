create table if not exists t_fah_cleantask_reg (fid bigint primary key, fdataexpireinterval int, fmaxdatacntprebatch int,
  ftargettablename varchar(100), ftablenamecaseformat char(1), fdbroutekey varchar(50), fdatacleanmode char(1), fenable char(1),
  fmodifierid bigint, fdatafilter varchar(2000), ftabletype char(1), fcreatorid bigint);
