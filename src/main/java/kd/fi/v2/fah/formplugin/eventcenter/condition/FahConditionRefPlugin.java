/*
 * Lists, in an entry grid, the accounting rules that already reference a condition configuration,
 * and lets the user choose how to go on. After new data is created, it sets the tip texts and
 * buttons based on the page that opened it. For rule-related usages, it then parses a JSON map of
 * reference info sent by the caller and adds one row per referenced event line, account header
 * entry or account line that has referenced fields. Field keys are shown as display names taken
 * from the calling rule page's metadata. The buttons hand a plain string back to the parent and
 * close the dialog.
 */
package kd.fi.v2.fah.formplugin.eventcenter.condition;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.v2.fah.autogen.enums.conditions.FahMulConditionUsageEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dto.condition.ref.FahConditionRefDetailInfo;
import kd.fi.v2.fah.dto.condition.ref.FahConditionRefInfo;
import kd.fi.v2.fah.dto.condition.ref.FahConditionRefRowDetailInfo;
import kd.fi.v2.fah.utils.StringUtils;

public class FahConditionRefPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Keys of the general tip label and the red warning label, filled in by
     * setTipsAndButtonVisible.
     */
    private static final String tips_label = "tips_label";
    private static final String redtips_label = "redtips_label";

    private static final String btn_cancel = "btncancel";
    public static final String btn_confirmsave = "btn_confirmsave";

    /**
     * Keys of the entry grid and its columns; addNewLine writes one value into each column per
     * row.
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String BILLTYPE = "billtype";
    private static final String EVTRULEID = "evtruleid";
    private static final String EVTRULENAME = "evtrulename";
    private static final String LINESEQ = "lineseq";
    private static final String LINETYPE = "linetype";
    private static final String ACCTPP = "acctpp";
    private static final String REFFIELDS = "reffields";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        setTipsAndButtonVisible();

        // The usage code decides how the reference data is read. An unknown code only shows a tip,
        // so the labels set above stay and the grid stays empty.
        String usageCode = (String) this.getView().getFormShowParameter().getCustomParam("condition_usage");
        FahMulConditionUsageEnum usageEnum = FahMulConditionUsageEnum.parseByCode(usageCode);
        if (usageEnum == null) {
            this.getView().showTipNotification("unknown usage: " + usageCode);
            return;
        }

        switch (usageEnum) {
            case DISPATCH_SCHEME:
                String conditionRefInfoMapJsonStr = (String) this.getView().getFormShowParameter().getCustomParam("DYN_PARAM_conditionRefInfoMapJsonStr");
                // 调度 todo
                break;
            // These three rule usages read the same parameter: a JSON object whose string keys map
            // to values that deserialize into FahConditionRefInfo. An empty parameter leaves the
            // grid empty.
            case ACCOUNT_RULE:
            case EVT_LINE_CONDITION:
            case EVT_RULE_BIZ_DIM:
                String ruleRefInfoMapJsonStr = (String) this.getView().getFormShowParameter().getCustomParam("DYN_PARAM_conditionRefInfoMapJsonStr");
                if (StringUtils.isNotEmpty(ruleRefInfoMapJsonStr)) {
                    Map<String, FahConditionRefInfo> referenceMap = JSON.parseObject(ruleRefInfoMapJsonStr, new TypeReference<Map<String, FahConditionRefInfo>>() {
                    }.getType());

                    addEntryInfo(referenceMap);
                }

                break;
            default:
                break;
        }
    }

    protected void addEntryInfo(Map<String, FahConditionRefInfo> referenceMap) {
        if (referenceMap == null) {
            return;
        }

        // 填充引用关系到表格中
        for (FahConditionRefInfo conditionRefInfo : referenceMap.values()) {
            String billType = conditionRefInfo.getBillType();

            for (FahConditionRefDetailInfo refDetailInfo : conditionRefInfo.getDetailInfoMap().values()) {
                long evtRuleId = refDetailInfo.getEvtRuleId();
                String evtRuleName = refDetailInfo.getEvtRuleName();

                for (Map.Entry<Integer, FahConditionRefRowDetailInfo> entry : refDetailInfo.getEvtLineRefInfoMap().entrySet()) {
                    FahConditionRefRowDetailInfo refRowDetailInfo = entry.getValue();
                    Integer lineSeq = entry.getKey();
                    addNewLine(refRowDetailInfo, String.valueOf(lineSeq), billType, evtRuleId, evtRuleName);
                }


                for (FahConditionRefRowDetailInfo refRowDetailInfo : refDetailInfo.getAcctHeadRefInfo().values()) {
                    addNewLine(refRowDetailInfo, "", billType, evtRuleId, evtRuleName);
                }

                // Account-line references are grouped by the outer map, and each group is a
                // TreeMap, so rows inside a group follow that map's key order.
                for (TreeMap<Integer, FahConditionRefRowDetailInfo> acctLineRefPPMap : refDetailInfo.getAcctLineRefInfoMap().values()) {
                    for (Map.Entry<Integer, FahConditionRefRowDetailInfo> entry : acctLineRefPPMap.entrySet()) {
                        FahConditionRefRowDetailInfo refRowDetailInfo = entry.getValue();
                        Integer lineSeq = entry.getKey();
                        addNewLine(refRowDetailInfo, String.valueOf(lineSeq), billType, evtRuleId, evtRuleName);
                    }
                }
            }
        }
    }

    /**
     * Chooses texts and buttons from the parent page. When opened from fah_condition_f7, it shows
     * the reference-or-copy warning, a red note about unsaved configurations, and the btn_ref and
     * btn_copy buttons. Otherwise the red label is blanked, and btn_confirmsave appears only when
     * the btn_confirmsave parameter converts to true, with false as the default. With no parent
     * view, nothing is changed.
     */
    protected void setTipsAndButtonVisible() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        boolean isConfirmSave = false;

        String tips, redTips;
        boolean isOpenByF7List;

        if ("fah_condition_f7".equals(parentView.getEntityId())) {
            tips = ResManager.loadKDString("您选中的条件配置，已在下列核算规则中使用。您引用本规则后，若对规则进行修改，则会对下列所有配置产生影响。请您谨慎评估是否引用。如果您不希望影响已有配置，也可采用复制的方式。", "FahConditionRefPlugin_2", "fi-ai-formplugin");
            redTips = ResManager.loadKDString("包含当前单据核算规则未保存的配置。", "FahConditionRefPlugin_3", "fi-ai-formplugin");

            isOpenByF7List = true;
        } else {
            String confirmSave = (String) this.getView().getFormShowParameter().getCustomParam("btn_confirmsave");
            // The confirm flag arrives as a string and only changes the tip wording and the
            // visibility of the confirm button.
            if (ObjectConverterFactory.getBoolean(confirmSave, false)) {
                tips = ResManager.loadKDString("您要修改的条件配置，已在下列核算规则中使用。若对规则进行修改，则会对下列所有配置产生影响。", "FahConditionRefPlugin_1", "fi-ai-formplugin");

                isConfirmSave = true;
            } else {
                tips = ResManager.loadKDString("您当前的条件配置，已在下列核算规则中使用。若对规则进行修改，则会对下列所有配置产生影响。", "FahConditionRefPlugin_4", "fi-ai-formplugin");
            }
            redTips = "";
            isOpenByF7List = false;
        }

        Label tipsLabel = this.getView().getControl(tips_label);
        tipsLabel.setText(tips);

        Label redTipsLabel = this.getView().getControl(redtips_label);
        redTipsLabel.setText(redTips);

        this.getView().setVisible(isOpenByF7List, "btn_ref", "btn_copy");

        // The F7 case never shows confirm-save, because isConfirmSave stays false on that branch.
        this.getView().setVisible(!isOpenByF7List && isConfirmSave, "btn_confirmsave");
    }

    /**
     * A row is added only when the reference has referenced fields, so an entry with an empty
     * field set leaves no row. lineSeq is stored as text so that header rows can hold an empty
     * value.
     */
    protected void addNewLine(FahConditionRefRowDetailInfo refRowDetailInfo, String lineSeq, String billType, long evtRuleId, String evtRuleName) {
        if (CollectionUtils.isNotEmpty(refRowDetailInfo.getRefFieldSet())) {
            int entryRow = this.getView().getModel().createNewEntryRow(ENTRYENTITY);
            this.getView().getModel().setValue(BILLTYPE, billType, entryRow);
            this.getView().getModel().setValue(EVTRULEID, evtRuleId, entryRow);
            this.getView().getModel().setValue(EVTRULENAME, evtRuleName, entryRow);
            this.getView().getModel().setValue(LINESEQ, lineSeq, entryRow);
            this.getView().getModel().setValue(LINETYPE, refRowDetailInfo.getEvtLineTypeId(), entryRow);
            this.getView().getModel().setValue(ACCTPP, refRowDetailInfo.getAcctPPId(), entryRow);

            String fieldDisplayName = getFieldDisplayName(refRowDetailInfo.getRefFieldSet());
            this.getView().getModel().setValue(REFFIELDS, fieldDisplayName, entryRow);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // All four buttons are bound here; setTipsAndButtonVisible decides which of them the user
        // sees.
        this.addClickListeners("btn_ref", "btn_copy", btn_confirmsave, btn_cancel);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The value sent back to the parent is the button key for btn_ref or btn_copy, and the
        // string "true" for confirm-save. Cancel closes without returning any data.
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_ref".equals(key) || "btn_copy".equals(key)) {
            getView().returnDataToParent(key);
            getView().close();
        } else if (btn_confirmsave.equals(key)) {
            getView().returnDataToParent("true");
            getView().close();
        } else if (btn_cancel.equals(key)) {
            getView().close();
        }

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

    }

    /**
     * Turns field keys into display names using the entity type of the rule page whose id arrived
     * in DYN_PARAM_acctRulePageId. When that page cannot be found, the fah_acctrule_universal
     * metadata is used instead. Names follow the set's iteration order and are joined by "/"; for
     * example, fields named Amount and Currency give "Amount/Currency".
     */
    protected String getFieldDisplayName(Set<String> fieldSet) {
        String pageId = (String) this.getView().getFormShowParameter().getCustomParam("DYN_PARAM_acctRulePageId");
        IFormView currRulePageView = getView().getView(pageId);
        MainEntityType dataEntityType;
        if (null == currRulePageView) {
            // 找不到规则页面时，取通用核算规则的元数据
            dataEntityType = MetadataServiceHelper.getDataEntityType("fah_acctrule_universal");
        } else {
            dataEntityType = currRulePageView.getModel().getDataEntityType();
        }
        // The list is sized to the field set, since exactly one name is added for each key.
        List<String> fieldNameList = new ArrayList<>(fieldSet.size());
        for (String field : fieldSet) {
            IDataEntityProperty property = dataEntityType.findProperty(field);
            fieldNameList.add(property == null ? field : property.getDisplayName().toString());
        }
        return String.join("/", fieldNameList);
    }

}
