create table if not exists t_fah_ae_headers (fid bigint, fsrceventid bigint, fstatus varchar(10), fbookid bigint, forgid bigint, fbooktypeid bigint,
  fvouchertypeid bigint, fcreatorid bigint, fattachment int, fdescription varchar(500));
