/*
 * Runs a dialog in which the user picks a data type and enters one constant value, then returns
 * that value to the calling form as JSON. When the dialog opens, afterCreateNewData reads an
 * existing ConstantValue from the "value" custom parameter and fills the input field that matches
 * its type. As the user changes the type or picks a basedata or assistant category,
 * propertyChanged shows the matching input field and hides the rest. The chosen basedata form id
 * is kept in the page cache under "BASEPROP", so getEntityType can rebuild the entity type with
 * itemclasstypefield bound to that form on later requests. On btnok, click builds a new
 * ConstantValue from the visible field and returns it to the parent.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.util.AiEventClassEditUtil;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.sys.SysBasePropDataDaoImpl;
import kd.fi.v2.fah.dyn.plugin.IFahDynSetting;
import kd.fi.v2.fah.models.event.eventrule.ConstantValue;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 *  用于获取用户录入的常量信息
 **/
public class FahConstantValueEdit extends AbstractFormPlugin implements IFahDynSetting {

    private static final Log logger = LogFactory.getLog(FahConstantValueEdit.class);

    /**
     * Every input field that can be toggled. switchVisableFields shows the keys passed to it and
     * hides every other key in this list, so an input field missing from this list is never
     * hidden.
     */
    private static final String[] fields = new String[]{"integerfield", "checkboxfield", "decimalfield", "textfield",
        "datetimefield", "basedatafield", "assistdatafield", "assistdatainput", "basedatainput", "itemclasstypefield",
        "textareafield"};

    private static final String BASEPROP = "BASEPROP";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok","btncancel"});
        BasedataEdit basedataEdit = this.getControl("basedatafield");
        // The basedata category lookup lists only BaseFormModel entities whose number is not in
        // the list that AiEventClassEditUtil returns for this page.
        basedataEdit.addBeforeF7SelectListener(evt -> {
            QFilter filter = new QFilter("modeltype", "=", "BaseFormModel");
            List<String> numbers = AiEventClassEditUtil.getBasedataInfoWithoutExt(this.getView().getPageId());
            QFilter typeFilter = new QFilter("number","not in",numbers);
            filter.and(typeFilter);
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(filter);
        });

