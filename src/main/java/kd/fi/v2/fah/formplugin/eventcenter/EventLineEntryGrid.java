/*
 * The paged grid of an event's lines, or of its lines whose subledger entries failed, on the event
 * form (FahEventEditPlugin builds it in onGetControl). The model holds one page of rows; moving to
 * another page loads it from the same source EventShowUtils recorded for the grid (temporary or
 * formal lines) and, for the line grid, with the form's failed-only mode and query conditions
 * (page cache keys isOnlyShowFailData and qFilters).
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.fi.v2.fah.dao.engine.event.FahEventDaoImpl;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterGroupCollection;
import kd.fi.v2.fah.util.EventShowUtils;
import kd.fi.v2.fah.utils.FilterUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class EventLineEntryGrid extends EntryGrid {
    private int ruleCount;
    private String entryKey;
    private boolean splitPage;

    /** Kept as the form sets it (6); nothing on the event form reads it back. */
    public void setRuleCount(int ruleCount) {
        this.ruleCount = ruleCount;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** Loads the rows of the page; a page past the last row keeps the current rows. */
    @Override
    public void changePage(int pageIndex) {
        super.changePage(pageIndex);
        IFormView view = getView();
        IPageCache cache = view.getPageCache();
        int pageRow = getPageRow();
        int start = pageIndex * pageRow;
        String rowCount = cache.get(EventShowUtils.rowCountKey(entryKey));
        if (!splitPage || pageIndex < 0 || rowCount == null || start >= Integer.parseInt(rowCount)) {
            return;
        }
        IDataModel model = view.getModel();
        Long eventId = (Long) model.getValue("id");
        boolean isTemp = Boolean.parseBoolean(cache.get(EventShowUtils.isTempKey(entryKey)));
        DataSet page;
        int count;
        if (FahEventEditPlugin.ERROREVENTLINEENTRY.equals(entryKey)) {
            page = FahEventDaoImpl.getErrorEventLineData(eventId, start, pageRow, isTemp);
            count = FahEventDaoImpl.getErrorEventLineDataRowCount(eventId);
        } else {
            boolean onlyFail = !StringUtils.isEmpty(cache.get("isOnlyShowFailData"));
            SqlBuilder query = FilterUtils.getSqlBuilder(JSON.parseObject(cache.get("qFilters"), SimpleQFilterGroupCollection.class));
            page = FahEventDaoImpl.getEventLineData(eventId, isTemp, onlyFail, query, start, pageRow);
            count = FahEventDaoImpl.getDataRowCount(eventId, isTemp, onlyFail, query);
        }
        try (DataSet rows = page) {
            EventShowUtils.setValueToPageBySplitPage(view, entryKey, model, rows, isTemp, start, count, true);
        }
        model.setDataChanged(false);
    }
}
