/*
 * Helpers shared by the event rule and accounting rule forms: the dotted path and caption of the
 * entities above a field (an entry field "amount" of entry "entryentity" has the value
 * "entryentity.amount" and the caption "Entry.Amount"; header fields have no prefix), and the
 * opening of the dialog that sets how a dynamic extract field gets its value, the copying of an
 * event rule, and the loading of a stored rule's value settings.
 */
package kd.fi.v2.fah.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.ExtractModeEnum;
import kd.fi.v2.fah.models.event.eventrule.DynamicExtractFieldValueSetData;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfg;
import kd.fi.v2.fah.models.event.eventrule.EventRuleModelCfgForPage;

public class EventRuleUtils {

    /** Appends the display names of the entities between the header and the field, each followed by a dot. */
    public static void generateParentCaption(StringBuilder builder, IDataEntityType parent) {
        if (parent == null || parent instanceof MainEntityType) {
            return;
        }
        generateParentCaption(builder, ((EntityType) parent).getParent());
        builder.append(((EntityType) parent).getDisplayName().getLocaleValue()).append('.');
    }

    /** Appends the keys of the entities between the header and the field, each followed by a dot. */
    public static void generateParentValue(StringBuilder builder, IDataEntityType parent) {
        if (parent == null || parent instanceof MainEntityType) {
            return;
        }
        generateParentValue(builder, ((EntityType) parent).getParent());
        builder.append(parent.getName()).append('.');
    }

    /** The dialog that offers every extract mode a dynamic extract field enables. */
    public static final String DYN_EXTRACT_FORM = "fah_dyn_getvalue";

    /** Parameters that the opener sets on its own show parameter for the next dialog it opens. */
    private static final String[] PASSED_PARAMS = {"dyn_param", "condition_usage", "dyn_param_target_field",
        "dyn_param_target_field_asst_id", "param", "dyn_param_acct"};

    public static void showDynamicExtractFieldForm(IFormView view, Long sourcePageId, IFormPlugin plugin, String sourcePage,
                                                   String sourceField, String sourceBill, String entryNumber,
                                                   DynamicExtractFieldValueSetData model) {
        showDynamicExtractFieldForm(view, sourcePageId, plugin, sourcePage, sourceField, sourceBill, entryNumber, model, false);
    }

