/*
 * Where a node sits on the front-end canvas, in pixels from the top left.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual.model;

public class NodePosition {

    private int x;
    private int y;

    public NodePosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public static NodePosition of(int x, int y) {
        return new NodePosition(x, y);
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ")";
    }
}
