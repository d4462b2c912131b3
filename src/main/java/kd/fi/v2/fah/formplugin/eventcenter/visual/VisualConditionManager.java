/*
 * Holds one form's view, data model and page cache and uses them to push the initial
 * visual-condition data to the front end. initializeVisualConditionData builds a string from the
 * data model through VisualConditionDataBuilder. It wraps a non-empty result in a
 * PluginCallbackEvent tagged with EVENT_INIT, then sets it as the data of the control keyed
 * customcontrolap.
 */
package kd.fi.v2.fah.formplugin.eventcenter.visual;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.util.StringUtils;
import kd.fi.v2.fah.formplugin.eventcenter.visual.constant.VisualConditionConstants;

/**
 * @className VisualConditionManager
 * @description 可视化事件条件配置业务处理类
 */
public class VisualConditionManager {

    private final IFormView formView;
    private final IDataModel dataModel;
    private final IPageCache pageCache;

    public VisualConditionManager(IFormView formView, IDataModel dataModel, IPageCache pageCache) {
        this.formView = formView;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
    }

    public static VisualConditionManager of(IFormView formView, IDataModel dataModel, IPageCache pageCache) {
        return new VisualConditionManager(formView, dataModel, pageCache);
    }

    protected <T> void sendToVueFrontend(PluginCallbackEvent<T> data) {
        CustomControl customControl = this.formView.getControl("customcontrolap");
        customControl.setData(data);
    }

    /**
     * 获取可视化事件条件配置
     */
    public void initializeVisualConditionData() {
        // 获取可视化事件条件流程图数据
        String executeFlowData = buildExecuteFlowData();
        // An empty result skips the send, so the front end gets no EVENT_INIT event at all.
        if (!StringUtils.isEmpty(executeFlowData))
            initializeFlowWithExecuteData(executeFlowData);
        // The cache_is_init entry is removed whether or not anything was sent, so the key is
        // cleared even when the build produced nothing.
        this.pageCache.remove("cache_is_init");
    }

    public String buildExecuteFlowData() {
        return new VisualConditionDataBuilder(this.dataModel).buildVisualizationConditionData();
    }

    /**
     * 初始化可视化事件条件配置
     */
    public void initializeFlowWithExecuteData(String executeFlowData) {
        PluginCallbackEvent<Object> event
                = new PluginCallbackEvent<>(VisualConditionConstants.RequestType.EVENT_INIT.toString(), executeFlowData);
        // 将数据发送给vue前端，通过 <customcontrol> 进行数据分发
        sendToVueFrontend(event);

    }
}
