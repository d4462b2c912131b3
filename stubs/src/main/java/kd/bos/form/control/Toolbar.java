/* Stand-in for the host platform: a toolbar; it keeps its item click listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        addListener(itemClickListeners, listener);
    }

    public void addUploadListener(UploadListener listener) {
        addListener(uploadListeners, listener);
    }

    /** A user's upload of files through the toolbar: upload to each listener until one cancels. */
    public void upload(Object[] urls) {
        UploadEvent evt = new UploadEvent(this, urls);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
            if (evt.isCancel()) {
                return;
            }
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
