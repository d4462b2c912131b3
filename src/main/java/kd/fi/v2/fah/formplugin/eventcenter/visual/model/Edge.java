/*
 * A link drawn between two nodes on the front-end canvas: its id, label (the condition that leads
 * along it), the source and target node ids with the handles it leaves and enters by, and its data
 * and style.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual.model;

/**
 * A mutable holder: every field has a plain getter and setter, none checks its argument, and no
 * equals or hashCode is defined, so two edges with the same id are still distinct objects.
 */
public class Edge {

    private String id;
    private String label;
    private String source;
    private String sourceHandle;
    private String target;
    private String targetHandle;
    /**
     * Kept by reference, as is style: later changes made to the passed EdgeData object show
     * through this edge.
     */
    private EdgeData data;
    private EdgeStyle style;

    /**
     * Stores each argument as given, with no null or format checks; source and target are not
     * checked against any existing node id.
     */
    public Edge(String id, String label, String source, String sourceHandle, String target, String targetHandle,
                EdgeData data, EdgeStyle style) {
        this.id = id;
        this.label = label;
        this.source = source;
        this.sourceHandle = sourceHandle;
        this.target = target;
        this.targetHandle = targetHandle;
        this.data = data;
        this.style = style;
    }

    /**
     * Static factory that only forwards to the constructor in the same argument order, so
     * sourceHandle comes right after source and targetHandle right after target.
     */
    public static Edge of(String id, String label, String source, String sourceHandle, String target,
                          String targetHandle, EdgeData data, EdgeStyle style) {
        return new Edge(id, label, source, sourceHandle, target, targetHandle, data, style);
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

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSourceHandle() {
        return sourceHandle;
    }

    public void setSourceHandle(String sourceHandle) {
        this.sourceHandle = sourceHandle;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getTargetHandle() {
        return targetHandle;
    }

    public void setTargetHandle(String targetHandle) {
        this.targetHandle = targetHandle;
    }

    public EdgeData getData() {
        return data;
    }

    public void setData(EdgeData data) {
        this.data = data;
    }

    public EdgeStyle getStyle() {
        return style;
    }

    public void setStyle(EdgeStyle style) {
        this.style = style;
    }
}
