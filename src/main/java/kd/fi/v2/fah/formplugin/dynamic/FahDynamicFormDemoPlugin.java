package kd.fi.v2.fah.formplugin.dynamic;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * demo
 */
public class FahDynamicFormDemoPlugin extends AbstractFormPlugin implements RowClickEventListener {
}
