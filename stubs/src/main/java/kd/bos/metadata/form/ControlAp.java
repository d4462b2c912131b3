/*
 * Stand-in for the host platform: the design-time metadata of a control (id, key, caption and
 * look), from which the host builds the control's client metadata (createControl) and the
 * runtime control (buildRuntimeControl).
 */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class ControlAp {
    private String id;
    private String key;
    private LocaleString name;
    private String backColor;
    private String lock;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /** The statuses in which the control is locked, such as "new" or "new,edit". */
    public void setLock(String lock) {
        this.lock = lock;
    }

    /** The client metadata of the control. */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("key", key);
        if (name != null) {
            map.put("name", name.getLocaleValue());
        }
        if (backColor != null) {
            map.put("bc", backColor);
        }
        if (lock != null) {
            map.put("lock", lock);
        }
        return map;
    }

    /** The runtime control, known by the key. */
    public Control buildRuntimeControl() {
        Control c = new Control();
        c.setKey(key);
        return c;
    }
}
