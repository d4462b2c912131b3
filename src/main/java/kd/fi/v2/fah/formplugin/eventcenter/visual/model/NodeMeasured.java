/*
 * The drawn size of a node on the front-end canvas; 0 by 0 lets the canvas size it itself.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual.model;

public class NodeMeasured {

    private int width;
    private int height;

    public NodeMeasured(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static NodeMeasured of(int width, int height) {
        return new NodeMeasured(width, height);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
