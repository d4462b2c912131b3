/*
 * Stand-in for the host platform: the extension point a third party implements to supply the
 * data of a registered source bill to the accounting hub itself; the hub only checks that a
 * registered plugin class implements it.
 */
package kd.bos.ext.fi.ai.v2.fah.datasource.common;

public interface IFahCustomXLADataSource {
}
