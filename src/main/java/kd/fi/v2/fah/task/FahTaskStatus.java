/* The status a background task of the accounting hub last pushed: its percentage and a JSON message. */
package kd.fi.v2.fah.task;

public class FahTaskStatus {
    private int percent;
    private String msg;

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
