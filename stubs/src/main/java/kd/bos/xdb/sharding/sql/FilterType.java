/* Stand-in for the host platform: the comparison of a sharding hint condition. */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq, ne, gt, ge, lt, le, in
}
