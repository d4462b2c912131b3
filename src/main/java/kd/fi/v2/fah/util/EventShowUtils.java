/*
 * Shows event data on the event form. setValueToPageBySplitPage fills a paged entry grid with one
 * page of rows read from a data set (each column goes to the entry field of the same name) and
 * keeps the page's first row, the total row count and whether the rows came from the temporary
 * tables in the page cache under the entry key, where the paged grid reads them to load the
 * other pages from the same source.
 */
package kd.fi.v2.fah.util;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class EventShowUtils {

    /** Page cache keys of a paged grid's state. */
    public static String startRowKey(String entryKey) {
        return entryKey + "_startrow";
    }

    public static String rowCountKey(String entryKey) {
        return entryKey + "_rowcount";
    }

    public static String isTempKey(String entryKey) {
        return entryKey + "_istemp";
    }

    /**
     * Puts the rows of the data set into the entry (replacing the rows shown when clearOld is
     * set) and records the page state: rows startRow .. of rowCount, from temporary tables or not.
     */
    public static void setValueToPageBySplitPage(IFormView view, String entryKey, IDataModel model, DataSet data,
                                                 boolean isTemp, int startRow, int rowCount, boolean clearOld) {
        if (clearOld) {
            model.deleteEntryData(entryKey);
        }
        String[] columns = data.getRowMeta().getFieldNames();
        while (data.hasNext()) {
            Row row = data.next();
            int rowIdx = model.createNewEntryRow(entryKey);
            for (int i = 0; i < columns.length; i++) {
                IDataEntityProperty field = model.getProperty(columns[i]);
                if (field != null && field.getParent() != null && entryKey.equals(field.getParent().getName())) {
                    model.setValue(columns[i], row.get(i), rowIdx);
                }
            }
        }
        view.getPageCache().put(startRowKey(entryKey), String.valueOf(startRow));
        view.getPageCache().put(rowCountKey(entryKey), String.valueOf(rowCount));
        view.getPageCache().put(isTempKey(entryKey), String.valueOf(isTemp));
    }
}
