/*
 * Static helpers for form plugins: building a date combo item from a property, reading ids and
 * long values from an IDataModel, reading copy, add-new and edit state from an IFormView's show
 * parameter, reading entry row and page-size information, and loading two localized status labels.
 * Most methods return a default (zero, false, -1 or 0) for a null view or model instead of
 * throwing. getCopyId combines isCopy with getPKId(view), and getMasterId falls back to
 * getPKId(model).
 */
package kd.fi.v2.fah.formplugin.utils;

import java.util.Optional;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboItem;
import kd.fi.v2.fah.constant.event.FahEventConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.EventRuleUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class FahFormUtils {

    /**
     * Returns null for any property that is not a DateTimeProp. The caption is the parent captions
     * from EventRuleUtils followed by the display name. The value is the parent value prefix
     * followed by the property name, so both follow the format that EventRuleUtils builds.
     */
    public static ComboItem buildDateComboItem(IDataEntityProperty property) {
        if(property instanceof DateTimeProp) {
            ComboItem item = new ComboItem();
            //caption
            StringBuilder builderCaption = new StringBuilder();
            EventRuleUtils.generateParentCaption(builderCaption, property.getParent());
            String fieldName = property.getDisplayName().toString();
            builderCaption.append(fieldName == null ? "" : fieldName);
            item.setCaption(new LocaleString(builderCaption.toString()));
            // value
            StringBuilder builderValue = new StringBuilder();
            EventRuleUtils.generateParentValue(builderValue, property.getParent());
            item.setValue(builderValue + property.getName());

            return item;
        }else {
            return null;
        }
    }

    public static Long getPKId(IDataModel model) {
        // A null id becomes DEFAULT_LONG_ZERO, so new, unsaved bills report zero.
        Long pkId = (Long) model.getValue("id");
        return pkId == null ? FahEventConstant.DEFAULT_LONG_ZERO : pkId;
    }

    public static Long getMasterId(IDataModel model) {
        Long masterId = (Long) model.getValue("masterid");
        // Only a masterid equal to the zero constant falls back to the bill's own id. A null
        // masterid fails equals and is returned unchanged.
        if (FahEventConstant.DEFAULT_LONG_ZERO.equals(masterId)) {
            return getPKId(model);
        }
        return masterId;
    }

    public static Long getPKId(IFormView view) {
        if (view == null) {
            return FahEventConstant.DEFAULT_LONG_ZERO;
        }
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // Only a BillShowParameter carries a pk id; it is converted to Long with zero as the
        // default. Any other show parameter type yields zero.
        return formShowParameter instanceof BillShowParameter
            ? ObjectConverterFactory.getLong(((BillShowParameter)formShowParameter).getPkId(), FahEventConstant.DEFAULT_LONG_ZERO)
            : FahEventConstant.DEFAULT_LONG_ZERO;
    }

    public static Long getCopyId(IFormView view) {
        // Gives the pk id of the view being opened only in copy mode; otherwise it gives zero.
        return isCopy(view) ?
                FahFormUtils.getPKId(view) : FahEventConstant.DEFAULT_LONG_ZERO;
    }

    /**
     * 获取 Long 参数值，如果为空或异常，返回 null
     *
     * @param model     数据模型
     * @param fld       字段名称
     * @return 单据字段值
     */
    public static Long getLongValue(IDataModel model, String fld) {
        return ObjectConverterFactory.getLong(model.getValue(fld));
    }

    /**
     * 获取 Long 参数值，如果为空或异常，返回 0
     *
     * @param model     数据模型
     * @param fld       字段名称
     * @return 单据字段值
     */
    public static Long getLongValueDefaultZero(IDataModel model, String fld) {
        return ObjectConverterFactory.getLong(model.getValue(fld), FahEventConstant.DEFAULT_LONG_ZERO);
    }

    public static Long getLongValue(IDataModel model, String fld, int row) {
        // Row-level read with no default, matching the single-field getLongValue.
        return ObjectConverterFactory.getLong(model.getValue(fld, row));
    }

    public static Long getLongValue(IDataModel model, String fld, int row, boolean defaultZero) {
        // defaultZero chooses between the zero-default conversion and the plain conversion of the
        // row value.
        return defaultZero ?
            ObjectConverterFactory.getLong(model.getValue(fld, row), FahEventConstant.DEFAULT_LONG_ZERO) :
            ObjectConverterFactory.getLong(model.getValue(fld, row));
    }

    public static boolean isCopy(IFormView view) {
        if (view == null) {
            return false;
        }
        FormShowParameter parameter = view.getFormShowParameter();
        Object isCopyObj = parameter.getCustomParam("iscopy");
        // The iscopy custom parameter counts only when it is a Boolean; an absent parameter or one
        // of another type gives false.
        return isCopyObj instanceof  Boolean ? (Boolean) isCopyObj : false;
    }

    public static boolean isAddNew(IFormView view) {
        if (view == null) {
            return false;
        }
        FormShowParameter parameter = view.getFormShowParameter();
        // Compares the show parameter's status with the constant, so a null status gives false.
        return OperationStatus.ADDNEW.equals(parameter.getStatus());
    }

    public static boolean isEdit(IFormView view) {
        if (view == null) {
            return false;
        }
        FormShowParameter parameter = view.getFormShowParameter();
        return OperationStatus.EDIT.equals(parameter.getStatus());
    }

    public static int getEntryCurrentRow(IDataModel model, String entryNumber) {
        if (model == null) {
            return -1;
        }
        // Gives -1 for a null model; otherwise it passes through the model's current row index for
        // that entry.
        return model.getEntryCurrentRowIndex(entryNumber);
    }


    public static int getEntryRowCount(IDataModel model, String entryNumber) {
        if (model == null) {
            return 0;
        }
        return model.getEntryRowCount(entryNumber);
    }

    /**
     * 获取 "已设置"
     *
     * @return 字符串信息
     */
    public static String getIsSetMsg() {
        return ResManager.loadKDString("已设置",
            "FahFormUtils_01", "fi-ai-formplugin");
    }

    /**
     * 获取 "未设置"
     *
     * @return 字符串信息
     */
    public static String getIsNotSetMsg() {
        return ResManager.loadKDString("未设置",
            "FahFormUtils_02", "fi-ai-formplugin");
    }

    /**
     * 获取单据分页明细区每页大小
     *
     * @param view  视图
     * @param entryKey  区域名称
     * @return pagesize 每页大小
     */
    public static int getPageSize(IFormView view, String entryKey) {
        if (view != null && !StringUtils.isEmpty(entryKey)) {
            // Casts the control found under entryKey to EntryGrid and reads its page-row setting
            // from the grid control, not from the model.
            EntryGrid entryGrid = (EntryGrid) view.getControl(entryKey);
            return entryGrid.getPageRow();
        } else {
            return 0;
        }
    }

    /**
     * 获取单据分页明细区每页大小
     *
     * @param model  数据模型
     * @param entryKey  区域名称
     * @return pagesize 每页大小
     */
    public static int getPageSize(IDataModel model, String entryKey) {
        if (model != null && !StringUtils.isEmpty(entryKey)) {
            // The Optional chain turns a null page info into 0, so entries with no paging
            // information report a page size of 0.
            return Optional.of(model)
                .map(dataModel -> dataModel.getEntryPageInfo(entryKey))
                .map(EntryInfo::getPageSize)
                .orElse(0);
        } else {
            return 0;
        }
    }
}
