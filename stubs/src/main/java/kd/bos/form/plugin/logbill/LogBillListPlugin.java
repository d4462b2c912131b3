/* Stand-in for the host platform: the base of list plugins over log bills (reports, logs), which list like any bill. */
package kd.bos.form.plugin.logbill;

import kd.bos.list.plugin.AbstractListPlugin;

public class LogBillListPlugin extends AbstractListPlugin {
}
