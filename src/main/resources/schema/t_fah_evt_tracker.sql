CREATE TABLE IF NOT EXISTS t_fah_evt_tracker (frequestid BIGINT, fsrcbilltype VARCHAR(100), fsrcbillid BIGINT, feventid BIGINT,
  fxlaid BIGINT, fglvoucherid BIGINT, forgid BIGINT);
