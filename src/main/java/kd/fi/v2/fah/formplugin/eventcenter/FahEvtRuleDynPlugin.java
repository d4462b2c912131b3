/*
 * Dialog for entering an event rule's number and name. afterCreateNewData pre-fills the fields
 * from a JSON "data" parameter. beforeClick validates the number and name on OK and cancels the
 * click on the first failure, so click only runs with valid input. click then builds a DTO,
 * generating an id if none exists, returns it to the parent as JSON and closes the dialog.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.TypeReference;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.util.MultiLangUtil;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleDynDTO;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

/**
 * 事件规则编码、名称编辑界面
 */
public class FahEvtRuleDynPlugin extends AbstractFormPlugin {

    private static final String ID = "id";

    private static final String NUMBER = "number";

    private static final String NAME = "name";

    // 确定
    private static final String BTN_OK = "btn_ok";

    @Override
    public void initialize() {
        super.initialize();
        // Registering OK is what routes its clicks to beforeClick and click.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取编辑数据
        FahEvtRuleDynDTO dto = getEditData(this.getView().getFormShowParameter());
        // Without usable "data" the fields stay empty and id is null, so click later generates a
        // new id.
        if (null != dto) {
            this.getModel().setValue(ID, dto.getId());
            this.getModel().setValue(NUMBER, dto.getNumber());
            this.getModel().setValue(NAME, dto.getName());
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(BTN_OK)) {

            String number = (String) this.getModel().getValue(NUMBER);
            if (StringUtils.isEmpty(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("请按要求填写“编码”。", "FahEvtRuleDynPlugin_0",
                        "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The length check runs before the pattern check, so a 31-character number is rejected
            // for length even if its characters are valid.
            if (number.length() > 30) {
                this.getView().showTipNotification(ResManager.loadKDString("编码长度不能超过30个字符。",
                        "FahEvtRuleDynPlugin_1", "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            //只能由字母、数字和下划线组成
            if (!this.isNumberMatch(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("编码只能由字母、数字和下划线组成。",
                        "FahEvtRuleDynPlugin_2", "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // The caller's map holds rules not yet saved. A number counts as taken when another
            // DTO with a different id uses it; the comparison is exact and case-sensitive. For
            // example, with an entry of id 7 and number "R1", editing id 7 as "R1" passes, while
            // id 8 as "R1" fails.
            Map<String, FahEvtRuleDynDTO> evtRuleDynDTOMap = getEvtRuleDtoMap(this.getView().getFormShowParameter());
            boolean checkEvtUnique = false;
            // 校验编码是否被占用
            Long id = (Long) this.getModel().getValue(ID);
            if (null != evtRuleDynDTOMap
                    && evtRuleDynDTOMap.values().stream().anyMatch(dto -> dto.getNumber().equals(number) && !dto.getId().equals(id))) {
                checkEvtUnique = true;
            }
            // The database checks compare against the lowercased number. Records whose masterid
            // equals the edited id are excluded, so a rule does not collide with itself.
            QFilter qFilter = new QFilter(NUMBER, "=", number.toLowerCase());
            if (null != id && 0 != id) {
                qFilter.and(new QFilter("masterid", "!=", id));
            }
            if (checkEvtUnique || QueryServiceHelper.exists("fah_evt_gen_rule", qFilter.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("编码已被事件规则占用，请重新输入。", "FahEvtRuleDynPlugin_3",
                        "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // 校验核算规则是否占用了该编码
            QFilter qFilter2 = new QFilter("eventrule.number", "=", number.toLowerCase());
            if (null != id && 0 != id) {
                qFilter2.and(new QFilter("eventrule.masterid", "!=", id));
            }
            if (QueryServiceHelper.exists("fah_acctrule", qFilter2.toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("编码已被核算规则占用，请重新输入。", "FahEvtRuleDynPlugin_4",
                        "fi-ai-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            Object nameLocal = this.getModel().getValue(NAME);
            // The name may be a multi-language value, so it is converted to a string before the
            // empty check.
            String name =
                nameLocal instanceof OrmLocaleValue ? MultiLangUtil.getStringFromLocaleString((OrmLocaleValue) nameLocal) : (String) nameLocal;
            if(StringUtils.isEmpty(name)){
                this.getView().showTipNotification(ResManager.loadKDString("请先填写名称。", "FahEvtRuleDynPlugin_5", "fi-ai-formplugin", new Object[0]));
                // This is the last check, so cancelling without returning is enough to stop click.
                evt.setCancel(true);
            }
        }

    }

    private boolean isNumberMatch(String number) {
        // matches() must cover the whole string, and "+" needs at least one character, so "a-b"
        // fails while "A_1" passes.
        Pattern pattern = Pattern.compile("[a-zA-Z0-9_]+");
        return pattern.matcher(number).matches();
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(BTN_OK)) {
            FahEvtRuleDynDTO ruleDynDTO = new FahEvtRuleDynDTO();
            Long id = (Long) this.getModel().getValue(ID);
            if (null == id || 0 == id) {
                // An unsaved rule gets a fresh id here, which is returned to the parent inside the
                // DTO.
                id = DB.genLongId("t_fah_evt_gen_rule");
            }
            ruleDynDTO.setId(id);
            ruleDynDTO.setNumber((String) this.getModel().getValue(NUMBER));
            // The name is returned as a locale value so that the DTO keeps its multi-language
            // form.
            ruleDynDTO.setName(MultiLangUtil.getOrmLocaleValue(this.getModel().getValue(NAME)));
            this.getView().returnDataToParent(FahSerializeHelper.toJsonString(ruleDynDTO));
            this.getView().close();
        }

    }

    private static FahEvtRuleDynDTO getEditData(FormShowParameter parameter) {
        Object data = parameter.getCustomParam("data");
        // Only a non-empty String is deserialised; any other parameter type yields null.
        if (!StringUtils.isEmpty(data) && data instanceof String) {
            return (FahEvtRuleDynDTO) FahSerializeHelper.fromJsonString((String) data, FahEvtRuleDynDTO.class);
        }
        return null;
    }

    private static Map<String, FahEvtRuleDynDTO> getEvtRuleDtoMap(FormShowParameter parameter) {
        Map<String, FahEvtRuleDynDTO> evtRuleDynDTOMap;
        // A missing or blank parameter gives an empty map, so the uniqueness check then rests on
        // the database queries alone.
        String evtRuleDynDTOMapStr = (String) parameter.getCustomParam("eventRuleDynDTOMap");
        if (StringUtils.isNotBlank(evtRuleDynDTOMapStr)) {
            evtRuleDynDTOMap = (Map<String, FahEvtRuleDynDTO>)
                FahSerializeHelper.fromJsonString(evtRuleDynDTOMapStr, new TypeReference<Map<String, FahEvtRuleDynDTO>>() {
                });
        } else {
            evtRuleDynDTOMap = new HashMap<>(4);
        }
        return evtRuleDynDTOMap;
    }

}
