/*
 * Builds a form at runtime that shows one text field for each business flex field of a voucher
 * entry. loadCustomControlMetas reads the "info", "bookdate" and "billtype" show parameters and
 * loads the sub entries through BizVoucherService. It resolves their display names and stores a
 * name map and a value map, Base64 serialized, back on the show parameter. getEntityType,
 * createNewData and beforeBindData run later and read those maps to register a text property per
 * key, fill a new data object with the values and add the matching field controls to the panel. If
 * the maps were never stored, each of these hooks returns early and the form stays empty; btnok
 * closes the form.
 */
package kd.fi.ai.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.fi.ai.BizAsstacttype;
import kd.fi.ai.BizVouSubEntry;
import kd.fi.ai.formplugin.service.BizVoucherService;
import kd.fi.v2.fah.utils.StringUtils;

/**
 *  凭证业务信息列表
 */
public class BussinessMessageEdit extends AbstractFormPlugin {
    /**
     * Id of the container that receives the generated field controls, used both in the custom
     * metadata item and in the runtime control lookup.
     */
    private static final String KEY_MYFIELDCONTAINER= "flexpanelap";
    /**
     * Show-parameter key for the serialized map of flex field key to display name.
     */
    private static final String NAME_FILED= "name_filed";
    /**
     * Show-parameter key for the serialized map of flex field key to value; its keys also become
     * the dynamic property names.
     */
    private static final String VALUE_FILED="value_filed";

