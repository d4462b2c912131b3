/*
 * Migrates event rules between environments. Export writes the chosen rules (number, name, source
 * bill and entry, org and date fields, state, configuration and the line types of their lines) as
 * a JSON file to the temporary file service and returns its URL. Import reads such a file and
 * saves each rule over the rule of the same number, or as a new rule; a rule whose source bill or
 * a line type is missing here is left out. Import logs its result as a background task.
 */
package kd.fi.v2.fah.mservice.migrate.helper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.task.BackgroundTaskTypeEnum;
import kd.fi.v2.fah.dao.log.BgTaskLogDao;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

public class FahEvtRuleMigrateHelper {
    /**
     * Rules are read from this entity on export and written to it on import, where existing rules
     * of the entity are also looked up by number.
     */
    private static final String ENTITY = "fah_evt_gen_rule";
    /**
     * These header fields are copied one by one as strings, and export and import both walk this
     * same array, so a field added here travels both ways with its own name as the key.
     */
    private static final String[] FIELDS = {"number", "name", "sourceentry", "bizorg", "bizdate", "bookeddate", "enable", "status", "cfgjson"};

    /** Writes the rules with these ids to a JSON file and returns its download URL. */
    public String exportData(List<Long> evtGenRuleIds) {
        // A null or empty selection is rejected before anything is loaded.
        if (evtGenRuleIds == null || evtGenRuleIds.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择要迁出的事件规则。", "FahEvtRuleMigrateHelper_0", "fi-ai-common"));
        }
        JSONArray rules = new JSONArray();
        for (DynamicObject rule : BusinessDataServiceHelper.load(evtGenRuleIds.toArray(), EntityMetadataCache.getDataEntityType(ENTITY))) {
            // The true flag keeps keys in insertion order, so each rule in the file lists the
            // FIELDS first, then group, then linetypes.
            JSONObject json = new JSONObject(true);
            for (String field : FIELDS) {
                json.put(field, rule.getString(field));
            }
            // The source bill id is written under the key group, not group_id; import reads it
            // from that key, checks that it exists and sets group_id from it.
            json.put("group", rule.getString("group_id"));
            JSONArray lines = new JSONArray();
            // Only the line type number of each line is exported, one entry per line and in line
            // order; a line with no line type becomes null, so positions still match the lines.
            for (DynamicObject line : rule.getDynamicObjectCollection("evtrule_line")) {
                DynamicObject lineType = line.getDynamicObject("entry_linetype");
                lines.add(lineType == null ? null : lineType.getString("number"));
            }
            json.put("linetypes", lines);
            rules.add(json);
        }
        // The whole array is written as indented UTF-8 text and handed to the temporary file cache
        // as one file named after the entity.
        byte[] bytes = JSON.toJSONString(rules, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8);
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(ENTITY + ".json", new ByteArrayInputStream(bytes), 7200);
    }

