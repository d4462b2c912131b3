CREATE TABLE IF NOT EXISTS t_fah_extdata_reqtask_vch (frequestid BIGINT, fvoucherid BIGINT);
