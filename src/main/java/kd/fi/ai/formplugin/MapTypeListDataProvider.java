/*
 * Supplies the rows of the mapping type lists. Besides loading the rows, it records an error
 * message naming the listed mapping types that the abnormal scan flagged ("abnormalscan"), so the
 * list can tell the user to check them and mark them normal.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mvc.list.ListDataProvider;

public class MapTypeListDataProvider extends ListDataProvider {
    private String errMsg;

    public String getErrMsg() {
        return errMsg;
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        List<String> abnormal = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (row.containsProperty("abnormalscan") && row.getBoolean("abnormalscan")) {
                abnormal.add(row.getString("number"));
            }
        }
        errMsg = abnormal.isEmpty() ? null : ResManager.loadKDString("映射类型%s存在异常数据，请检查后标记正常。",
                "MapTypeListDataProvider_0", "fi-ai-formplugin", String.join(",", abnormal));
        return rows;
    }
}
