create table if not exists t_fah_event_line_tmp (fentryid bigint, fid bigint, fseq int, flinetypeid bigint, foriamount decimal(23,10), fcurrencyid bigint,
  foriamount1 decimal(23,10), fcurrencyid1 bigint, foriamount2 decimal(23,10), fcurrencyid2 bigint, foriamount3 decimal(23,10),
  fcurrencyid3 bigint, foriamount4 decimal(23,10), fcurrencyid4 bigint, fiserror char(1) default '0', ferrormsg varchar(2000));
