create table if not exists t_fah_event_header (fid bigint primary key, fnumber varchar(100), forgid bigint,
  fsrc_systype varchar(10), fsrc_sysid bigint, fsrc_billtype varchar(100), fsrc_billno varchar(100), fsrc_billid bigint,
  fsourceentry varchar(100), fsourceentryid bigint, fevtclassid bigint, fevttypeid bigint, fbizdate timestamp,
  fbookeddate timestamp, fruleid bigint, fruleversion int, fdispatchid bigint, fdispatchversion int, fevtlinecnt int,
  fcreatestage varchar(10), fcreatestatus varchar(10), fneedacct varchar(10), fbizdatastatus varchar(10),
  fispreview varchar(10), fstatus varchar(10), frelateid bigint, freversestatus varchar(10), fcreatetime timestamp, fmodifytime timestamp,
  fcreatorid bigint, fmodifierid bigint, frequestid bigint, fpartitiongrpcode varchar(10));