    /**
     * Opens the value setting dialog of sourceField on sourcePage as a modal child of the view, with
     * the current setting (model) and the source bill and entry whose fields it may use; the result
     * comes back to the plugin's closedCallBack under sourceField. With directEdit, a field whose
     * configuration enables only one of bill field, constant or expression opens that editor
     * itself, and its result comes back under sourceField + "#".
     */
    public static void showDynamicExtractFieldForm(IFormView view, Long sourcePageId, IFormPlugin plugin, String sourcePage,
                                                   String sourceField, String sourceBill, String entryNumber,
                                                   DynamicExtractFieldValueSetData model, boolean directEdit) {
        List<ExtractModeEnum> functions = getEnableFunctions(sourcePage, sourceField);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String formId = DYN_EXTRACT_FORM;
        String actionId = sourceField;
        if (directEdit && functions.size() == 1) {
            switch (functions.get(0)) {
                case BILL_FIELD:
                    formId = "fah_billfieldtree";
                    break;
                case CONSTANT:
                    formId = "fah_constant_value";
                    break;
                case EXPRESSION:
                    formId = "ai_expression";
                    break;
                default:
                    break;
            }
            actionId = DYN_EXTRACT_FORM.equals(formId) ? sourceField : sourceField + "#";
        }
        parameter.setFormId(formId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        parameter.setCustomParam("sourcePage", sourcePage);
        parameter.setCustomParam("sourcePageField", sourceField);
        parameter.setCustomParam("sourcePageId", sourcePageId);
        parameter.setCustomParam("sourceBill", sourceBill);
        parameter.setCustomParam("billType", sourceBill);
        parameter.setCustomParam("entryNumber", entryNumber);
        parameter.setCustomParam("enablefunctions", JSON.toJSONString(functions));
        FormShowParameter own = view.getFormShowParameter();
        for (String key : PASSED_PARAMS) {
            if (own.getCustomParam(key) != null) {
                parameter.setCustomParam(key, own.getCustomParam(key));
            }
        }
        if (own.getCustomParam("function_ext") != null) {
            parameter.setCustomParam("functionext", own.getCustomParam("function_ext"));
        }
        if (model != null) {
            parameter.setCustomParam("SOURCE_MODEL", SerializationUtils.serializeToBase64(model));
        }
        view.showForm(parameter);
    }

    /**
     * Whether an event line condition setting fits how conditions are set now (the optimize
     * control panel): a condition setting, a mapping or an expression as its first value set.
     */
    public static boolean checkCfgMatchConditionParam(DynamicExtractFieldValueSetData cfg) {
        if (cfg == null || cfg.getFieldValueSetList() == null || cfg.getFieldValueSetList().isEmpty()) {
            return false;
        }
        kd.fi.v2.fah.constant.enums.ExtractTypeEnum type = cfg.getFieldValueSetList().get(0).getGetValueType();
        switch (kd.fi.v2.fah.optimizor.FahOptimizeControlPanel.getEventConditionType()) {
            case FAH_CONDITION_SETTING:
                return type == kd.fi.v2.fah.constant.enums.ExtractTypeEnum.CONDITION_EXTRACT;
            case FAH_MAPPING:
                return type == kd.fi.v2.fah.constant.enums.ExtractTypeEnum.MAPPING;
            case FAH_EXP:
                return type == kd.fi.v2.fah.constant.enums.ExtractTypeEnum.EXPRESSION;
            default:
                return false;
        }
    }

    /**
     * The extract modes that the configuration of a page's dynamic extract field enables (its
     * "enablefunction" holds mode codes separated by "|"); every mode when it has none.
     */
    private static List<ExtractModeEnum> getEnableFunctions(String sourcePage, String sourceField) {
        List<ExtractModeEnum> functions = new ArrayList<>();
        DynamicObject cfg = QueryServiceHelper.queryOne("fah_dyn_extfld_set", "enablefunction",
                new QFilter[]{new QFilter("sourcepage", "=", sourcePage), new QFilter("number", "=", sourceField)});
        String codes = cfg == null ? null : cfg.getString("enablefunction");
        if (StringUtils.isEmpty(codes)) {
            for (ExtractModeEnum mode : ExtractModeEnum.values()) {
                functions.add(mode);
            }
            return functions;
        }
        for (String code : codes.split("\\|")) {
            ExtractModeEnum mode = code.trim().isEmpty() ? null : ExtractModeEnum.getEnumByCode(Integer.parseInt(code.trim()));
            if (mode != null) {
                functions.add(mode);
            }
        }
        return functions;
    }

    /**
     * Every field of an entity (header and entries, not the entries themselves or the ids) as a
     * combo item whose value is the field's path and caption its entity captions and its own;
     * typeMap receives each path's data type.
     */
    public static List<ComboItem> createComboItems(MainEntityType type, Map<String, DataValueTypeEnum> typeMap) {
        List<ComboItem> items = new ArrayList<>();
        for (EntityType entity : type.getAllEntities().values()) {
            for (IDataEntityProperty p : entity.getProperties()) {
                if (p instanceof EntryProp || "id".equals(p.getName()) || "seq".equals(p.getName())) {
                    continue;
                }
                StringBuilder caption = new StringBuilder();
                generateParentCaption(caption, p.getParent());
                StringBuilder value = new StringBuilder();
                generateParentValue(value, p.getParent());
                String path = value + p.getName();
                items.add(new ComboItem(new LocaleString(caption + (p.getDisplayName() == null ? p.getName()
                        : p.getDisplayName().getLocaleValue())), path));
                typeMap.put(path, DataValueTypeEnum.getEnumByProperty(p));
            }
        }
        return items;
    }

    /**
     * Copies the event rule, with its lines, as a new unpublished rule numbered "<number>_copy"
     * (then "_copy2", "_copy3" … while taken); with copyWithAcctRule its accounting rules are
     * copied the same way onto the new rule. Returns the new rule's id.
     */
    public static Long copyRule(Long ruleId, boolean copyWithAcctRule) {
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "fah_evt_gen_rule");
        asNew(rule);
        rule.set("number", freeNumber("fah_evt_gen_rule", rule.getString("number")));
        rule.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        Long newRuleId = (Long) rule.getPkValue();
        rule.set("masterid", newRuleId);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        if (copyWithAcctRule) {
            for (DynamicObject row : QueryServiceHelper.query("fah_acctrule", "id", new QFilter("eventrule", "=", ruleId).toArray(), "id")) {
                DynamicObject acctRule = BusinessDataServiceHelper.loadSingle(row.getLong("id"), "fah_acctrule");
                asNew(acctRule);
                acctRule.set("number", freeNumber("fah_acctrule", acctRule.getString("number")));
                acctRule.set("eventrule_id", newRuleId);
                SaveServiceHelper.save(new DynamicObject[]{acctRule});
            }
        }
        return newRuleId;
    }

