/* Stand-in for the host platform: the localized caption of an enum constant, resolved through ResManager when it is read. */
package kd.bos.dataentity.resource;

import java.io.Serializable;

public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
