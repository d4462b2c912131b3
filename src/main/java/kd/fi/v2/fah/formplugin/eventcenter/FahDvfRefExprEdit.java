/*
 * Edits one reference-field expression record: the user picks a registered source bill and one of
 * its entries, then builds an expression in the modal "ai_formula" form, which returns the
 * expression as JSON. The working configuration is an EvtReferenceFieldDto holding a config ID and
 * the full expression JSON, kept as JSON in the page cache under one key. afterBindData seeds it
 * from the loaded record or from a copied record. The dialog callback updates it, changing the
 * bill or entry empties it, and Save writes it into "cfgjson". Copying also derives a new number,
 * name and config ID so the copy is separate from its source.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.JsonSubEntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.BuildTree;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.event.FahEventConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.formplugin.eventcenter.util.FahDvfRefExprUtil;
import kd.fi.v2.fah.formplugin.utils.FahFormUtils;
import kd.fi.v2.fah.models.event.eventrule.EvtReferenceFieldDto;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * 自定义引用字段表达式编辑
 */
public class FahDvfRefExprEdit extends AbstractFormPlugin implements BeforeF7SelectListener {


    /**
     * Page cache key for the serialized EvtReferenceFieldDto. Every read and write of the working
     * expression goes through this one entry, and Save copies it into "cfgjson".
     */
    private static final String REF_FIELD_DTO_CACHE_KEY = "ref_field_dto_cache_key";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on "expr" reach click(), which opens the formula dialog instead of relying on
        // typing into the field.
        this.addClickListeners("expr");
        // 来源单据仅允许选择已登记单据
        BasedataEdit basedataEdit = this.getControl("srcbilltype");
        // This plugin is the F7 listener, so beforeF7Select can narrow the source bill lookup.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 自定义表达式：从列表界面传参来赋值来源单据字段
        FahDvfRefExprUtil.fillFromListParams(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Copy data is filled first so that the entry combo below is built from the copied source
        // bill. initExpr is skipped for a copy because fillCopyData has already cached a DTO with
        // a fresh config ID and set the display text.
        boolean isCopy = this.fillCopyData();
        this.initEntryComboList();
        if (!isCopy) {
            this.initExpr();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // Entries and expression fields belong to one bill, so a new bill needs a rebuilt
            // entry list and an emptied expression.
            case "srcbilltype":
                // 初始化来源单据体下拉列表
                this.initEntryComboList();
                // 清空表达式内容
                this.clearExpr();
                break;

            case "srcbillentry":
                // 清空表达式内容
                this.clearExpr();
                break;

            case "expr":
                // 编辑表达式时，有一定几率是直接在表达式控件中编辑，这里捕捉到清空表达式的动作，要同步清理缓存
                Object value = this.getModel().getValue("expr");
                // Only an emptied value matters here. clearExpr keeps the cached config ID but
                // blanks the stored expression, so Save does not persist the text that was
                // deleted.
                if (StringUtils.isEmpty(value)) {
                    this.clearExpr();
                }
                break;

        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "expr":
                // 打开表达式编辑界面
                this.showExpression();
                break;

        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        // Only Save is handled. The license check runs before "cfgjson" is filled from the cache.
        // If nothing was ever cached, for example a copy whose source had no expression, the field
        // gets whatever the cache returns for a missing key.
        if (operateInfo instanceof Save) {
            // 授权检查
            LicenseUtil.checkFahLicenseWithTips(this.getView());
            // 将配置数据写入表单模型中（保存后写入DB）
            this.getModel().setValue("cfgjson", this.getRefFldDtoStrCache());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            // The action ID matches the CloseCallBack created in showExpression. A blank return
            // leaves the current expression and cache unchanged.
            case "expr":
                Object returnData = closedCallBackEvent.getReturnData();
                if (StringUtils.isNotBlank(returnData)) {
                    this.processReturnExpr(String.valueOf(returnData));
                }
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 预置设定的数据，不检查关闭提示
        Object isSystem = this.getModel().getValue("issystem");
        // Preset records skip the unsaved-changes prompt. For example, issystem true gives
        // setCheckDataChange(false), while false or a non-Boolean such as null gives true.
        e.setCheckDataChange(!((isSystem instanceof Boolean) && (Boolean) isSystem));
    }


    /**
     * 控制来源单据字段，仅允许选择已登记单据
     *
     * @param beforeF7SelectEvent 单据选择事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the "srcbilltype" lookup is restricted, to rows whose id is among the registered
        // bill numbers. Other F7 fields pass through unchanged.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (StringUtils.isEquals(fieldKey, "srcbilltype")) {
            Set<String> regBillNumbers = FahRegBillDao.getRegBillNumbers();
            QFilter regBillFilter = new QFilter("id", "in", regBillNumbers);
            beforeF7SelectEvent.addCustomQFilter(regBillFilter);
        }
    }

    /**
     * 复制场景数据同步
     *
     * @return 是否为复制场景
     */
    private boolean fillCopyData() {
        // A copy ID equal to DEFAULT_LONG_ZERO means the form was not opened by copying, so normal
        // initialisation applies.
        Long srcId = FahFormUtils.getCopyId(this.getView());
        if (FahEventConstant.DEFAULT_LONG_ZERO.equals(srcId)) {
            return false;
        }
        // Loads just the fields copied below, including the linked config's expression JSON
        // through "exprdvfcfgid".
        DynamicObject[] srcObjs = BusinessDataServiceHelper.load(
                "fah_dvf_ref_expr",
                "id,number,name,srcbilltype,srcbillentry,exprdvfcfgid.id,exprdvfcfgid.expressionvalue,description,enable," +
                        "status,issystem", new QFilter("id", "=", srcId).toArray());
        if (srcObjs == null || srcObjs.length == 0) {
            // 复制来源数据异常，设置为新建
            return false;
        }
        DynamicObject srcObj = srcObjs[0];
        // 生成新的编码和名称
        String srcNumber = srcObj.getString("number");
        // The number is checked against existing rows. The name is only given a higher suffix and
        // is never checked.
        String newNumber = this.generateCopyNumber(srcNumber);
        OrmLocaleValue srcName = (OrmLocaleValue) srcObj.get("name");
        String newNameStr = this.generateCopyName(srcName);
        this.getModel().setValue("number", newNumber);
        this.getModel().setValue("name", newNameStr);
        this.getModel().setValue("srcbilltype", srcObj.getDynamicObject("srcbilltype"));
        this.getModel().setValue("srcbillentry", srcObj.getString("srcbillentry"));
        this.getModel().setValue("description", srcObj.getString("description"));
        this.getModel().setValue("enable", srcObj.getString("enable"));
        // 复制的一定是自定义数据
        this.getModel().setValue("issystem", false);

        // 复制表达式配置数据
        String exprValue = srcObj.getString("exprdvfcfgid.expressionvalue");
        if (StringUtils.isNotBlank(exprValue)) {
            // 生成新的表达式配置ID
            SequenceReader sReader = new SequenceReader(FAHCommonConstant.AI);
            // A fresh sequence ID gives the copy its own config row. Reusing the source's ID would
            // let the two records share one expression.
            Long[] sequences = sReader.getSequences(new Long[1], "fah_dyn_extfld_val", 1);
            Long newCfgId = sequences[0];
            this.getModel().setValue("exprdvfcfgid_id", newCfgId);

            // 缓存表达式配置内容 更新缓存对象
            EvtReferenceFieldDto dto = new EvtReferenceFieldDto();
            dto.setDynExtFldValSetId(newCfgId);
            dto.setCustomValue(exprValue);
            this.cacheRefFldDtoCache(dto);

            // 解析表达式并设置到界面
            String srcBillType = srcObj.getString("srcbilltype.id");
            VchTplExpression expression = SerializationUtils.fromJsonString(exprValue, VchTplExpression.class);
            // Passes the stored description's locale value together with a lazily evaluated
            // formula translation against the copied source bill, to produce the text shown in
            // "expr".
            String expr = BuildTree.multiLangDesc(expression.getDescription().getLocaleValue(),
                    () -> BuildTree.tranVchTplFormula(expression, srcBillType, false));
            // The display text is cut to 2000 characters. The full JSON lives only in the cached
            // DTO.
            this.getModel().setValue("expr", StringUtils.substring(expr, 0, 2000));
        }

        // 标记数据未变更，避免关闭时提示
        this.getModel().setDataChanged(false);
        return true;
    }


    /**
     * 生成复制数据的编码
     */
    private String generateCopyNumber(String srcNumber) {
        // A trailing "_digits" is stripped so that copies of copies share one base. For example,
        // "ABC_3" becomes base "ABC".
        String baseNumber = srcNumber;
        // 检查srcNumber是否已经包含_数字格式，如果有则去掉
        if (srcNumber.matches(".*_\\d+$")) {
            baseNumber = srcNumber.replaceAll("_\\d+$", "");
        }

        DynamicObjectCollection existRows = QueryServiceHelper.query(
                "fah_dvf_ref_expr", "number",
                new QFilter("number", "like", baseNumber + "_%").toArray()
        );

        // 获取最大的后缀数字
        int maxSuffix = 0;
        for (DynamicObject row : existRows) {
            String num = row.getString("number");
            // The text after the base and its underscore is parsed. Non-numeric suffixes fail
            // parsing and are ignored. For example, rows ABC_1, ABC_4 and ABC_x give a maximum of
            // 4, so "ABC_5" is returned. With no rows the result is "ABC_1".
            String suffix = num.substring(baseNumber.length() + 1);
            try {
                int s = Integer.parseInt(suffix);
                if (s > maxSuffix) {
                    maxSuffix = s;
                }
            } catch (NumberFormatException ignored) {
            }
        }

        return baseNumber + "_" + (maxSuffix + 1);
    }

    /**
     * 生成复制数据的名称
     */
    String generateCopyName(OrmLocaleValue srcName) {
        // A missing name still yields "_1". Only the default-language item is used, and the result
        // is a plain String rather than a localized value.
        if (srcName == null) {
            return "_1";
        }

        // 获取默认语言的名称
        String defaultName = srcName.getDefaultItem();
        if (defaultName == null) {
            defaultName = "";
        }

        // 检查是否已经包含_数字格式，如果有则去掉并递增
        String baseName = defaultName.replaceAll("_\\d+$", "");
        int suffix = 1;
        if (defaultName.matches(".*_\\d+$")) {
            // 提取现有的后缀数字并递增
            String suffixStr = defaultName.replaceAll(".*_(\\d+)$", "$1");
            try {
                suffix = Integer.parseInt(suffixStr) + 1;
            } catch (NumberFormatException ignored) {
                // 解析失败则使用默认值1
            }
        }

        // 生成新的名称
        return baseName + "_" + suffix;
    }


    /**
     * 获取来源单据
     */
    private String getSrcBillType() {
        // Returns the id string of the chosen bill, which is used directly as the entity number
        // for metadata lookups. Returns null when no bill is chosen.
        Object srcBill = this.getModel().getValue("srcbilltype");
        if (srcBill == null) {
            return null;
        }
        return ((DynamicObject) srcBill).getString("id");
    }

    /**
     * 获取来源单据体
     */
    private String getSrcBillEntry() {
        Object value = this.getModel().getValue("srcbillentry");
        return ObjectConverterFactory.getString(value);
    }


    /**
     * Overwrites the whole DTO, so callers must first read the existing DTO if its config ID is to
     * be kept.
     */
    private void cacheRefFldDtoCache(EvtReferenceFieldDto dto) {
        this.getPageCache().put(REF_FIELD_DTO_CACHE_KEY, FahSerializeHelper.toJsonString(dto));
    }

    private String getRefFldDtoStrCache() {
        return this.getPageCache().get(REF_FIELD_DTO_CACHE_KEY);
    }

    private void clearRefFldDtoCache() {
        this.getPageCache().remove(REF_FIELD_DTO_CACHE_KEY);
    }

    /**
     * Returns null when nothing is cached yet. Callers treat null as "no DTO created" rather than
     * as an empty expression.
     */
    private EvtReferenceFieldDto getRefFldDtoCache() {
        // 从缓存中获取
        String cache = this.getPageCache().get(REF_FIELD_DTO_CACHE_KEY);
        if (StringUtils.isNotEmpty(cache)) {
            return FahSerializeHelper.fromJsonString(cache, EvtReferenceFieldDto.class);
        }
        return null;
    }

    /**
     * 缓存配置表达式值
     *
     * @param exprVal 表达式值
     * @param cfg     配置
     */
    private void cacheExprVal(String exprVal, Object cfg) {
        // 从缓存中获取
        EvtReferenceFieldDto dtoCache = this.getRefFldDtoCache();
        // The config ID is fixed only when the DTO is first created: it is taken from the linked
        // config row or, if there is none, drawn from the sequence and written to
        // "exprdvfcfgid_id". Later calls keep that ID and replace only the custom value. For
        // example, a second dialog return reuses the first ID.
        if (dtoCache == null) {
            dtoCache = new EvtReferenceFieldDto();
            if (cfg == null) {
                // 配置值为空时，直接生成一个新的ID
                SequenceReader sReader = new SequenceReader(FAHCommonConstant.AI);
                Long[] sequences = sReader.getSequences(new Long[1], "fah_dyn_extfld_val", 1);
                dtoCache.setDynExtFldValSetId(sequences[0]);
                // 当前配置直接使用新的ID
                this.getModel().setValue("exprdvfcfgid_id", dtoCache.getDynExtFldValSetId());
            } else {
                dtoCache.setDynExtFldValSetId(((DynamicObject) cfg).getLong("id"));
            }
        }
        dtoCache.setCustomValue(exprVal);
        this.cacheRefFldDtoCache(dtoCache);
    }

    private void clearExprValCache() {
        EvtReferenceFieldDto dto = this.getRefFldDtoCache();
        // With no DTO there is nothing to clear, and no ID is generated here.
        if (dto == null) {
            return;
        }
        dto.setCustomValue("");
        this.cacheRefFldDtoCache(dto);
    }

    private String getExprValFromCache() {
        EvtReferenceFieldDto dto = this.getRefFldDtoCache();
        // An empty string is passed to the dialog as the formula when nothing is cached.
        if (dto == null) {
            return "";
        }
        return dto.getCustomValue();
    }

    /**
     * Clears both the display field and the cached expression JSON. The cached config ID survives,
     * so a later expression still saves under the same config.
     */
    private void clearExpr() {
        this.getModel().setValue("expr", null);
        // 清空表达式配置内容
        this.clearExprValCache();
    }

    /**
     * 初始化来源单据体下拉
     */
    private void initEntryComboList() {
        // With no bill selected the combo is emptied, so stale entries of a previous bill cannot
        // be picked.
        ComboEdit comboEdit = this.getView().getControl("srcbillentry");
        String srcBillType = this.getSrcBillType();
        if (srcBillType != null) {
            List<ComboItem> comboItems = initEntryComboList(srcBillType);
            comboEdit.setComboItems(comboItems);
        } else {
            comboEdit.setComboItems(Collections.emptyList());
        }
    }


    /**
     * 初始化表达式值
     */
    private void initExpr() {
        // Always seeds the cache, even with an empty expression, so Save has a DTO with a config
        // ID. A record without a linked config gets a new ID from cacheExprVal.
        Object value = this.getModel().getValue("exprdvfcfgid");
        String exprVal = value == null ? "" : ((DynamicObject) value).getString("expressionvalue");
        this.cacheExprVal(exprVal, value);
        if (StringUtils.isNotBlank(exprVal)) {
            String srcBillType = this.getSrcBillType();
            VchTplExpression expression = SerializationUtils.fromJsonString(exprVal, VchTplExpression.class);
            String expr = BuildTree.multiLangDesc(expression.getDescription().getLocaleValue(),
                    () -> BuildTree.tranVchTplFormula(expression, srcBillType, false));
            this.getModel().setValue("expr", StringUtils.substring(expr, 0, 2000));
            // Reset after the display value is set so that merely opening a saved record is not
            // treated as an edit.
            this.getModel().setDataChanged(false);
        }
    }


    /**
     * 初始化来源单据体下拉
     *
     * @param srcBillType 来源单据
     * @return 来源单据体下拉选项
     */
    private static List<ComboItem> initEntryComboList(String srcBillType) {
        // The initial capacity of 8 is only a sizing hint. An empty bill number yields an empty
        // list.
        List<ComboItem> items = new ArrayList<>(8);
        if (StringUtils.isNotEmpty(srcBillType)) {
            MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(srcBillType);
            for (EntityType entityType : mainEntityType.getAllEntities().values()) {
                // Only entities with an alias are offered. JSON sub-entries and link entries are
                // left out.
                if (!StringUtils.isEmpty(entityType.getAlias()) && !(entityType instanceof JsonSubEntryType) && !(entityType instanceof LinkEntryType)) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(entityType.getDisplayName().toString()));
                    // The entity name is stored as the combo value. showExpressionParam later uses
                    // it as the key into getAllEntities.
                    comboItem.setValue(entityType.getName());
                    items.add(comboItem);
                }
            }
        }
        return items;
    }


