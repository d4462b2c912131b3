/* Stand-in for the host platform: the base of list plugins, with the list events beside the form events. */
package kd.bos.list.plugin;

import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    /** The rows picked in the list. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((kd.bos.list.IListView) getView()).getSelectedRows();
    }

    /** The primary key of the row that has the focus. */
    public Object getFocusRowPkId() {
        return ((kd.bos.list.IListView) getView()).getFocusRowPkId();
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    public void billClosedCallBack(kd.bos.list.events.BillClosedCallBackEvent e) {
    }

    /** Queries the list's rows again. */
    public void reload() {
        ((kd.bos.list.IListView) getView()).refresh();
    }
}
