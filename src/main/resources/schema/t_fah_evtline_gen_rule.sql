create table if not exists t_fah_evtline_gen_rule (fid bigint primary key, famountid bigint, fcurrencyid bigint,
  famountid1 bigint, fcurrencyid1 bigint);
