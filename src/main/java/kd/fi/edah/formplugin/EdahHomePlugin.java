/*
 * Drives the event library home page. On creation it picks a default accounting org that the user
 * may view and that has an account book, then sets it in the model and in CacheHelper. It also
 * decides from the current user's edah_messagerecord rows whether to hide the notice panel and
 * whether to open the update-description modal. Changing the org field re-caches it and fires the
 * gridcontainerap client trigger. The view, hide and ignore buttons reopen the modal, hide the
 * notice panel, or hide it and save a record so it stays hidden on later visits.
 */
package kd.fi.edah.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.bd.util.QFBuilder;
import kd.fi.v2.fah.constant.enums.MessageRecordEnum;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 事件库首页
 */
public class EdahHomePlugin extends AbstractFormPlugin implements ClickListener, TreeMenuClickListener {
    private static final String ORG = "org";
    private static final String NOTIFYFLEXPANEL = "notifyflexpanel";
    /**
     * Stays 0 when no org qualifies; the model and cache are then left unset.
     */
    private Long org = 0L;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //对当前页面具备查看权限的核算组织进行判断
        List<Long> hasPermOrgIds = AccSysUtil.getAcctOrgPkList(getView().getEntityId(), false, PermissonType.VIEW);
        // An empty list means no view permission, so a tip is shown and the notice and modal
        // checks below are skipped too.
        if (hasPermOrgIds.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("您没有事件库首页的权限，请联系管理员。", "EdahHomePlugin_0", "fi-ai-formplugin", new Object[0]));
            return;
        }
        //取具备查看权限且有账簿的核算组织
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(ORG, "in", hasPermOrgIds);
        List<Long> mainOrgIds = new ArrayList<>(2);
        // The DataSet is closed by try-with-resources. There is no distinct, so an org with
        // several account books appears more than once in mainOrgIds.
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_accountbook", "org_id", qfBuilder.toArray(), null)){
            for (Row row : ds) {
                mainOrgIds.add(row.getLong("org_id"));
            }
        }

        if (!mainOrgIds.isEmpty()) {
            //取默认核算组织
            this.org = AccSysUtil.getDefaultAcctOrg(mainOrgIds);
            this.getModel().setValue(ORG, this.org);
            // Cached as a string under the key "org", the same key setCacheDate uses when the org
            // changes later.
            CacheHelper.putOrg(ORG, org.toString());
        }
        // 新版客户端时缓存旧菜单id
        if (ParamUtils.isNewClientOfBizVoucher()) {
            Set<String> ids = ParamUtils.getOldMenuIds();
            // Stored as JSON because the page cache holds strings; isAllowOpenForm parses it back
            // into a set.
            this.getPageCache().put("oldMenuIds", JSON.toJSONString(ids));
        }
        // The edah_apphome record is written by the ignore button, and its presence hides the
        // notice panel right away.
        QFilter qFilter = new QFilter("user","=",RequestContext.getOrCreate().getCurrUserId());
        qFilter.and("metaformid","=","edah_apphome");
        qFilter.and("recordtype", "=", MessageRecordEnum.APPHOME.getCode());
        boolean exist = QueryServiceHelper.exists("edah_messagerecord",new QFilter[]{qFilter});
        if (exist){
            closeTips(NOTIFYFLEXPANEL);
        }
        // The edah_update_desc record is written by the app-home message dialog when its notips
        // box is checked; until it exists the modal opens on every creation.
        qFilter = new QFilter("user","=",RequestContext.getOrCreate().getCurrUserId());
        qFilter.and("metaformid","=","edah_update_desc");
        qFilter.and("recordtype", "=", MessageRecordEnum.APPHOME.getCode());
        exist = QueryServiceHelper.exists("edah_messagerecord",new QFilter[]{qFilter});
        if (!exist){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("edah_update_desc");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] change = e.getChangeSet();
        // Only the first change entry is read, and the new value is taken as a DynamicObject; a
        // cleared org (null) triggers no refresh.
        DynamicObject newValue = (DynamicObject) change[0].getNewValue();
        if (ORG.equals(prop.getName())) {
            if(newValue != null) {
                // The id is passed on as a string both to setValue and to the cache.
                String org = newValue.getString("id");
                this.refreshView(org);
            }
        }
    }

    private void setCacheDate(String org) {
        if (null != org) {
            this.getModel().setValue(ORG, org);
            //将首页选择的切换组织放入缓存中
            CacheHelper.putOrg(ORG, org);
        }
    }

    private void refreshView(String org) {
        // Runs before the client call, so the model and cache already hold the new org when the
        // trigger fires.
        this.setCacheDate(org);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        HashMap<String, Object> dataMap = new HashMap<>();
        // The empty map is the single argument passed to the control's client-side trigger method.
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both click and double click on the navigationbar tree menu route the node id to
        // isAllowOpenForm.
        TreeMenu treeMenu = this.getControl("navigationbar");
        treeMenu.addTreeMenuClickListener(this);
        this.addClickListeners("view", "hide", "ignore");
    }

    @Override
    public void treeMenuClick(TreeNodeEvent evt) {
        this.isAllowOpenForm(evt.getNodeId());
    }

    @Override
    public void treeMenuDoubleClick(TreeNodeEvent evt) {
        this.isAllowOpenForm(evt.getNodeId());
    }

    private void isAllowOpenForm(Object menuId) {
        String oldMenu = this.getPageCache().get("oldMenuIds");
        if (!StringUtils.isEmpty(oldMenu)) {
            Set<String> oldMenuIds = JSON.parseObject(oldMenu, HashSet.class);
            if (oldMenuIds.contains(menuId)) {
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The source is cast to Control; only the three keys registered in registerListener are
        // handled.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("view".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("edah_update_desc");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShowParameter);
        } else if ("hide".equals(key)) {
            closeTips(NOTIFYFLEXPANEL);
        } else if ("ignore".equals(key)) {
            // Unlike hide, which lasts only for this page, ignore also saves the record that
            // afterCreateNewData checks on later visits.
            closeTips(NOTIFYFLEXPANEL);
            DynamicObject messageRecord = BusinessDataServiceHelper.newDynamicObject("edah_messagerecord");
            messageRecord.set("user", RequestContext.getOrCreate().getCurrUserId());
            messageRecord.set("recordtype", MessageRecordEnum.APPHOME.getCode());
            messageRecord.set("metaformid", "edah_apphome");
            messageRecord.set("createtime",new Date());
            SaveServiceHelper.save(new DynamicObject[]{messageRecord});
        }
    }

    private void closeTips(String panelName) {
        // Only changes visibility; no record is written here.
        this.getView().setVisible(Boolean.FALSE, new String[]{panelName});
    }
}
