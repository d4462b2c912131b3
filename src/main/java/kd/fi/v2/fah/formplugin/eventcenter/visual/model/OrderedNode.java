/*
 * Generic node record exchanged with the front end. It combines identity (id, number, type), a
 * typed NodeData payload, a NodePosition and a NodeMeasured size with selection and drag flags.
 * The of factories differ only in which fields they default: the five-argument form uses
 * NodeMeasured.of(0, 0), and both shorter forms set selected and dragging to false. Setters keep
 * every field mutable, and toString prints them all.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual.model;

/**
 * OrderedNode：与前端约定的结构的节点数据
 *
 * @param id       节点的唯一标识
 * @param number   节点编码
 * @param type     节点的类型
 * @param data     节点的数据
 * @param position 节点的定位
 * @param measured 节点的尺寸
 * @param selected 节点是否被选中
 * @param dragging 节点是否被拖动
 */
public class OrderedNode<T> {

    private String id;
    private String type;
    private String number;
    private NodeData<T> data;
    private NodePosition position;
    private NodeMeasured measured;
    private boolean selected;
    /**
     * Unlike selected, this flag is boxed, so it can hold null when passed through the full
     * constructor or factory; unboxing it as a boolean would then throw.
     */
    private Boolean dragging;

    /**
     * The arguments run id, number, type, which differs from the field order; all three are
     * strings, so swapping them compiles but mislabels the node.
     */
    public OrderedNode(String id, String number, String type, NodeData<T> data, NodePosition position,
                       NodeMeasured measured, boolean selected, Boolean drag) {
        this.id = id;
        this.number = number;
        this.type = type;
        this.data = data;
        this.position = position;
        this.measured = measured;
        this.selected = selected;
        this.dragging = drag;
    }

    /**
     * For callers that have no size yet: the node starts at 0 by 0, unselected and not dragging.
     */
    public static <T> OrderedNode<T> of(String id, String number, String type, NodeData<T> data, NodePosition position) {
        return new OrderedNode<>(id, number, type, data, position, NodeMeasured.of(0, 0), false, false);
    }

    public static <T> OrderedNode<T> of(String id, String number, String type, NodeData<T> data, NodePosition position, NodeMeasured measured) {
        return new OrderedNode<>(id, number, type, data, position, measured, false, false);
    }

    public static <T> OrderedNode<T> of(String id, String number, String type, NodeData<T> data, NodePosition position, NodeMeasured measured, boolean selected, Boolean dragging) {
        return new OrderedNode<T>(id, number, type, data, position, measured, selected, dragging);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public NodeData<T> getData() {
        return data;
    }

    public void setData(NodeData<T> data) {
        this.data = data;
    }

    public NodePosition getPosition() {
        return position;
    }

    public void setPosition(NodePosition position) {
        this.position = position;
    }

    public NodeMeasured getMeasured() {
        return measured;
    }

    public void setMeasured(NodeMeasured measured) {
        this.measured = measured;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Boolean getDragging() {
        return dragging;
    }

    public void setDragging(Boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, so the output is only as readable as
        // NodeData, NodePosition and NodeMeasured make it.
        return "OrderedNode{" + "id='" + id + '\'' + ", number='" + number + '\'' + ", type='"
                + type + '\'' + ", data=" + data + ", position=" + position + ", measured="
                + measured + ", selected=" + selected + ", dragging=" + dragging + '}';
    }
}
