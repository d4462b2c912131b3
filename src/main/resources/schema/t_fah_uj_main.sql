create table if not exists t_fah_uj_main (fid bigint primary key, fsrc_billtype varchar(50), fsrc_billid bigint, forgid bigint,
  fbookeddate timestamp, floc_debitamt decimal(23,10), fdeleted_flag_ck char(1),
  fentryid bigint, fsrceventid bigint, finitbalid bigint default 0, fbooktypeid bigint, faccountid bigint,
  fdebitlocal decimal(23,10), fcreditlocal decimal(23,10), fcreatetime timestamp);
