/*
 * Runs the dialog that copies one event rule under new numbers and names. The source rule arrives
 * as JSON in the "cpEvtRule" custom parameter, and afterCreateNewData shows its number and name.
 * The user enters rows of new number and name pairs. On btnok, checkDuplicate validates the rows,
 * and only when they pass does getCpEvtRuleDTO build the source rule id plus the new pairs, which
 * are returned to the parent as JSON before the dialog closes. A failed check leaves the dialog
 * open with a tip.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.fi.ai.util.MultiLangUtil;
import kd.fi.v2.fah.constant.FahEntityPageConstant;
import kd.fi.v2.fah.dao.engine.event.FahEventDaoImpl;
import kd.fi.v2.fah.dto.acctruleuniversal.FahCpEvtRuleDTO;
import kd.fi.v2.fah.dto.acctruleuniversal.FahEvtRuleDynDTO;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class FahCopyEvtRulePlugin extends AbstractFormPlugin  {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FahEvtRuleDynDTO evtRule = getEvtRuleInfo(this.getView().getFormShowParameter());
        getModel().setValue("evtrulenumber",evtRule.getNumber());
        getModel().setValue("evtrulename",evtRule.getName());
    }

    private static FahEvtRuleDynDTO getEvtRuleInfo(FormShowParameter parameter){
        // The parameter is parsed again on every call. Both afterCreateNewData and getCpEvtRuleDTO
        // depend on it holding a FahEvtRuleDynDTO in JSON form.
        String rule = (String)parameter.getCustomParams().get("cpEvtRule");
        return (FahEvtRuleDynDTO) FahSerializeHelper.fromJsonString(rule, FahEvtRuleDynDTO.class);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "btnok":
                //检验
                boolean isValid = checkDuplicate(this.getView(), this.getModel());
                // When validation fails, checkDuplicate has already shown a tip and the dialog
                // stays open for correction.
                if (isValid) {
                    FahCpEvtRuleDTO cpEvtRuleDTO = getCpEvtRuleDTO(this.getView());
                    this.getView().returnDataToParent(FahSerializeHelper.toJsonString(cpEvtRuleDTO));
                    this.getView().close();
                }
                break;
            default:{
                // 不处理
            }
        }
    }

    /**
     * 检查重复性 校验是否有重复的编码和名称
     * 分录中编码和名称都不能出现重复
     */
    static boolean checkDuplicate(IFormView view, IDataModel model) {

        // The checks run in a fixed order: empty entry, then per-row emptiness, format and length,
        // stopping at the first bad row. After that come duplicates inside the entry, then numbers
        // already stored, then names already stored. Only when all of them pass does the method
        // return true.
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");

        if (CollectionUtils.isEmpty(entryEntity)) {
            view.showTipNotification(ResManager.loadKDString("请录入数据。", "FahCopyEvtRulePlugin_2", "fi-ai-formplugin", new Object[0]));
            return false;
        }
        Set<String> internalDupNumbers = new HashSet<>(entryEntity.size());
        Set<String> internalDupNames = new HashSet<>(entryEntity.size());
        Set<String> numberSet = new HashSet<>(entryEntity.size());
        Set<String> nameSet = new HashSet<>(entryEntity.size());
        // The format and length checks apply to the number only, and the rest of the rows are not
        // examined once one fails.
        for (DynamicObject row : entryEntity) {
            String number = row.getString("entrynumber");
            String name = row.getString("entryname");
            if (StringUtils.isEmpty(number) || StringUtils.isEmpty(name)) {
                view.showTipNotification(ResManager.loadKDString("编码、名称不能为空。", "FahCopyEvtRulePlugin_3", "fi-ai-formplugin", new Object[0]));
                return false;
            }
            if (!StringUtils.isValidCodeFormat(number)) {
                view.showTipNotification(ResManager.loadKDString("编码只能由字母、数字和下划线组成。", "FahCopyEvtRulePlugin_6", "fi-ai-formplugin", new Object[0]));
                return false;
            }
            if (!StringUtils.isValidCodeLength(number)) {
                view.showTipNotification(ResManager.loadKDString("编码长度不能超过30个字符。", "FahCopyEvtRulePlugin_7", "fi-ai-formplugin", new Object[0]));
                return false;
            }
            // Set.add returns false for a value already seen, so numbers A, B, A leave
            // internalDupNumbers holding {A}. The comparison is exact, including case.
            if (!numberSet.add(number)) {
                internalDupNumbers.add(number);
            }
            if (!nameSet.add(name)) {
                internalDupNames.add(name);
            }
        }
        String enumComma = FahEntityPageConstant.getMultiLangEnumerationComma();
        // Duplicate numbers and duplicate names are reported as two separate tips before returning
        // false, so the user sees both problems at once.
        if (!internalDupNumbers.isEmpty() || !internalDupNames.isEmpty()) {
            if (!internalDupNumbers.isEmpty()) {
                view.showTipNotification(String.format(ResManager.loadKDString("分录中存在重复编码：%1$s。", "FahCopyEvtRulePlugin_4", "fi-ai-formplugin", new Object[0]), StringUtils.arrayToString(internalDupNumbers.toArray(), enumComma)));
            }
            if (!internalDupNames.isEmpty()) {
                view.showTipNotification(String.format(ResManager.loadKDString("分录中存在重复名称：%1$s。", "FahCopyEvtRulePlugin_5", "fi-ai-formplugin", new Object[0]), StringUtils.arrayToString(internalDupNames.toArray(), enumComma)));
            }
            return false;
        }
        // The stored-data checks run only after the entry is free of internal duplicates, and each
        // uses the full set of entered numbers or names in one query.
        Set<String> dbDupNumbers = FahEventDaoImpl.queryDuplicateNumber(numberSet);
        if (CollectionUtils.isNotEmpty(dbDupNumbers)) {
            view.showTipNotification(String.format(ResManager.loadKDString("编码“%1$s”已存在，请重新录入。", "FahCopyEvtRulePlugin_0", "fi-ai-formplugin", new Object[0]), StringUtils.arrayToString(dbDupNumbers.toArray(), enumComma)));
            return false;
        }
        Set<String> dbDupNames = FahEventDaoImpl.queryDuplicateName(nameSet);
        if (CollectionUtils.isNotEmpty(dbDupNames)) {
            view.showTipNotification(String.format(ResManager.loadKDString("名称“%1$s”已存在，请重新录入。", "FahCopyEvtRulePlugin_1", "fi-ai-formplugin", new Object[0]), StringUtils.arrayToString(dbDupNames.toArray(), enumComma)));
            return false;
        }
        return true;
    }

    /**
     * 参数传递，返回要复制的分录的编码和名称
     */
    private static FahCpEvtRuleDTO getCpEvtRuleDTO(IFormView view){
        //获取分录
        IDataModel model = view.getModel();
        // The copy keeps the source rule id from the dialog parameter and lists the new rules in
        // entry order. Each name goes through MultiLangUtil because entryname may hold a
        // multilingual value.
        FahCpEvtRuleDTO cpEvtRuleDTO = new FahCpEvtRuleDTO();
        FahEvtRuleDynDTO evtRuleInfo = getEvtRuleInfo(view.getFormShowParameter());
        cpEvtRuleDTO.setCpRuleId(evtRuleInfo.getId());
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // If the entry is empty, the list of new pairs stays unset. On the btnok path
        // checkDuplicate has already rejected an empty entry.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            List<FahEvtRuleDynDTO> list = new ArrayList<>(entryEntity.size());
            for (DynamicObject obj : entryEntity) {
                FahEvtRuleDynDTO ruleInfo = new FahEvtRuleDynDTO();
                ruleInfo.setNumber(obj.getString("entrynumber"));
                ruleInfo.setName(MultiLangUtil.getOrmLocaleValue(obj.get("entryname")));
                list.add(ruleInfo);
            }
            cpEvtRuleDTO.setNewRuleNumberName(list);
        }
        return cpEvtRuleDTO;
    }

}
