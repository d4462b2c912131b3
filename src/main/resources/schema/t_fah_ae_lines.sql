create table if not exists t_fah_ae_lines (fid bigint, fentryid bigint, fseq int, fsrceventlineid bigint, facctpurposeid bigint, faccountid bigint,
  fassgrpid bigint, fdescription varchar(500), foridebit decimal(23,10), foricredit decimal(23,10), fdebitlocal decimal(23,10),
  fcreditlocal decimal(23,10), fmaincfassgrpid bigint, fmaincfitemid bigint, fsupcfitemid bigint, fmeasureunitid bigint default 0,
  fquantity decimal(23,10), fprice decimal(23,10), fexpiredate timestamp, fbusinessnum varchar(100), fcurrencyid bigint,
  flocalrate decimal(23,10), flocalcurrencyid bigint, fcomassist1 bigint, fcomassist2 bigint);
