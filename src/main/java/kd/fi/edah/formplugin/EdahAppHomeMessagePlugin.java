/*
 * Form plugin for an app-home message dialog that shows one image per language, records a per-user
 * "don't show again" choice and serves a bundled document for download. On creation, the image for
 * the request language is shown and the other is hidden. Clicking the "know" toolbar item writes
 * an edah_messagerecord row, but only when the notips field is checked. The "opendetail" operation
 * streams a classpath resource into the temp file cache and has the client download it.
 */
package kd.fi.edah.formplugin;

import java.io.InputStream;
import java.util.Date;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.MessageRecordEnum;

/**
 * 消息提醒的plugin.
 *
 */
public class EdahAppHomeMessagePlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(EdahAppHomeMessagePlugin.class);
    /**
     * Control keys of the two images; after afterCreateNewData exactly one of them is visible.
     */
    private static final String IMAGE_ZH = "imageap11";
    private static final String IMAGE_EN = "imageap12";
    @Override
    public void registerListener(EventObject e) {
        // Without this registration itemClick is never called for the toolbarap items.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Lang lang = RequestContext.get().getLang();
        // Only zh_CN shows the Chinese image; every other language falls to default and shows the
        // English one.
        switch (lang) {
            case zh_CN:
                getView().setVisible(Boolean.TRUE, IMAGE_ZH);
                getView().setVisible(Boolean.FALSE, IMAGE_EN);
                break;
            default:
                getView().setVisible(Boolean.TRUE, IMAGE_EN);
                getView().setVisible(Boolean.FALSE, IMAGE_ZH);
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("know".equals(evt.getItemKey())) {
            {
                Boolean noNotice = (Boolean) this.getModel().getValue("notips");
                // Boolean.TRUE.equals also covers a null notips value, which counts as unchecked.
                if (Boolean.TRUE.equals(noNotice)) {
                    DynamicObject messageRecord = BusinessDataServiceHelper.newDynamicObject("edah_messagerecord");
                    messageRecord.set("user", RequestContext.getOrCreate().getCurrUserId());
                    messageRecord.set("recordtype", MessageRecordEnum.APPHOME.getCode());
                    // EdahHomePlugin looks for a record with this metaformid, and once one exists
                    // it no longer opens the edah_update_desc modal on creation.
                    messageRecord.set("metaformid", "edah_update_desc");
                    messageRecord.set("createtime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{messageRecord});
                    logger.info("不再提示的用户id没有存进表里。");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (((FormOperate)source).getOperateKey().equals("opendetail")){
            try {
                // Null when the resource is absent, in which case nothing is downloaded and no
                // message is shown.
                InputStream in = EdahAppHomeMessagePlugin.class.getClassLoader().getResourceAsStream("resources/Accounting_Event_Library_2.0.docx");
                Throwable primaryError = null;
                try {
                    if (in != null) {
                        {
                            TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                            String fileName =  ResManager.loadKDString("会计事件库2.0的核心能力及应用场景.docx", "EdahAppHomeMessagePlugin_0", "fi-ai-formplugin", new Object[0]);
                            // The cached file is stored with a timeout of 7200, and the returned
                            // URL is what the client downloads.
                            String tempUrl = tempFileCache.saveAsUrl(fileName,in, 7200);
                            this.getView().download(tempUrl);
                        }
                    }
                } catch (Throwable error) {
                    primaryError = error;
                    throw error;
                } finally {
                    if (in != null) {
                            if (primaryError != null) {
                                try {
                                    in.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                    in.close();
                            }
                    }
                }
            }catch (Exception exception){
                // Errors from reading, caching or closing are only logged; args is not cancelled,
                // so the operation still runs.
                logger.error(exception);
            }
        }
    }
}
