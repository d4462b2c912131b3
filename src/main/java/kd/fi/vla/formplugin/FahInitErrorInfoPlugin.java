/*
 * Fills an error-display form from custom parameters when its data is created, hiding each area
 * that has nothing to show. The "inituj_syncexceptioninfo" text goes into the ujerrormessage
 * field. The "vlamodel_syncexceptioninfo" JSON map becomes rows of the vlaerror entry, one per
 * model key and message.
 */
package kd.fi.vla.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 初始化相关报错插件，用于显示初始化相关报错信息(包含初始化涉及紧密依赖的财务核算模型，维度)
 */
public class FahInitErrorInfoPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 展示UJ数据同步中的异常信息
        Object initSyncExceptionInfo = formShowParameter.getCustomParams().get("inituj_syncexceptioninfo");
        if (StringUtils.isNotBlank(initSyncExceptionInfo)) {
            getView().setVisible(Boolean.TRUE, "ujerrormessage");
            getModel().setValue("ujerrormessage", initSyncExceptionInfo);
        } else {
            getView().setVisible(Boolean.FALSE, "ujerrormessage");
        }
        // 展示vla相关model异常信息
        Object vlaModelSyncExceptionInfoStr = formShowParameter.getCustomParams().get("vlamodel_syncexceptioninfo");
        if (StringUtils.isNotBlank(vlaModelSyncExceptionInfoStr)) {
            Map<Long, String> vlaModelSyncExceptionInfo = SerializationUtils.fromJsonString(vlaModelSyncExceptionInfoStr.toString(), Map.class);
            getView().setVisible(Boolean.TRUE, "vlaerror");
            // Existing rows are cleared first so the rows created next hold only this map's
            // entries.
            getModel().deleteEntryData("vlaerror");
            // The returned row indexes are used in map iteration order, one per entry, so the
            // entry count and the created rows always match.
            int[] entryentities = getModel().batchCreateNewEntryRow("vlaerror", vlaModelSyncExceptionInfo.size());
            // 写入异常信息
            int index = 0;
            for (Map.Entry<Long, String> entry : vlaModelSyncExceptionInfo.entrySet()) {
                int seq = entryentities[index++];
                getModel().setValue("errorvlamodel", entry.getKey(), seq);
                getModel().setValue("vlamodelerrormessage", entry.getValue(), seq);
            }
        } else {
            getModel().deleteEntryData("vlaerror");
            getView().setVisible(Boolean.FALSE, "vlaerror");
        }
    }
}
