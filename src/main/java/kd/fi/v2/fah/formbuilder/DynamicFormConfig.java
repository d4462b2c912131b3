/* What a form built for an external data model holds: its number, name, application and fields (key, name, type). */
package kd.fi.v2.fah.formbuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicFormConfig {
    /**
     * Id of the ai_eventclass model this configuration was built from.
     */
    private Long modelId;
    /**
     * Entity number that DataModelDaoImpl derives from the model number; DynamicFormModelBuilder
     * saves the metadata under it.
     */
    private String formNumber;
    private String formName;
    private String appId;
    /**
     * Copied from the builder's argument; like every property with a getter, it is written into
     * the metadata map.
     */
    private boolean showList;
    private boolean deploy;
    /**
     * One map per model field row, with keys "key", "name" and "type". It starts empty and the
     * builder appends in row order. Any type outside DynamicFormModelBuilder's list marks the
     * build as failed.
     */
    private List<Map<String, String>> fields = new ArrayList<>();

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public boolean isShowList() {
        return showList;
    }

    public void setShowList(boolean showList) {
        this.showList = showList;
    }

    public boolean isDeploy() {
        return deploy;
    }

    public void setDeploy(boolean deploy) {
        this.deploy = deploy;
    }

    public List<Map<String, String>> getFields() {
        return fields;
    }

    public void setFields(List<Map<String, String>> fields) {
        this.fields = fields;
    }
}
