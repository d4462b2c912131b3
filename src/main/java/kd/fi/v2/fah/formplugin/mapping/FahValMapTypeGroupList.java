/*
 * Adds a filter to the mapping-type group tree list so that groups at level 1 are never shown.
 */
package kd.fi.v2.fah.formplugin.mapping;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;

public class FahValMapTypeGroupList extends AbstractTreeListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 隐藏第一级分组
        e.getQFilters().add(new QFilter("level","!=",1));
    }
}
