CREATE TABLE IF NOT EXISTS t_fah_bizdim_com (forgid BIGINT, fbizdimgrpid BIGINT, fgroupname1 VARCHAR(200), fgroupname2 VARCHAR(200));
