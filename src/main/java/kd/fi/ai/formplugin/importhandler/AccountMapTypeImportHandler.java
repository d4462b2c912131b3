/*
 * Imports of account mapping types. Before a row is saved, each factorimport row (factor number
 * and value pairs, numbered from 1) is written back as the import string of the entry row at the
 * same position; a base data factor that is not one of the type's factors cancels the import.
 * After the row is in the form, the import strings fill the grid's factor columns.
 */
package kd.fi.ai.formplugin.importhandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.IFormView;
import kd.fi.v2.fah.utils.StringUtils;

public class AccountMapTypeImportHandler {
    public void beforeImporChecktData(BeforeImportDataEventArgs e) {
        Map<String, Object> data = e.getSourceData();
        JSONArray factorRows = (JSONArray) data.get("factorimport");
        JSONArray entryRows = (JSONArray) data.get("entryentity");
        if (factorRows == null || entryRows == null) {
            return;
        }
        Object factorValue = data.get("factorvalue");
        List<String> factors = StringUtils.isBlank(factorValue) ? new ArrayList<>()
                : Arrays.asList(factorValue.toString().split(","));
        for (int i = 0; i < factorRows.size() && i < entryRows.size(); i++) {
            JSONObject factorRow = factorRows.getJSONObject(i);
            List<String> pairs = new ArrayList<>();
            for (int n = 1; factorRow.containsKey("factornumber" + n); n++) {
                String number = factorRow.getString("factornumber" + n);
                String value = factorRow.getString("factorvalue" + n);
                if (StringUtils.isBlank(number)) {
                    continue;
                }
                if (!number.startsWith("[2]") && !factors.contains(number)) {
                    e.setCancelMessage(ResManager.loadKDString("导入的影响因素%s不是映射类型的影响因素。",
                            "AccountMapTypeImportHandler_0", "fi-ai-formplugin", number));
                    e.setCancel(true);
                    return;
                }
                pairs.add(number + ":" + (value == null ? "" : value));
            }
            entryRows.getJSONObject(i).put("bdinfoimport", String.join(",", pairs));
        }
    }

    public void setSourceDataToModel(IDataModel model, IFormView view, ImportDataEventArgs e) {
        ImportFactorValues.fill(model, "entryentity");
        view.updateView("entryentity");
    }
}