    /**
     * 1
     * 首次加载菜单，监听菜单点击行为
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a listener here, so click only ever sees that button.
        addClickListeners("btnok");
    }
    /**
     * @see    LoadCustomControlMetasArgs
     * 2
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        Long infoMsg = (Long)showParameter.getCustomParam("info");
        // A null or zero id returns before anything is written to the show parameter, so every
        // later hook also finds no serialized map and does nothing.
        if(null == infoMsg||0L == infoMsg){
            return;
        }
        Date bookdate = (Date)showParameter.getCustomParam("bookdate");
        String billType = (String)showParameter.getCustomParam("billtype");
        BizVoucherService bizService = new BizVoucherService();
        List<BizVouSubEntry> bizVouSubEntrys = bizService.getBizVouSubEntry(infoMsg,bookdate,billType);
        if(bizVouSubEntrys.isEmpty()){
            return;
        }
        // 通过异常标识获取所有业务异常信息
        int size = bizVouSubEntrys.size();
        // fieldSet removes duplicate flex fields; in fieldMap a later entry with the same flex
        // field overwrites the earlier value.
        Set<String> fieldSet = new HashSet<>(size);
        Map<String,String> fieldMap = new HashMap<>(size);
        String flexField =null;
        String flexValue = null;
        for(BizVouSubEntry voucher:bizVouSubEntrys){
            flexField = voucher.getFlexField();
            flexValue= voucher.getValue();
            fieldSet.add(flexField);
            fieldMap.put(flexField,flexValue);
        }
        // 通过异常标识获取异常项目名称
        List<BizAsstacttype> asstacttypeList = bizService.getBizAsstacttypeList(fieldSet);
        // 异常项目名称值
        Map<String,String> nameMap = new HashMap<>(size);
        // 异常项目值
        Map<String,String> valueMap = new HashMap<>(size);
        // nameMap and valueMap start empty and are filled by setFieldValue; everything after this
        // line depends on what it puts in them.
        bizService.setFieldValue(fieldMap,asstacttypeList,nameMap,valueMap);
        // The maps are kept on the show parameter because getEntityType, createNewData and
        // beforeBindData run later and must rebuild exactly the same keys.
        showParameter.setCustomParam(NAME_FILED,SerializationUtils.serializeToBase64(nameMap));
        showParameter.setCustomParam(VALUE_FILED,SerializationUtils.serializeToBase64(valueMap));
        // 构建异常项目控件
        FlexPanelAp headAp = createDynamicPanel(nameMap);
        Map<String,Object> mapHead = new HashMap<>();
        // Only the "items" of the generated panel are sent, under the id of the existing
        // container, so the new field metadata attaches to that container rather than adding a
        // second panel.
        mapHead.put("id", KEY_MYFIELDCONTAINER);
        mapHead.put("items", headAp.createControl().get("items"));
        e.getItems().add(mapHead);
    }
    /**
     * 3
     * @see kd.bos.entity.datamodel.events.GetEntityTypeEventArgs
     * @param e
     *      *获取动态实体类型事件
     *      *通过此事件，您可以设置本次加载的动态实体类型
     *      *返回值为新的动态实体类型
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The property types are registered on a clone, so the original entity type is left
            // unchanged.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // A failed clone is rethrown as a KDException that carries the original exception.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }
    /**
     * 4
     * @see BizDataEventArgs
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // Each key here was registered as a TextProp by registDynamicProps, which is why
        // dataEntity.set can accept it.
        String customParam = (String)getView().getFormShowParameter().getCustomParam(VALUE_FILED);
        if(StringUtils.isEmptyEx(customParam)){
            return ;
        }
        Map<String,String> valueMap = (Map<String,String>)SerializationUtils.deSerializeFromBase64(customParam);
        // The model's entity type at this point is the clone set in getEntityType, so it already
        // holds the dynamic properties.
        DynamicObject dataEntity = new DynamicObject(this.getModel().getDataEntityType());
        for(Map.Entry<String,String> entry:valueMap.entrySet()){
            dataEntity.set(entry.getKey(),entry.getValue());
        }
        e.setDataEntity(dataEntity);
    }
    /**
     * 5
     * @see  beforeBindData
     * 数据绑定到实体之前
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        String customParam = (String)getView().getFormShowParameter().getCustomParam(NAME_FILED);
        if(StringUtils.isEmptyEx(customParam)){
            return ;
        }
        Map<String,String> nameMap = (Map<String,String>)SerializationUtils.deSerializeFromBase64(customParam);
        //通过普通的api动态创建控件：
        FlexPanelAp dynamicPanel = createDynamicPanel(nameMap);
        Container myFldPanel = (Container)this.getView().getControl(KEY_MYFIELDCONTAINER);
        //添加控件成
        myFldPanel.getItems().addAll(((Container)dynamicPanel.buildRuntimeControl()).getItems());
        // Indexing the added items lets the view find the new controls by key when binding data.
        this.getView().createControlIndex( myFldPanel.getItems());
    }

    /**
     * 6
     * 菜单点击事件监听
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (StringUtils.equalsIgnoreCase(key, "btnok")) {
            getView().close();

        }
    }
    //动态创建FlexPanelAp容器面板：
    private FlexPanelAp  createDynamicPanel(Map<String,String> nameMap){
        FlexPanelAp headPanelAp = new FlexPanelAp();
        headPanelAp.setKey("headAp");
        String flexField = null;
        // One FieldAp per map entry, in HashMap iteration order, so the display order of fields is
        // not fixed.
        for(Map.Entry<String,String> entry:nameMap.entrySet()){
            flexField=entry.getKey();
            FieldAp fieldAp = new FieldAp();
            // Id and key of both the FieldAp and its TextField equal the flex field key, matching
            // the property names from registDynamicProps and the data keys from createNewData.
            fieldAp.setId(flexField);
            fieldAp.setKey(flexField);
            fieldAp.setName(new LocaleString(entry.getValue()));
            fieldAp.setBackColor("#FFFFFF");
            fieldAp.setLock("new");
            TextField field = new TextField();
            field.setId(flexField);
            field.setKey(flexField);
            fieldAp.setField(field);
            fieldAp.setAutoTextWrap(true);
            fieldAp.setAutoWrap(true);
            headPanelAp.getItems().add(fieldAp);
        }
        return headPanelAp;
    }
    //动态注册属性
    private void registDynamicProps(MainEntityType newMainType){
        // Reads the same value map as createNewData; with no map, no properties are added and the
        // clone matches the original type.
        String customParam = (String)getView().getFormShowParameter().getCustomParam(VALUE_FILED);
        if(StringUtils.isEmptyEx(customParam)){
            return ;
        }
        Map<String,String> valueMap = (Map<String,String>)SerializationUtils.deSerializeFromBase64(customParam);
        Map<String,String> nameMap = (Map<String,String>)SerializationUtils.deSerializeFromBase64((String)getView().getFormShowParameter().getCustomParam(NAME_FILED));
        for(Map.Entry<String,String> entry:valueMap.entrySet()){
            TextProp textProp = new TextProp();
            textProp.setName(entry.getKey());
            textProp.setDisplayName(new LocaleString(nameMap.get(entry.getKey())));
            // Marked as ignored by the database layer, so these runtime properties need no table
            // column.
            textProp.setDbIgnore(true);
            textProp.setAlias("");
            newMainType.registerSimpleProperty(textProp);
        }
    }
}
