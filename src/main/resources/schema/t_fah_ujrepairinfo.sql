create table if not exists t_fah_ujrepairinfo (fid bigint primary key, ftaskno varchar(100), ftaskname varchar(200), fplanno varchar(100),
  fplanname varchar(200), feventno varchar(100), fsrcbillno varchar(100), fevevtlinetype varchar(100), fstatus varchar(10), fnotrepairinfo varchar(2000));
