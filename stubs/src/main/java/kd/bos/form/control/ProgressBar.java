/* Stand-in for the host platform: a progress bar that, once started, polls its listeners for the percentage. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        addListener(listeners, listener);
    }

    public void start() {
        running = true;
        record("start", null);
    }

    public void stop() {
        running = false;
        record("stop", null);
    }

    public boolean isRunning() {
        return running;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }

    /** One poll of the client: each listener reports the progress, which the bar then shows. */
    public void tick() {
        for (ProgresssListener l : new ArrayList<>(listeners)) {
            ProgressEvent evt = new ProgressEvent(this);
            l.onProgress(evt);
            percent = evt.getProgress();
            record("progress", percent + (evt.getText() == null ? "" : " " + evt.getText()));
        }
    }

    private void record(String action, Object detail) {
        if (getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record(action, getKey() + (detail == null ? "" : ": " + detail));
        }
    }
}
