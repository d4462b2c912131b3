/* Stand-in for the host platform: a toolbar; it keeps its item click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    private final List<kd.bos.form.control.events.UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A user's upload of files (as URLs) through the toolbar; recorded when a listener cancels it. */
    public void upload(Object[] urls) {
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(this, urls);
        for (kd.bos.form.control.events.UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(e);
        }
        if (e.isCancel() && getView() instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) getView()).record("uploadCancelled", getKey());
        }
    }

    public boolean hasItemClickListeners() {
        return !itemClickListeners.isEmpty();
    }

    /** A user's click on an item: beforeItemClick to each listener, then itemClick unless cancelled. */
    public boolean itemClick(String itemKey, String operationKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(new ItemClickEvent(this, itemKey, operationKey));
        }
        return true;
    }
}
