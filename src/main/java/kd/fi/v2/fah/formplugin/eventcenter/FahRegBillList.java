/*
 * Backs the registered source bill list: it limits source bill type and app lookups, shows field
 * keys as display names, and adds a guarded disable action. The filter column lookup and the
 * filter panel F7 get the same conditions, so both offer the same bill types and apps. The disable
 * button cancels the platform operation and does its own checks. Registrations with no event rules
 * are disabled at once; the rest wait for a confirm dialog. Their ids wait in the page cache
 * between beforeItemClick and confirmCallBack, so the dialog must be opened before the callback
 * can act.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.ContextUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class FahRegBillList extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Callback id that ties the confirm dialog opened in beforeItemClick to the matching branch in
     * confirmCallBack.
     */
    private static final String DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK = "disable_gen_or_dispatch_confirm_call_back";
    /**
     * Page cache key for the JSON list of registration ids awaiting confirmation; written just
     * before showConfirm and removed after Yes or Cancel.
     */
    private static final String DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK_ID = "disable_gen_or_dispatch_confirm_call_back_id";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        LicenseUtil.checkFahLicenseWithTips(getView());
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        // Prefix matching applies the conditions to any column whose name begins with srcbilltype,
        // not only the exact field; beforeF7Select repeats the same conditions, so keep the two in
        // step.
        if (fieldName.startsWith("srcbilltype")) {
            // filter condition: single bill
            QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
            // filter condition: voucher
            QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
            // filter condition: deploystatus
            QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
            args.addCustomQFilter(modeltypeQfilter);
            args.addCustomQFilter(voucherQfilter);
            args.addCustomQFilter(appFilter);
        } else if (fieldName.startsWith("srcapp")) {
            // filter condition:deploystatus
            QFilter appFilter = new QFilter("deploystatus", "=", "2");
            args.addCustomQFilter(appFilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only tbdisable is routed to beforeItemClick here; other toolbar items keep their default
        // handling.
        this.addItemClickListeners(new String[]{"tbdisable"});
        FilterContainer filterContainer = getControl("filtercontainerap");
        // The plugin registers itself, so beforeF7Select below runs for lookups opened from this
        // filter container.
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tbdisable".equals(itemKey)) {
            // Cancelled up front so the platform's own operation for this item never runs; every
            // disable goes through FahRegBillDao.updateEnable below.
            evt.setCancel(true);
            // permission check
            if (!PermissionServiceHelper.checkPermission(Long.valueOf(ContextUtil.getUserId()), "2FMS=8GUFGGN",
                    "fah_regbill", PermissonType.DISABLE.getPermId())) {
                getView().showErrorNotification(ResManager.loadKDString("没有“单据接入注册”的“禁用”权限，请联系管理员。", "FahRegBillList_0", "fi-ai-formplugin", new Object[0]));
                return;
            }

            // 已经为禁用的单据的提示
            List<Long> selectedIds = getSelectedRows().stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
            // An empty selection ends here with no message.
            if (selectedIds.isEmpty()) {
                return;
            }
            // Result is keyed by registration id; only ids present in this map are considered
            // further.
            Map<Object, DynamicObject> idToSrcBillInfo = FahRegBillDao.queryBillInfoByIds(selectedIds);
            StringBuilder disableTips = new StringBuilder();
            List<Long> enableIds = new LinkedList();
            idToSrcBillInfo.forEach((id, dyObj) -> {
                // Only enable value "1" counts as enabled. For example, selecting A (enable "1")
                // and B (enable "0") gives enableIds [A] and a tip naming B's source bill. Names
                // are joined with no separator, as “X”“Y”.
                if ("1".equals(dyObj.getString("enable"))) {
                    enableIds.add((Long) id);
                } else {
                    disableTips.append("“")
                            .append(((DynamicObject) dyObj.get("srcbilltype")).getString("name"))
                            .append("”");
                }
            });
            if (disableTips.length() > 0) {
                // 来源单据：（%1$s）已为禁用状态。
                getView().showTipNotification(String.format(ResManager.loadKDString("来源单据：（%1$s）已为禁用状态。", "FahRegBillList_1", "fi-ai-formplugin", new Object[0]), disableTips));
            }
            // When every selected row was already disabled, only the tip above is shown.
            if (enableIds.isEmpty()) {
                return;
            }
            // 检查单据是否创建了事件规则或事件分流规则，若创建了，则需要弹出确认框提醒用户
            // source bill number -> (registration id, source bill name)
            Map<String, PairTuple<Long, String>> bill2IdAndName = new HashMap<>();
            enableIds.forEach(id -> {
                DynamicObject srcBill = (DynamicObject)idToSrcBillInfo.get(id).get("srcbilltype");
                // Keyed by source bill number, so two enabled registrations of the same source
                // bill type keep one entry, the one put last.
                bill2IdAndName.put(srcBill.getString("number"), new PairTuple<>(id, srcBill.getString("name")));
            });
            // Returns the bill numbers from the given set that have an event rule or event
            // dispatch rule.
            Set<String> hasGenOrDispatchRule = FahRegBillDao.hasGenOrDispatchRule(bill2IdAndName.keySet());
            if (hasGenOrDispatchRule.isEmpty()) {
                // disable all
                FahRegBillDao.updateEnable(enableIds, "0");
                // 禁用成功。
                getView().showSuccessNotification(String.format(ResManager.loadKDString("禁用成功。", "FahRegBillList_3", "fi-ai-formplugin", new Object[0])));
                ((BillList) getControl("billlistap")).refresh();
                // Returning here keeps the confirm logic below from running when nothing needs
                // confirmation.
                return;
            }

            // 有的单据需要弹框询问用户
            List<Long> hasGenOrDispatchIds = new LinkedList<>();
            List<Long> hasNotGenOrDispatchIds = new LinkedList<>();
            StringBuilder confirmDisableTip = new StringBuilder();
            // Splits by rule presence. For example, bill X with a rule and bill Y without one puts
            // Y's id in the immediate list and X's id and name in the confirm list.
            bill2IdAndName.forEach((billType, idAndName) -> {
                if (hasGenOrDispatchRule.contains(billType)) {
                    hasGenOrDispatchIds.add(idAndName.getKey());
                    confirmDisableTip.append("“").append(idAndName.getValue()).append("”");
                } else {
                    hasNotGenOrDispatchIds.add(idAndName.getKey());
                }
            });
            if (!hasNotGenOrDispatchIds.isEmpty()) {
                // These are disabled before the dialog appears, so pressing Cancel later does not
                // re-enable them.
                FahRegBillDao.updateEnable(hasNotGenOrDispatchIds, "0");
                ((BillList) getControl("billlistap")).refresh();
            }
            // The ids go to the page cache because confirmCallBack is a later event that receives
            // only the callback id and result.
            if (!hasGenOrDispatchIds.isEmpty()) {
                // record the selected ids to cache
                getPageCache().put(
                        DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK_ID,
                        FahSerializeHelper.getInstance().toJSONString(hasGenOrDispatchIds)
                );
                // 来源单据“%1$s”已创建“事件规则”或“事件分流规则”，确定禁用？
                getView().showConfirm(
                        String.format(ResManager.loadKDString("来源单据“%1$s”已创建“事件规则”或“事件分流规则”，确定禁用？", "FahRegBillList_2", "fi-ai-formplugin", new Object[0]),confirmDisableTip),
                        MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default,
                        new ConfirmCallBackListener(DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK, this)
                );
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // confirm: Yes or Cancel
        if (DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String idsStr = getPageCache().get(DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK_ID);
            // Without cached ids nothing is disabled and no message is shown.
            if (null == idsStr || idsStr.isEmpty()) {
                return;
            }
            // Restores the list serialized in beforeItemClick and passes it unchanged to
            // updateEnable.
            LinkedList ids = FahSerializeHelper.getInstance().parse(idsStr, LinkedList.class);
            if (ids.isEmpty()) {
                return;
            }
            FahRegBillDao.updateEnable(ids, "0");
            // 禁用成功。
            getView().showSuccessNotification(String.format(ResManager.loadKDString("禁用成功。", "FahRegBillList_3", "fi-ai-formplugin", new Object[0])));
            ((BillList) getControl("billlistap")).refresh();
            // clear
            getPageCache().remove(DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK_ID);
        } else if (DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK.equals(callBackId) && messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
            getPageCache().remove(DISABLE_GEN_OR_DISPATCH_CONFIRM_CALL_BACK_ID);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so each page of rows is rewritten in memory after loading,
        // showing names instead of stored keys.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                if (data.isEmpty()) {
                    return data;
                }
                for (int i = 0; i < data.size(); i++) {
                    DynamicObject row = (DynamicObject) data.get(i);

                    // Rows without a source bill type keep their raw values.
                    if (row.get("srcbilltype") != null) {

                        //单据编码
                        String srcBill = ((DynamicObject) row.get("srcbilltype")).getString("number");
                        //组织字段
                        String orgField = row.getString("srcbillorgfield");
                        // The raw status key is captured before the row is overwritten below,
                        // because getSrcBillStatusName needs the field key, not the display name.
                        String statusField = row.getString("srcbillstatusfield");
                        //单据状态字段、组织字段转换
                        row.set("srcbillorgfield", getFieldName(srcBill, orgField));
                        row.set("srcbillstatusfield", getFieldName(srcBill, statusField));

                        // The dotted names read the keyfieldentry values carried on this list row.
                        String dateField = row.getString("keyfieldentry.srcbilldatefieldnum");
                        String statusKeys = row.getString("keyfieldentry.srcbillstatusval");
                        String vchWBField = row.getString("keyfieldentry.evtstatusfieldnum");
                        //单据状态值、单据日期字段、凭证写回状态字段转换
                        row.set("keyfieldentry.srcbilldatefieldnum", getFieldName(srcBill, dateField));
                        row.set("keyfieldentry.srcbillstatusval", getSrcBillStatusName(srcBill, statusKeys, statusField));
                        row.set("keyfieldentry.evtstatusfieldnum", getFieldName(srcBill, vchWBField));
                    }
                }
                return data;
            }

        });
    }

    /**
     * Looks the key up in all fields of the source bill's metadata and returns its localized
     * display name. An empty bill or key, or a key the bill does not have, yields "", which shows
     * as a blank cell.
     */
    private String getFieldName(String sourceBill, String fieldKey) {
        if (null == sourceBill || sourceBill.isEmpty()) {
            return "";
        }
        if (null == fieldKey || fieldKey.isEmpty()) {
            return "";
        }
        MainEntityType srcBillType = MetadataServiceHelper.getDataEntityType(sourceBill);
        srcBillType.getDisplayName().getLocaleValue();
        Map<String, IDataEntityProperty> allFields = srcBillType.getAllFields();
        if (!allFields.containsKey(fieldKey)) {
            return "";
        }
        return allFields.get(fieldKey).getDisplayName().getLocaleValue();
    }

    /**
     * Turns the stored multi-select status values into a comma-joined list of localized names. A
     * combo field maps values to item names; a boolean field maps "1" and "0" to yes and no. Any
     * other property type, an empty input or an unknown status field gives "".
     */
    private String getSrcBillStatusName(String sourceBill, String statusKey, String statusField) {
        if (StringUtils.isEmpty(sourceBill)) {
            return "";
        }
        if (StringUtils.isEmpty(statusKey)) {
            return "";
        }
        MainEntityType billMainType = MetadataServiceHelper.getDataEntityType(sourceBill);
        if (null == billMainType) {
            return "";
        }
        DynamicProperty property = billMainType.getProperty(statusField);
        if (null == property) {
            return "";
        }
        List<String> status = new ArrayList(8);
        // A set, so a value stored twice is matched only once.
        Set<String> regStatus = new HashSet(FahRegBillDao.getFromMulSelect(statusKey));
        if (property instanceof ComboProp) {
            ComboProp prop = (ComboProp) property;
            // Output follows the combo's item order, not the stored order. For example, items A,
            // B, C with stored values C and A give "nameA,nameC".
            for (ValueMapItem item : prop.getComboItems()) {
                if (regStatus.contains(item.getValue())) {
                    status.add(item.getName().toString());
                }
            }
        } else if (property instanceof BooleanProp) {
            if (regStatus.contains("1")) {
                status.add(ResManager.loadKDString("是", "FahRegBillList_4", "fi-ai-formplugin", new Object[0]));
            }
            if (regStatus.contains("0")) {
                status.add(ResManager.loadKDString("否", "FahRegBillList_5", "fi-ai-formplugin", new Object[0]));
            }
        }
        return StringUtils.collectionToString(status, ",");
    }

    /**
     * Same conditions as filterColumnSetFilter, applied to F7 lookups opened from the filter
     * container.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        String fieldName = beforeFilterF7SelectEvent.getFieldName();
        if (fieldName.startsWith("srcbilltype")) {
            // filter condition: single bill
            QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
            // filter condition: voucher
            QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
            // filter condition: deploystatus
            QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
            beforeFilterF7SelectEvent.addCustomQFilter(modeltypeQfilter);
            beforeFilterF7SelectEvent.addCustomQFilter(voucherQfilter);
            beforeFilterF7SelectEvent.addCustomQFilter(appFilter);
        } else if (fieldName.startsWith("srcapp")) {
            // filter condition:deploystatus
            QFilter appFilter = new QFilter("deploystatus", "=", "2");
            beforeFilterF7SelectEvent.addCustomQFilter(appFilter);
        }
    }
}