    /**
     * Imports the rules of an exported file: COMPLETED when all were saved, WAIN when some were
     * left out, FAILURE when none was saved, each with its message.
     */
    public PairTuple<TaskStatusEnum, String> importData(String url) {
        JSONArray rules;
        // Text that does not parse as a JSON array ends up as null here and is reported the same
        // way as a file with no rules.
        try {
            rules = JSON.parseArray(FahAcctRuleMigrateHelper.read(url));
        } catch (JSONException e) {
            rules = null;
        }
        if (rules == null || rules.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("迁入文件中没有事件规则。", "FahEvtRuleMigrateHelper_1", "fi-ai-common"));
        }
        int saved = 0;
        List<String> skipped = new ArrayList<>();
        // Each rule is checked and saved on its own: a skipped rule only adds a reason, and rules
        // saved earlier stay saved whatever happens to later ones.
        for (Object item : rules) {
            JSONObject json = (JSONObject) item;
            String number = json.getString("number");
            if (!QueryServiceHelper.exists("bos_entityobject", new QFilter("id", "=", json.getString("group")).toArray())) {
                skipped.add(String.format(ResManager.loadKDString("%1$s：来源单据%2$s不存在", "FahEvtRuleMigrateHelper_2", "fi-ai-common"),
                        number, json.getString("group")));
                continue;
            }
            // All line types are resolved to ids before the rule is touched, so a rule with one
            // unknown line type is skipped whole rather than saved with only some of its lines;
            // only the first unknown number is reported.
            List<Long> lineTypes = new ArrayList<>();
            String missingLineType = null;
            for (Object lineTypeNumber : json.getJSONArray("linetypes")) {
                DynamicObject lineType = QueryServiceHelper.queryOne("fah_evt_linetype", "id", new QFilter("number", "=", lineTypeNumber).toArray());
                if (lineType == null) {
                    missingLineType = String.valueOf(lineTypeNumber);
                    break;
                }
                lineTypes.add(lineType.getLong("id"));
            }
            if (missingLineType != null) {
                skipped.add(String.format(ResManager.loadKDString("%1$s：事件行类型%2$s不存在", "FahEvtRuleMigrateHelper_3", "fi-ai-common"),
                        number, missingLineType));
                continue;
            }
            // Matching is by number alone: an existing rule with that number is loaded and
            // overwritten, otherwise a new rule is created.
            DynamicObject existing = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter("number", "=", number).toArray());
            DynamicObject rule = existing == null ? BusinessDataServiceHelper.newDynamicObject(ENTITY)
                    : BusinessDataServiceHelper.loadSingle(existing.getLong("id"), ENTITY);
            for (String field : FIELDS) {
                rule.set(field, json.getString(field));
            }
            rule.set("group_id", json.getString("group"));
            DynamicObjectCollection lines = rule.getDynamicObjectCollection("evtrule_line");
            // The old lines are dropped and rebuilt from the file, one per line type in file
            // order, with only the line type set on each new line.
            lines.clear();
            for (Long lineTypeId : lineTypes) {
                DynamicObject line = new DynamicObject(lines.getDynamicObjectType());
                line.set("entry_linetype_id", lineTypeId);
                lines.add(line);
            }
            SaveServiceHelper.save(new DynamicObject[]{rule});
            // A new rule gets a masterid equal to its own primary key, read after the first save
            // and stored by the second; a rule that already existed keeps the masterid it had.
            if (existing == null) {
                rule.set("masterid", rule.getPkValue());
                SaveServiceHelper.save(new DynamicObject[]{rule});
            }
            saved++;
        }
        TaskStatusEnum status;
        String msg;
        // Every rule is either saved or skipped, so with a non-empty file saved is 0 only when all
        // were skipped. For example, three rules where two are saved and one has a missing source
        // bill give WAIN, with a count of 2 and that one reason; reasons are joined with a
        // full-width semicolon.
        if (saved == 0) {
            status = TaskStatusEnum.FAILURE;
            msg = String.join("；", skipped);
        } else if (!skipped.isEmpty()) {
            status = TaskStatusEnum.WAIN;
            msg = String.format(ResManager.loadKDString("已迁入%1$s条事件规则，未迁入：%2$s", "FahEvtRuleMigrateHelper_4", "fi-ai-common"),
                    saved, String.join("；", skipped));
        } else {
            status = TaskStatusEnum.COMPLETED;
            msg = String.format(ResManager.loadKDString("已迁入%s条事件规则。", "FahEvtRuleMigrateHelper_5", "fi-ai-common"), saved);
        }
        // One log row is written per import, and its level follows the status: Info for COMPLETED,
        // Warn for WAIN, Error for FAILURE.
        BgTaskLogDao.saveTaskLog(BackgroundTaskTypeEnum.EVENT_RULE_Migration_Import, status, Collections.singletonList(
                new Object[]{status == TaskStatusEnum.COMPLETED ? LogLevelEnum.Info
                        : status == TaskStatusEnum.WAIN ? LogLevelEnum.Warn : LogLevelEnum.Error, status, msg}));
        return new PairTuple<>(status, msg);
    }
}