    /**
     * 显示表达式编辑界面
     */
    void showExpression() {
        // Both bill and entry are required before the dialog opens. Each missing one shows its own
        // localized tip and returns without opening anything.
        String srcBillType = this.getSrcBillType();
        if (StringUtils.isBlank(srcBillType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“来源单据”。", "FahDvfRefExprEdit_0", "fi-ai-formplugin", new Object[0]));
            return;
        }
        String entryNumber = this.getSrcBillEntry();
        if (StringUtils.isBlank(entryNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“来源单据体”。", "FahDvfRefExprEdit_1", "fi-ai-formplugin", new Object[0]));
            return;
        }
        // 打开表达式界面
        FormShowParameter showParameter = new FormShowParameter();
        // 将预置标识传给表达式界面
        showParameter.setCustomParam("issystem", this.getModel().getValue("issystem"));
        // 显示表达式编辑界面
        String exprVal = this.getExprValFromCache();
        showExpressionParam(srcBillType, entryNumber, exprVal, showParameter, this.getPageCache());
        // The action ID "expr" routes the dialog's return to closedCallBack and from there to
        // processReturnExpr.
        showParameter.setCloseCallBack(new CloseCallBack(FahDvfRefExprEdit.this, "expr"));
        this.getView().showForm(showParameter);
    }


    /**
     * Fills the show parameter for the modal "ai_formula" form. The page cache entries written
     * here are read back through CacheBuildTree.setBuild and on later openings.
     */
    private static void showExpressionParam(String srcBill, String entryNumber, String exprVal, FormShowParameter showParameter, IPageCache pageCache) {
        showParameter.setFormId("ai_formula");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("entitynumber", srcBill);
        pageCache.put("srcMainEntityType", FahDvfRefExprEdit.class.getSimpleName());
        pageCache.put("build", srcBill);
        CacheBuildTree.setBuild(showParameter, pageCache);
        // The filtered function list is built once per page and serialized to XML in the cache.
        // Later openings reuse that XML instead of filtering again.
        String funcsXML = pageCache.get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get("type");
            // 只保留指定分组及指定函数
            Set<String> groupIds = new HashSet<>(16);
            groupIds.add("Common");
            groupIds.add("Math");
            groupIds.add("String");
            groupIds.add("DateTime");
            groupIds.add("Set");
            groupIds.add("NullJudge");
            groupIds.add("JudgeNull");
            groupIds.add("MultiSelectBaseData");
            groupIds.add("EXT");
            Set<String> functionTypeIds = new HashSet<>(16);
            functionTypeIds.add("GetMuliBaseData");
            functionTypeIds.add("GetFieldValue");
            functionTypeIds.add("GetSubEntryVerticalAssData");
            functionTypeIds.add("GetACSourceBillPropertyValue");
            functionTypeIds.add("GetSSCVoucherHandler");
            functionTypeIds.add("GetOrgDutyByOrg");
            FunctionTypes newfunctionTypes = new FunctionTypes();
            newfunctionTypes.getFunctionGroups().addAll(functionTypes.getFunctionGroups());
            for (FunctionType functionType : functionTypes.getFunctionTypes()) {
                // A function is kept if its group is in groupIds or its own ID is in
                // functionTypeIds. All groups are copied across, but only matching functions are
                // added.
                if (groupIds.contains(functionType.getGroupId()) || functionTypeIds.contains(functionType.getId())) {
                    newfunctionTypes.getFunctionTypes().add(functionType);
                }
            }
            funcsXML = FunctionTypes.serializeToXML(newfunctionTypes);
            pageCache.put("functiontypes", funcsXML);
        }
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.getCustomParams().put("formula", exprVal);
        showParameter.getCustomParams().put("use_customer_plugin", true);
        //单据体动态对象属性要写为单据体，否则表达式选字段的时候单据体属性层次对应不上
        if (StringUtils.isNotEmptyEx(entryNumber)) {
            HashSet<String> entrySet = new HashSet<>(2);
            MainEntityType mainEntityType = FahQueryEntitySrcType.getMainEntityType(srcBill);
            entrySet.add(mainEntityType.getName());
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            EntityType filterEntityType = allEntities.get(entryNumber);
            if (filterEntityType instanceof SubEntryType) {
                entrySet.add(filterEntityType.getName());
                entrySet.add(filterEntityType.getParent().getName());
            } else if (filterEntityType instanceof EntryType) {
                entrySet.add(filterEntityType.getName());
            }
            // The set is passed to the dialog as a Base64 string because custom params carry
            // serializable values.
            showParameter.setCustomParam("entryFilterSet", SerializationUtils.serializeToBase64(entrySet));
        }
    }


    /**
     * The return is JSON of VchReturnData whose data string is itself JSON of VchTplExpression, so
     * it is parsed twice.
     */
    private void processReturnExpr(String returnStr) {
        VchReturnData retData = SerializationUtils.fromJsonString(returnStr, VchReturnData.class);
        VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);
        this.getModel().setValue("expr", StringUtils.substring(filterObj.getExprDesc(), 0, 2000));
        // The record's description is overwritten by the expression's own description. Both
        // display values are cut to 2000 characters, while the untruncated data string is what
        // gets cached.
        this.getModel().setValue("description", StringUtils.substring(filterObj.getDescription(), 0, 2000));
        // 回写完整表达式
        this.cacheExprVal(retData.getDataStr(), this.getModel().getValue("exprdvfcfgid"));
    }


}
