/*
 * Sets a chosen column to '1' in the table of a chosen bill type, for bills that have rows in
 * t_ai_daptracker, when buttonap is clicked. With no bill number it reads the tracked source bill
 * ids for the bill type and updates them in batches. With a Long bill number it uses it as the
 * bill id; otherwise it loads the bill by its number field and checks that a tracker row exists.
 * Table and column names go through escapeIdentifier before being concatenated into the update
 * statements, and the outcome is shown as a message.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.util.DapBuildVoucherCommonUtil;
import kd.fi.v2.fah.utils.StringUtils;

public class CheckIsVoucherFidle extends AbstractFormPlugin {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = (Button)this.getControl("buttonap");
        //注册监听
        btn.addClickListener(this);
    }

    /**
     * 菜单点击事件监听
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "buttonap":
                Object size = checkData();
                // checkData returns either the Boolean from DB.execute or the "not data。" text;
                // toString displays either.
                getView().showMessage(size.toString());
                break;
        }
    }

    private Object checkData(){
        Object bt = this.getModel().getValue("billtype");
        Object field = this.getModel().getValue("field");
        Object billno = this.getModel().getValue("billno");
        if(bt == null || "".equals(bt) || field == null || "".equals(field)){
            return "not data。";
        }
        // Database route and table alias come from the bill type's entity metadata, so billtype
        // must name a known entity.
        String dbr = EntityMetadataCache.getDataEntityType(bt.toString()).getDBRouteKey();
        String table = EntityMetadataCache.getDataEntityType(bt.toString()).getAlias();
        String fieldname = field.toString();
        String tableEsc = escapeIdentifier(table);
        String fieldEsc = escapeIdentifier(fieldname);
        String billtype = bt.toString();
        if(billno == null || "".equals(billno)){
            List<Object> sids = new ArrayList<>(10_000);
            int index = 0;
            String sql = "select fsourcebillid from t_ai_daptracker where fbilltype = ?";
            try (DataSet queryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql, new Object[]{billtype})){
                Iterator<Row> iterator = queryDataSet.iterator();
                Long id;
                // The loop stops once index passes 100,000, so at most 100,001 ids are collected.
                while (iterator.hasNext() && index <= 100_000){
                    id = iterator.next().getLong("fsourcebillid");
                    sids.add(id);
                    index++;
                }
            }
            // Ids are split with a batch size of 1,000, and each batch becomes one update
            // statement.
            List<List<Object>> splitbatch = kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil.splitbatch(sids, 1_000);
            boolean result = false;
            StringBuilder idstring;
            String string;
            for (List<Object> ids : splitbatch){
                idstring = new StringBuilder();
                for (Object id : ids) {
                    idstring.append(id).append(",");
                }
                // Drops the trailing comma, e.g. "5,7," becomes "5,7"; an empty batch yields "0"
                // so the IN list is never empty.
                string = idstring.length() > 1 ? idstring.substring(0,idstring.length() - 1) : "0";
                sql = "update " + tableEsc + " set " + fieldEsc + "= '1' where fid in (" + string +")";
                // result is overwritten on every batch, so only the last batch's outcome is
                // returned, and with no ids it stays false.
                result = wrapSql(dbr,sql);
            }
            return result;
        }else{
            Long sid = 0L;
            if (billno instanceof  Long){
                sid = Long.parseLong(billno.toString());
            }else{
                String no = billno.toString();
                // Which field holds the bill number depends on the bill type, so its name is
                // looked up before loading the bill.
                String billnoName = DapBuildVoucherCommonUtil.getBillNoFormBill(billtype);
                DynamicObject single = BusinessDataServiceHelper.loadSingle(billtype, "id," + billnoName, new QFilter(billnoName, "=", no).toArray());
                if (single != null){
                    long id = single.getLong("id");
                    // Confirms the loaded bill is tracked for this bill type; if no row matches,
                    // sid stays 0.
                    String sql = "select fsourcebillid from t_ai_daptracker where fbilltype = ? and fsourcebillid = " + id;
                    try (DataSet queryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sql, new Object[]{billtype})){
                        Iterator<Row> iterator = queryDataSet.iterator();
                        while (iterator.hasNext()){
                            Row next = iterator.next();
                            sid = next.getLong("fsourcebillid");
                        }
                    }
                }
            }
            // A sid of 0 means no tracked bill was found, and the "not data。" message is returned.
            if (sid != 0L){
                String sql = "update " + tableEsc + " set " + fieldEsc + "= '1' where fid = " + sid;
                boolean execute = DB.execute(DBRoute.of(dbr), sql);
                return execute;
            }else {
                return "not data。";
            }
        }
    }

    private boolean wrapSql(String db,String sql){
        return DB.execute(DBRoute.of(db),sql);
    }

    /**
     * Identifiers cannot be bound as SQL parameters, so empty names and names with characters
     * other than letters, digits and underscore are rejected with IllegalArgumentException.
     */
    private static String escapeIdentifier(String name) {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name should not empty.");
        }
        if (!name.matches("^[a-zA-Z0-9_]+$")) {
            throw new IllegalArgumentException("name contains illegal characters.");
        }
        return name;
    }
}
