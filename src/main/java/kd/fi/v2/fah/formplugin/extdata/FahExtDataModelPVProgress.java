/*
 * Shows a progress dialog while a data model preview form is built in the background, then hands
 * the result to the parent page. The first progress tick starts a one-time task, and the two sides
 * share state only through distributed cache keys made from pageId plus modelId. The task writes
 * progress 10 and 99, the result JSON and a finish flag. Later ticks read these keys; once the
 * finish flag is "true" the dialog returns the JSON, removes the keys and closes itself.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.lang.reflect.InvocationTargetException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.v2.fah.constant.FormBuilderConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;
import kd.fi.v2.fah.formbuilder.builder.DynamicFormConfigBuilder;
import kd.fi.v2.fah.formbuilder.builder.DynamicFormModelBuilder;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class FahExtDataModelPVProgress extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(FahExtDataModelPVProgress.class);
    public final static  String FAH_EXT_DMPV_PROGRESS = "fah_ext_dmpv_progress";
    private final static String KEY_PVPROGRESS = "pvprogress";
    private final static String KEY_TIPLABEL = "tiplabel";
    /**
     * This suffix and the one below are appended to pageId plus modelId to form the shared cache
     * keys.
     */
    private final static String VIEW_RESULT_SUFFIX = "VIEW_RESULT";
    private final static String IS_FINISH_SUFFIX = "IS_FINISH";

    public final static String PARAM_PAGE_ID = "pageId";
    public final static String PARAM_MODEL_ID = "modelId";
    public final static String PARAM_MASTER_ID = "masterId";
    public final static String PARAM_PREVIEW_FORM_NUMBER = "preViewFormNumber";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progressBar = (ProgressBar) this.getView().getControl(KEY_PVPROGRESS);
        progressBar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar bar = (ProgressBar) this.getView().getControl(KEY_PVPROGRESS);
        // Starting the bar here begins the ticks that drive onProgress.
        bar.start();
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String pageId = (String)customParams.get("pageId");
        Long modelId = (Long)customParams.get("modelId");
        // Keys are plain concatenations, e.g. pageId "p1" and modelId 5 give "p15pvprogress" and
        // "p15IS_FINISH".
        String progressKey = pageId + modelId + KEY_PVPROGRESS;
        String finishKey = pageId +  modelId + IS_FINISH_SUFFIX;
        DistributeCache disCache = CacheHelper.getDistributeCache(CacheModule.EXTDATAMODEL_PREVIEW);
        String progressCache = disCache.get(progressKey);
        int curProgress = 0;
        // An empty progress entry means no task exists for this page and model. Progress 1 and
        // finish "false" are written before the launch, so the next tick takes the else branch and
        // starts no second task.
        if(StringUtils.isEmpty(progressCache)){
            curProgress = 1;
            disCache.put(progressKey, String.valueOf(curProgress));
            disCache.put(finishKey, "false");
            Long masterId = (Long)customParams.get(PARAM_MASTER_ID);
            ThreadPools.executeOnce(FAH_EXT_DMPV_PROGRESS, () -> this.asynPreViewExtDataModel(disCache, pageId, modelId, masterId));
        }else {
            String isFinish = disCache.get(finishKey);
            if("true".equals(isFinish)){
                this.finishPreView(disCache, pageId, modelId);
                curProgress = 100;
            }else {
                // While the task runs, the bar shows the value it last stored, 10 after the config
                // is built or 99 after the form is built.
                curProgress = ObjectConverterFactory.getInteger(progressCache, progressEvent.getProgress());
            }
        }

        progressEvent.setProgress(curProgress);
    }

    private void asynPreViewExtDataModel(DistributeCache disCache, String pageId, Long modelId, Long masterId) {
        DynamicFormConfig config = DynamicFormConfigBuilder.createDynamicFormConfig(modelId, FormBuilderConstant.BIZ_APP_ID, false, false);
        if(null == config){
            disCache.put(pageId + modelId + VIEW_RESULT_SUFFIX, "");
            disCache.put(pageId + modelId + IS_FINISH_SUFFIX, "true");
            return;
        }
        // After the form number is known, progress moves to 10.
        DataModelDaoImpl.clearErrorMeta(config.getFormNumber());
        disCache.put(pageId + modelId + KEY_PVPROGRESS, String.valueOf(10));
        Map<String, Object> result = null;
        try {
            result = DynamicFormModelBuilder.createDynamicForm(config);
            if(result != null){
                result.put(PARAM_MASTER_ID, masterId);
                result.put(PARAM_PREVIEW_FORM_NUMBER, config.getFormNumber());
            }
            disCache.put(pageId + modelId + KEY_PVPROGRESS, String.valueOf(99));
        } catch (InvocationTargetException | IllegalAccessException e) {
            logger.error(e);
        }
        String resultJson = FahSerializeHelper.toJsonString(result);
        // A null JSON is stored as an empty string, so the parent receives "" rather than nothing.
        disCache.put(pageId + modelId + VIEW_RESULT_SUFFIX, resultJson == null ? "" : resultJson);
        disCache.put(pageId + modelId + IS_FINISH_SUFFIX, "true");
    }

    /**
     * Shows the success tip, sends the stored result JSON to the parent page, removes this pair's
     * keys and closes the dialog.
     */
    public void finishPreView(DistributeCache disCache, String pageId, Long modelId){
        Label tipLabel = (Label) this.getView().getControl(KEY_TIPLABEL);
        tipLabel.setText(ResManager.loadKDString("预览成功。", "FahExtDataModelPVProgress_0", "fi-ai-formplugin"));
        String preViewResult = disCache.get(pageId + modelId + VIEW_RESULT_SUFFIX);
        this.getView().returnDataToParent(preViewResult);
        clearCache(disCache, pageId, modelId);
        this.getView().close();
    }

    /**
     * Removes all three keys, so a later preview of the same page and model starts a fresh
     * background task.
     */
    public static void clearCache(DistributeCache disCache, String pageId, Long modelId){
        disCache.remove(pageId + modelId + IS_FINISH_SUFFIX);
        disCache.remove(pageId + modelId + VIEW_RESULT_SUFFIX);
        disCache.remove(pageId + modelId + KEY_PVPROGRESS);
    }
}
