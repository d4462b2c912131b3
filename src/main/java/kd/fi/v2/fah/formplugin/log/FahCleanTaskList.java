/*
 * Adds two toolbar actions to the cleanup task list, both acting on the selected rows: one runs
 * the temporary-data cleanup for those tasks in the background, the other opens the cleanup log
 * list filtered to those tasks.
 */
package kd.fi.v2.fah.formplugin.log;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.threads.ThreadPools;
import kd.fi.v2.fah.dao.task.FahCleanTmpDataTaskDao;
import kd.fi.v2.fah.task.FahCleanTmpDataTask;

public class FahCleanTaskList extends AbstractListPlugin {

    private static final String EXECUTE_CLEAN_TASK = "execleantask";
    private static final String VIEW_CLEAN_LOG = "querycleanlog";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final Toolbar toolbarAp = this.getControl("toolbarap");
        toolbarAp.addItemClickListener(this);
    }

    /**
     * Each primary key is cast to long, so the rows must have numeric keys; with no selection the
     * result is an empty list.
     */
    List<Long> getSelectPrimaryKey(){
        final BillList billList = this.getControl("BillListAp");
        final ListSelectedRowCollection selectRows = billList.getSelectedRows();

        final List<Long> billIds = new ArrayList<>(selectRows.size());
        for (ListSelectedRow selectedRow : selectRows) {
            long primaryKey = (long)selectedRow.getPrimaryKeyValue();
            billIds.add(primaryKey);
        }

        return billIds;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        final String itemKey = evt.getItemKey();
        // Keys are read on every toolbar click, including clicks on items not handled here.
        List<Long> primaryKeyList = getSelectPrimaryKey();
        switch (itemKey) {
            case EXECUTE_CLEAN_TASK:
                // The cleanup runs on a thread pool and the notice appears at once, not when the
                // cleanup ends; with no selection the task is given registration info looked up
                // for an empty id list.
                ThreadPools.executeOnce(FahCleanTaskList.class.getName(),
                        () -> FahCleanTmpDataTask.taskExecute(FahCleanTmpDataTaskDao.getCleanTaskRegInfos(primaryKeyList)));
                this.getView().showSuccessNotification("execute ing, please wait.");
                break;
            case VIEW_CLEAN_LOG:
                final ListShowParameter param = new ListShowParameter();
                param.setBillFormId("fah_cleantask_log");
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                // FahCleanLogList reads these ids back under the same key; an empty list leaves
                // the log list's filter unchanged.
                param.setCustomParam("reftaskid", primaryKeyList);

                this.getView().showForm(param);
                break;
            default:
                break;
        }
    }
}
