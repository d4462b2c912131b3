/* Stand-in for the host platform: the extension point a third-party data plugin of the accounting hub implements. */
package kd.bos.ext.fi.ai.v2.fah.datasource.common;

public interface IFahCustomXLADataSource {
}
