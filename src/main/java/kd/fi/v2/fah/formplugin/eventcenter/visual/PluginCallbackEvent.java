/*
 * Serializable envelope that is set on the front-end custom control. dataType names the payload
 * kind and data carries it. primaryKey is an empty string unless the three-argument constructor
 * supplies one, and every constructor fills t from TimeServiceHelper.formatUserNow().
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual;

import java.io.Serializable;

import kd.bos.servicehelper.TimeServiceHelper;

public class PluginCallbackEvent<T> implements Serializable {

    private static final long serialVersionUID = -8198367806746356316L;

    public String dataType;
    public String t;
    public T data;
    public String primaryKey;

    public PluginCallbackEvent() {
        this.t = TimeServiceHelper.formatUserNow();
        this.primaryKey = "";
    }

    public PluginCallbackEvent(String dataType, T data) {
        this.dataType = dataType;
        this.data = data;
        this.t = TimeServiceHelper.formatUserNow();
        this.primaryKey = "";
    }

    public PluginCallbackEvent(String dataType, T data, String primaryKey) {
        this.dataType = dataType;
        this.data = data;
        this.t = TimeServiceHelper.formatUserNow();
        this.primaryKey = primaryKey;
    }
}
