/*
 * Finds ai_accountmaptype records whose id differs from masterid and rewrites masterid to equal
 * id, either for one record or for all records found. The query button must run first: it lists
 * the matches in largetextfield and stores each id-to-masterid pair in the page cache. The two
 * update buttons act only on ids found in that cache. The update-all button is hidden on creation
 * and shown only when the shift+m shortcut comes back through customEvent.
 */
package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.DapUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 修复科目映射类型（ai_accountmaptype）中 id 与 masterid 不一致的数据
 */

public class AiRepairAccount extends AbstractListPlugin {

    private static final String BUTTONAP_ALL = "buttonapall";
    private static final String BUTTONAP_FORCE = "buttonapforce";
    private static final String BUTTONAP = "buttonap";

    /**
     * All three buttons share this plugin's click handler, which tells them apart by control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //	获取按钮
        Button btnAll = this.getControl(BUTTONAP_ALL);
        btnAll.addClickListener(this);
        btnAll = this.getControl(BUTTONAP_FORCE);
        btnAll.addClickListener(this);
        btnAll = this.getControl(BUTTONAP);
        btnAll.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case BUTTONAP_FORCE:
                Map<String, String> forceFid = this.getPageCache().getAll();
                Object fid = this.getModel().getValue("textfield");
                // The typed id is trimmed and must be a key cached by the query button; anything
                // else, including a blank field, is ignored without a message.
                if (StringUtils.isNotBlank(fid) && forceFid.containsKey(fid.toString().trim())) {
                    updateAccountData(Long.valueOf(fid.toString().trim()));
                }
                break;
            case BUTTONAP_ALL:
                Map<String, String> allFid = this.getPageCache().getAll();
                Set<String> keySet = allFid.keySet();
                Set<Long> ids = new HashSet<>();
                for (String fidKey : keySet) {
                    // Only numeric cache keys are turned into ids, so other page cache entries are
                    // skipped. The set also removes duplicates before each record is updated.
                    if (DapUtil.isNumeric(fidKey)) {
                        ids.add(Long.valueOf(fidKey));
                    }
                }
                if (ids.size() > 0) {
                    for (Long id : ids) {
                        updateAccountData(id);
                    }
                }
                break;
            case BUTTONAP:
                List<String> list = new ArrayList<>();
                list.add("5");
                list.add("6");
                list.add("7");
                // Only records whose id differs from masterid and whose ctrlstrategy is 5, 6 or 7
                // are listed.
                QFilter[] filters = {QFilter.of("id != masterid"), new QFilter("ctrlstrategy", "in", list)};
                StringBuilder sb = new StringBuilder();
                Map<String, String> map = new HashMap<>(8);
                try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_accountmaptype",
                        "id,masterid,number,name,ctrlstrategy", filters, null)) {
                    // Each row becomes one text line with id, masterid, number, name and
                    // ctrlstrategy separated by # markers, and its id-to-masterid pair goes into
                    // the map that the update buttons read later.
                    for (Row row : ds) {
                        sb.append(row.get("id")).append("  #masterid: ").append(row.get("masterid")).append("  #  ")
                                .append(row.get("number")).append("  #  ").append(row.get("name")).append("  #  ")
                                .append(row.get("ctrlstrategy")).append("\n");
                        map.put(String.valueOf(row.get("id")), String.valueOf(row.get("masterid")));
                    }
                }
                this.getPageCache().put(map);
                this.getModel().setValue("largetextfield", sb.toString());
                break;
            default:
                break;
        }
    }

    /**
     * Loads the record by id, sets masterid to that same id and saves it; for example, a record
     * with id 12 and masterid 8 ends up with masterid 12.
     */
    private void updateAccountData(Long id) {
        DynamicObject account = BusinessDataServiceHelper.loadSingle(id, "ai_accountmaptype");
        account.set("masterid", id);
        SaveServiceHelper.update(account);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setShortCuts();
        // The update-all button starts hidden; only the shortcut handled in customEvent shows it.
        this.getView().setVisible(Boolean.FALSE, BUTTONAP_ALL);
    }

    /**
     * 快捷键
     */
    private void setShortCuts() {
        //  定义JS数组
        JSONArray arrayItem = new JSONArray();
        //  定义按键动作
        JSONObject item = new JSONObject();
        //  定义第一个按键 按键类型以及快捷键
        item.put("type", "keyUp");//	触发动作 keyUp表示当用户松开按键时
        // customEvent compares the returned key codes against the exact string "[16,77]", so the
        // two must change together.
        item.put("shortCuts", "shift+m");//	快捷键键值，对应键码值 16表示shift键，77表示m键
        //  添加
        arrayItem.add(item);
        IFormView formView = this.getView();
        //  客户端视图代理
        IClientViewProxy clientViewProxy = formView.getService(IClientViewProxy.class);
        //  定义动作
        JSONArray action = new JSONArray();
        action.add(arrayItem);
        //  添加快捷键操作
        clientViewProxy.addAction("setShortCuts", action);
    }

    /**
     * Only the shortCuts event whose args are exactly "[16,77]" shows the update-all button; every
     * other event goes only to the parent handler.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        //  判断自定义事件
        if (e.getEventName().equalsIgnoreCase("shortCuts")) {
            //  获取自定义事件参数
            String key = e.getEventArgs();
            //  自定义事件为触发自定义按键
            if ("[16,77]".equals(key)) {
                //  设置按键可见
                this.getView().setVisible(true, BUTTONAP_ALL);
            }
        }
    }
}
