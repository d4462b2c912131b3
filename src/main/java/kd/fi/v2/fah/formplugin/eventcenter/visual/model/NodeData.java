/*
 * The payload of a node exchanged with the front end: its id, label, node type code ("A" start,
 * "8" condition, "7" value setting), default label, remark with whether to show it, the typed
 * content (a ValueSetting) and the number of inputs.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual.model;

/**
 * T is the type of the node's content; the class never inspects it, and the type code is a free
 * string not tied to T, so nothing here stops a mismatch between the two.
 */
public class NodeData<T> {

    private String id;
    private String label;
    private String type;
    private String defaultLabel;
    private String remark;
    /**
     * A primitive, so it defaults to false and can never be null, unlike remark.
     */
    private boolean showRemark;
    private T data;
    /**
     * Held as a string rather than a number, so no arithmetic or range check happens here.
     */
    private String inputCount;

    /**
     * Stores each argument as given, with no null checks; data is kept by reference.
     */
    public NodeData(String id, String label, String type, String defaultLabel, String remark, boolean showRemark, T data,
                    String inputCount) {
        this.id = id;
        this.label = label;
        this.type = type;
        this.defaultLabel = defaultLabel;
        this.remark = remark;
        this.showRemark = showRemark;
        this.data = data;
        this.inputCount = inputCount;
    }

    /**
     * Generic factory: T is inferred from the data argument, so passing a ValueSetting yields a
     * NodeData<ValueSetting> without naming the type.
     */
    public static <T> NodeData<T> of(String id, String label, String type, String defaultLabel, String remark,
                                     boolean showRemark, T data, String inputCount) {
        return new NodeData<>(id, label, type, defaultLabel, remark, showRemark, data, inputCount);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDefaultLabel() {
        return defaultLabel;
    }

    public void setDefaultLabel(String defaultLabel) {
        this.defaultLabel = defaultLabel;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Uses the get prefix rather than is for a primitive boolean; a bean-style reader still sees a
     * property named showRemark.
     */
    public boolean getShowRemark() {
        return showRemark;
    }

    public void setShowRemark(boolean showRemark) {
        this.showRemark = showRemark;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getInputCount() {
        return inputCount;
    }

    public void setInputCount(String inputCount) {
        this.inputCount = inputCount;
    }

    @Override
    public String toString() {
        // Prints only id, label and type, each in single quotes; remark, content and input count
        // are left out, and a null id prints as 'null'.
        return "NodeData{" + "id='" + id + '\'' + ", label='" + label + '\'' + ", type='" + type + '\'' + '}';
    }
}
