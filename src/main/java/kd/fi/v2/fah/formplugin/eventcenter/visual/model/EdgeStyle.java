/*
 * Mutable holder for a single markerEnd string that describes an edge's end marker; of is
 * shorthand for the constructor, and nothing validates the value.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual.model;

/**
 * 对于已经构建的Edge对象，记录要针对边使用的标签样式，使边具有箭头标识
 *
 * @param markerEnd 边的样式标签类型
 */
public class EdgeStyle {

    private String markerEnd;

    public EdgeStyle(String markerEnd) {
        this.markerEnd = markerEnd;
    }

    public static EdgeStyle of(String markerEnd) {
        return new EdgeStyle(markerEnd);
    }

    public String getMarkerEnd() {
        return markerEnd;
    }

    public void setMarkerEnd(String markerEnd) {
        this.markerEnd = markerEnd;
    }
}
