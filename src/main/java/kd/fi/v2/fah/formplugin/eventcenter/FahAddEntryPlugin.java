/*
 * Dialog that lists event line types and hands the chosen ones back to the page that opened it.
 * afterCreateNewData fills the grid from the line type ids passed in by the parent. The OK button
 * returns the ids of the selected rows as a list of Long and closes the dialog.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 增加分录：选择事件分录类型并返回给父页面
 */
public class FahAddEntryPlugin extends AbstractFormPlugin {

    private final static String KEY_BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(KEY_BTNOK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The parent passes the candidate line type ids as a JSON array; a null or empty array
        // returns before the grid is cleared or filled.
        Object param = getView().getFormShowParameter().getCustomParam("acct_add_addEntryTypes");
        JSONArray addEntryTypes = (JSONArray)param;
        if(null == addEntryTypes || addEntryTypes.isEmpty()) {
            return;
        }

        DynamicObjectCollection collection = QueryServiceHelper.query("fah_evt_linetype", "id,number,name", new QFilter[]{
                new QFilter("id", "in", addEntryTypes)
        });

        // 清空
        getModel().getEntryEntity("entryentity").clear();
        // rowIndex follows the newly created rows. The grid was just cleared, so the first row is
        // index 0 and each value lands on the row just created.
        int rowIndex = 0;

        for(DynamicObject dynamicObject : collection) {
            getModel().createNewEntryRow("entryentity");
            getModel().setValue("evtlinetypeid", dynamicObject.getLong("id"), rowIndex);
            getModel().setValue("evtlinetypenum", dynamicObject.getString("number"), rowIndex);
            getModel().setValue("evtlinetypename", dynamicObject.getString("name"), rowIndex);
            rowIndex++;
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control)evt.getSource();
        if(ctlSource.getKey().equals(KEY_BTNOK)) {
            // 获取选择分录
            EntryGrid entryGrid = getView().getControl("entryentity");
            // getSelectRows gives row indexes into the entry collection read below.
            int[] selectRows = entryGrid.getSelectRows();
            // With nothing selected, the dialog stays open and only shows a tip.
            if(selectRows.length==0) {
                getView().showTipNotification(ResManager.loadKDString("请先选择行。", "FahAddEntryPlugin_0", "fi-ai-formplugin"));
                return;
            }
            DynamicObjectCollection entryData = getModel().getEntryEntity("entryentity");
            List<Long> evtLineTypeIds = new ArrayList<>(selectRows.length);
            for(int selectRow : selectRows) {
                evtLineTypeIds.add(entryData.get(selectRow).getLong("evtlinetypeid"));
            }
            // Ids are returned in the order of the selected row indexes, and the parent receives a
            // List<Long>.
            getView().returnDataToParent(evtLineTypeIds);
            getView().close();
        }
    }

}
