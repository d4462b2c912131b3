CREATE TABLE IF NOT EXISTS t_fah_request_bill (fid BIGINT, frequestid BIGINT, fbilltype VARCHAR(100), fbillid BIGINT,
  fbillno VARCHAR(100), fstatus VARCHAR(10), fmsg_code VARCHAR(10), fmsg VARCHAR(2000), fdispatchruleid BIGINT);
