/* Stand-in for the host platform: metadata item with a name. */
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