        // The org restriction is optional. It is parsed from the parameter's string form, so both
        // numeric and string parameters work, and null means no org filter is added to either
        // lookup below.
        Object org = this.getView().getFormShowParameter().getCustomParam("CONSTANT_VALUE_FILTER_ORG");
        Long filterOrg = null == org ? null : Long.parseLong(org.toString());
        // This is read once, at registration. The assistant-data listener is attached only when a
        // non-zero group is already set, and the lambda keeps the id as it stood at that moment.
        Long assistdatafield_id = (Long) this.getModel().getValue("assistdatafield_id");
        if (null != assistdatafield_id && 0 != assistdatafield_id) {
            BasedataEdit assistEdit = this.getView().getControl("assistdatainput");
            assistEdit.addBeforeF7SelectListener(evt -> {
                ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
                List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
                // Limits the assistant-data lookup to items of the chosen group. The org filter is
                // added only when an org was passed and the DAO returns a non-null filter.
                QFilter qFilter = new QFilter("group.id", "=", assistdatafield_id);
                qFilters.add(qFilter);
                if (null != filterOrg) {
                    QFilter baseDataFilter = SysBasePropDataDaoImpl.getAssistantDataFilter(assistdatafield_id, filterOrg);
                    if (null != baseDataFilter) {
                        qFilters.add(baseDataFilter);
                    }
                }
            });
        }
        ItemClassEdit basedatainput = this.getView().getControl("basedatainput");
        basedatainput.addBeforeF7SelectListener(evt -> {
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
            // The basedata type is read each time the lookup opens, so it reflects the current
            // itemclasstypefield value. That value is set by dynamicReviseBaseData to the chosen
            // form id.
            String baseDataTypeId = (String) this.getModel().getValue("itemclasstypefield");
            if ("bd_accountview".equalsIgnoreCase(baseDataTypeId)) {
                Object accountTableId = this.getView().getFormShowParameter().getCustomParam("CONSTANT_VALUE_FILTER_ACCOUNT_TABLE_ID");
                if (accountTableId != null) {
                    QFilter filter = new QFilter("accounttable.id", "=", accountTableId);
                    qFilters.add(filter);
                }
            } else if ("fah_flex_valueset".equalsIgnoreCase(baseDataTypeId)) {
                Object valSetTypeId = this.getView().getFormShowParameter().getCustomParam("CONSTANT_VALUE_FILTER_VAL_SET_TYPE_ID");
                if (valSetTypeId != null) {
                    QFilter filter = new QFilter("valuesettypeid.id", "=", valSetTypeId);
                    qFilters.add(filter);
                }
            }
            // The org filter applies to any non-empty basedata type, and it is added after any
            // account-table or value-set-type filter.
            if (null != filterOrg && StringUtils.isNotEmpty(baseDataTypeId)) {
                QFilter baseDataFilter = SysBasePropDataDaoImpl.getBaseDataFilter(baseDataTypeId, filterOrg);
                if (null != baseDataFilter) {
                    qFilters.add(baseDataFilter);
                }
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initView(this.getView(),"operatepanel");
        // A non-empty "value" parameter holds a JSON ConstantValue when an existing constant is
        // being edited. An empty or missing value means a new entry, and then every input field is
        // hidden.
        String value = (String) this.getView().getFormShowParameter().getCustomParam("value");
        if (StringUtils.isNotEmpty(value)) {
            ConstantValue constantValue = (ConstantValue) SerializationUtils.fromJsonString(value, ConstantValue.class);
            DataValueTypeEnum type = (DataValueTypeEnum) constantValue.getDataType();
            // The datatype combo stores the enum code as a string, so the code byte is converted
            // to its string form before it is set.
            this.getModel().setValue("datatype", ObjectConverterFactory.getString(Byte.valueOf(type.getCode())));
            switchVisiableFieldsByDataType(type);
            Object param_value = constantValue.getValue();
            // The order of steps matters. The form id is cached first so getEntityType can see it,
            // then the single combo item is built and selected, the fields are shown and the
            // property is retyped. basedatafield and basedatainput are set last, once
            // basedatainput's item type points at formId.
            if (type == DataValueTypeEnum.BaseProp) {
                String formId = constantValue.getBaseProp();
                this.getPageCache().put("BASEPROP", formId);
                this.dynamicReviseBaseData(formId);
                switchVisableFields("basedatafield", "basedatainput");
                changeMainEntityType(formId);
                this.getModel().setValue("basedatafield", formId);
                this.getModel().setValue("basedatainput", param_value);
            } else if (type == DataValueTypeEnum.AssistProp) {
                switchVisableFields("assistdatafield", "assistdatainput");
                Object assistType = constantValue.getAssistProp();
                this.getModel().setValue("assistdatafield", assistType);
                this.getModel().setValue("assistdatainput", param_value);
            } else if (type == DataValueTypeEnum.Date) {
                this.getModel().setValue("datetimefield", param_value);
            } else if (type == DataValueTypeEnum.Decimal || type == DataValueTypeEnum.Amount) {
                this.getModel().setValue("decimalfield", param_value);
            } else if (type == DataValueTypeEnum.Int) {
                this.getModel().setValue("integerfield", param_value);
            } else if (type == DataValueTypeEnum.Bool) {
                this.getModel().setValue("checkboxfield", param_value);
            } else if (type == DataValueTypeEnum.String) {
                this.getModel().setValue("textfield", param_value);
            } else if (type == DataValueTypeEnum.Mul_String){
                // Mul_String values are stored as a JSON array of lines. concatValue joins them
                // with newlines for the text area, which reverses the split done on btnok.
                this.getModel().setValue("textareafield", concatValue((String)param_value));
            }
            final String detailselect = "detailselect";
            String detailSelect = (String) this.getView().getFormShowParameter().getCustomParam(detailselect);
            // When detailselect is the string "true", the type and category selectors are hidden,
            // so only the value itself can be edited.
            if (Boolean.TRUE.toString().equals(detailSelect)) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"datatype", "basedatafield", "assistdatafield"});
            }
        } else {
            switchVisableFields("");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propertyName) {
            case "datatype" : {
                // getEnum maps the combo's string code back to the enum. Amount shares
                // decimalfield with Decimal.
                DataValueTypeEnum type = DataValueTypeEnum.getEnum((String) newValue);
                switchVisiableFieldsByDataType(type);
                break;
            }
            case "basedatafield": {
                if (newValue != null) {
                    // The form id is the number of the selected basedata object, read from the
                    // model rather than from newValue. The steps then mirror the BaseProp branch
                    // of afterCreateNewData.
                    String formId = ((DynamicObject) this.getModel().getValue("basedatafield")).getString("number");
                    this.getPageCache().put("BASEPROP", formId);
                    this.dynamicReviseBaseData(formId);
                    switchVisableFields("basedatafield", "basedatainput");
                    changeMainEntityType(formId);
                    break;
                } else {
                    // Clearing the category hides its value input again, leaving only the category
                    // selector visible.
                    switchVisableFields("basedatafield");
                }
                break;
            }
            case "assistdatafield": {
                if (newValue != null) {
                    switchVisableFields("assistdatafield", "assistdatainput");
                    break;
                } else {
                    switchVisableFields("assistdatafield");
                }
                break;
            }
        }

    }

    /**
     * Maps each type to its one input field. BaseProp and AssistProp show only their category
     * selector, and the value input appears once a category is chosen in propertyChanged. A type
     * not listed here leaves visibility unchanged.
     */
    private void switchVisiableFieldsByDataType(DataValueTypeEnum type) {
        switch (type) {
            case Bool: {
                switchVisableFields("checkboxfield");
                break;
            }
            case Date: {
                switchVisableFields("datetimefield");
                break;
            }
            case Decimal:
            case Amount:{
                switchVisableFields("decimalfield");
                break;
            }
            case Int: {
                switchVisableFields("integerfield");
                break;
            }
            case String: {
                switchVisableFields("textfield");
                break;
            }
            case BaseProp:{
                switchVisableFields("basedatafield");
                break;
            }
            case AssistProp:{
                switchVisableFields("assistdatafield");
                break;
            }
            case Mul_String:{
                switchVisableFields("textareafield");
                break;
            }
            default:{
                // 不处理
            }

        }
    }


    /**
     * <p> 动态切换维度类型
     */
    private void changeMainEntityType(String formId) {
        // A blank form id leaves the property's item type and base entity ids unchanged.
        if (StringUtils.isBlank(formId)) {
            return;
        }
        // Mutates the ItemClassTypeProp on the live model's entity type so the current request
        // already uses formId. getEntityType applies the same change to a clone, driven by the
        // page cache, for later requests.
        MainEntityType dataEntityType = this.getModel().getDataEntityType();

        ItemClassTypeProp prop = (ItemClassTypeProp) dataEntityType.getProperty("itemclasstypefield");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
        prop.setItemType(mainEntityType);
        List<String> baseEntityIds = new ArrayList<>(1);
        baseEntityIds.add(formId);
        prop.setBaseEntityIds(baseEntityIds);
    }

    /**
     * <p> 动态修改基础资料所选维度类型
     */
    private void dynamicReviseBaseData(String formId) {
        IDataModel model = this.getModel();
        ItemClassTypeEdit selectDimTypeFields = this.getView().getControl("itemclasstypefield");
        // Replaces the combo items with a single item whose id, value and caption are all formId,
        // then selects it. The basedatainput lookup later reads this value as its basedata type.
        List<ComboItem> propertyItems = new ArrayList<>(1);
        ComboItem comboItem = new ComboItem();
        comboItem.setId(formId);
        comboItem.setValue(formId);
        comboItem.setCaption(new LocaleString(formId));
        propertyItems.add(comboItem);
        selectDimTypeFields.setComboItems(propertyItems);
        model.setValue("itemclasstypefield", formId);

    }


    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType entitytype = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // The entity type is cloned so the original type is not modified. A clone failure is
            // logged and rethrown as a KDBizException with systemError.
            newMainType = (MainEntityType) entitytype.clone();
        } catch (CloneNotSupportedException ex) {
            logger.error(ex.getMessage(), ex);
            throw new KDBizException(ex, BosErrorCode.systemError);
        }
        ItemClassTypeProp prop = (ItemClassTypeProp) newMainType.getProperty("itemclasstypefield");
        String formId = this.getPageCache().get("BASEPROP");
        // A new entity type is installed only when the page cache holds a form id. Otherwise the
        // original type stays in use.
        if (!StringUtils.isEmpty(formId)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
            prop.setItemType(mainEntityType);
            List<String> baseEntityIds = new ArrayList<>(1);
            baseEntityIds.add(formId);
            prop.setBaseEntityIds(baseEntityIds);
            e.setNewEntityType(newMainType);
        }
    }

    private void switchVisableFields(String... field) {
        List<String> fieldList = new LinkedList<>();
        Arrays.stream(fields).forEach(o -> fieldList.add(o));
        // For example, switchVisableFields("basedatafield", "basedatainput") shows those two keys
        // and hides the other nine. With null or no arguments, all eleven keys are hidden.
        if (field != null && field.length > 0) {
            fieldList.removeAll(Arrays.asList(field));
            this.getView().setVisible(Boolean.TRUE, field);
        }
        this.getView().setVisible(Boolean.FALSE, fieldList.toArray(new String[0]));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        switch (key) {
            case "btnok":{
                // The result always carries the type taken from the datatype combo. Only the
                // branch matching that type copies a value, so any other field's content is
                // ignored.
                ConstantValue result = new ConstantValue();
                String datatype = (String) this.getModel().getValue("datatype");
                DataValueTypeEnum typeEnum = DataValueTypeEnum.getEnum(datatype);
                result.setDataType(typeEnum);
                if (DataValueTypeEnum.BaseProp == typeEnum) {
                    DynamicObject basedatainput = (DynamicObject) this.getModel().getValue("basedatainput");
                    // If no basedata value was picked, the dialog closes without returning
                    // anything to the parent.
                    if (basedatainput == null) {
                        this.getView().close();
                        return;
                    }
                    // For a basedata value, the form id is stored as BaseProp, the item's long id
                    // as the value, and a name made of the category name and the item name joined
                    // by a full-width colon.
                    result.setBaseProp(((DynamicObject) this.getModel().getValue("basedatafield")).getString("number"));
                    result.setValue(basedatainput.getLong("id"));
                    String baseDataName = ((DynamicObject) this.getModel().getValue("basedatafield")).getString("name");
                    result.setName(baseDataName + "："+ basedatainput.getString("name"));
                } else if (DataValueTypeEnum.AssistProp == typeEnum) {
                    DynamicObject assistdatainput = (DynamicObject) this.getModel().getValue("assistdatainput");
                    if (assistdatainput == null) {
                        this.getView().close();
                        return;
                    }
                    // Mirrors the basedata branch, but stores the assistant group's long id, not a
                    // number, as AssistProp.
                    result.setAssistProp(((DynamicObject) this.getModel().getValue("assistdatafield")).getLong("id"));
                    result.setValue(assistdatainput.getLong("id"));
                    String assistDataName = ((DynamicObject) this.getModel().getValue("assistdatafield")).getString("name");
                    result.setName(assistDataName + "："+assistdatainput.getString("name"));
                } else if (DataValueTypeEnum.Date == typeEnum) {
                    result.setValue(this.getModel().getValue("datetimefield"));
                } else if (DataValueTypeEnum.Int == typeEnum) {
                    result.setValue(this.getModel().getValue("integerfield"));
                } else if (DataValueTypeEnum.Decimal == typeEnum || DataValueTypeEnum.Amount == typeEnum) {
                    result.setValue(this.getModel().getValue("decimalfield"));
                } else if (DataValueTypeEnum.String == typeEnum) {
                    result.setValue(this.getModel().getValue("textfield"));
                } else if (DataValueTypeEnum.Bool == typeEnum) {
                    result.setValue(this.getModel().getValue("checkboxfield"));
                } else if (DataValueTypeEnum.Mul_String == typeEnum){
                    String textareafield = (String) this.getModel().getValue("textareafield");
                    // Each line of the text area becomes one element of a JSON array, so "a\nb" is
                    // stored as ["a","b"].
                    String[] split = textareafield.split("\\n");
                    result.setValue(FahSerializeHelper.toJsonString(Arrays.asList(split)));
                }
                // The parent receives the JSON string of the ConstantValue, in the same form
                // afterCreateNewData reads back from the "value" parameter.
                this.getView().returnDataToParent(SerializationUtils.toJsonString((Object)result));
                this.getView().close();
                break;
            }
            case "btncancel": {
                this.getView().close();
                break;
            }
            default:{
                // 不处理
            }
        }
    }

    private String concatValue(String paramValue){
        // Parses a JSON list and joins its items with "\n" without a trailing newline, so
        // ["a","b"] becomes "a\nb". A null or empty input returns null.
        if (StringUtils.isNotEmpty(paramValue)){
            List<String> list = (List<String>) FahSerializeHelper.fromJsonString(paramValue, List.class);
              int index = 1;
            StringBuilder sb = new StringBuilder();
            for (String item:list
                 ) {
                sb.append(item);
                if (index < list.size()){
                    sb.append("\n");
                }
                index++;
            }
            return sb.toString();
        }
        return null;
    }

    @Override
    public String checkSetting() {
        return null;
    }
}
