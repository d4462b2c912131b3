/*
 * Narrows the cleanup log list to the cleanup task ids that the opening task list passes as the
 * reftaskid custom parameter.
 */
package kd.fi.v2.fah.formplugin.log;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FahCleanLogList extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.registerListener(e);

        BillList grid = this.getControl("billlistap");

        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();

        List<Long> refTaskIdList = (List<Long>) parameter.getCustomParams().get("reftaskid");

        // With no ids, the list keeps its existing filter.
        if (null == refTaskIdList || refTaskIdList.isEmpty()) {
            return;
        }

        ListFilterParameter filterParameter = parameter.getListFilterParameter();
        // Replaces any QFilters already on the parameter with a single in-filter on reftaskid.
        filterParameter.setQFilters(Collections.singletonList(new QFilter("reftaskid", "in", refTaskIdList)));
        grid.setFilterParameter(filterParameter);
    }
}
