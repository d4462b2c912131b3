/*
 * Imports of base data mappings: after a row is in the form, each entry row's import string fills
 * its source data columns, and the destination value of the basedataimport row at the same
 * position (a number of the destination base data) fills its destination column.
 */
package kd.fi.ai.formplugin.importhandler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.utils.StringUtils;

public class BaseDataMapTypeImportHandler {
    public void setSourceDataToModel(IDataModel model, IFormView view) {
        ImportFactorValues.fill(model, "entryentity");
        DynamicObject dest = (DynamicObject) model.getValue("destbasedata");
        int rows = Math.min(model.getEntryRowCount("basedataimport"), model.getEntryRowCount("entryentity"));
        for (int row = 0; dest != null && row < rows; row++) {
            String number = (String) model.getValue("destdatavalue0", row);
            if (StringUtils.isNotBlank(number)) {
                DynamicObject data = QueryServiceHelper.queryOne(dest.getString("number"), "id",
                        new QFilter[]{new QFilter("number", "=", number)});
                if (data != null) {
                    model.setValue("destdatamapping", data.get("id"), row);
                }
            }
        }
        view.updateView("entryentity");
    }
}