    /** Clears the ids of the object and of its entry and sub-entry rows, so that saving stores a new object. */
    private static void asNew(DynamicObject obj) {
        obj.setPkValue(0L);
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                    asNew(row);
                }
            }
        }
    }

    private static String freeNumber(String entity, String number) {
        String candidate = number + "_copy";
        for (int n = 2; QueryServiceHelper.exists(entity, new QFilter("number", "=", candidate).toArray()); n++) {
            candidate = number + "_copy" + n;
        }
        return candidate;
    }

    /** The stored event rule with its value settings (from its cfgjson), or null when there is no such rule. */
    public static EventRuleModelCfg loadEventRuleModelForSetting(Long ruleId) {
        DynamicObject rule = QueryServiceHelper.queryOne("fah_evt_gen_rule", "id,number,group.number groupnumber,cfgjson",
                new QFilter("id", "=", ruleId).toArray());
        if (rule == null) {
            return null;
        }
        EventRuleModelCfg model = new EventRuleModelCfg();
        model.setId(rule.getLong("id"));
        model.setNumber(rule.getString("number"));
        model.setSourcePage(rule.getString("groupnumber"));
        String cfgJson = rule.getString("cfgjson");
        if (StringUtils.isNotEmpty(cfgJson)) {
            model.setDynamicExtractFieldCfgs(JSON.parseObject(cfgJson, EventRuleModelCfgForPage.class).getCollections());
        }
        return model;
    }

    /** Puts every value setting of the stored rule into the page's model. */
    public static void collectDynFieldCfgs(EventRuleModelCfg model, EventRuleModelCfgForPage pageModel) {
        pageModel.getCollections().addAll(model.getDynamicExtractFieldCfgs().getValues());
    }

    /**
     * The entity (header, entry or sub-entry) of the source bill that holds the field; a path
     * "entry.field" names its entry, a plain key is looked for in all entities.
     */
    public static IDataEntityType getFieldEntityTypeByField(String sourceBill, String fieldPath) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(sourceBill);
        String field = fieldPath.contains(".") ? fieldPath.substring(fieldPath.lastIndexOf('.') + 1) : fieldPath;
        if (fieldPath.contains(".")) {
            String[] parts = fieldPath.split("\\.");
            EntityType entry = type.getAllEntities().get(parts[parts.length - 2]);
            if (entry != null) {
                return entry;
            }
        }
        IDataEntityProperty p = type.findProperty(field);
        return p == null ? type : p.getParent();
    }
}
