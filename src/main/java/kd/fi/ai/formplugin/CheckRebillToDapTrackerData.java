/*
 * Copies t_ai_daptracker rows from bills of one type to paired bills of another type when the
 * "check" button is clicked. Each entry row pairs a main bill number with a reloper bill number,
 * and both sets are resolved to ids by querying the entity numbers given by the pk values of the
 * "main" and "reloper" fields. Every tracker row whose source bill is one of the main ids is
 * inserted again with a new id, the paired reloper bill id as source and the reloper type as
 * fbilltype; tracker rows whose paired reloper number matches no reloper bill are skipped. The
 * voucher, template, org, book type, period, operator and create date are kept. The count of
 * inserted rows is shown in the message.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.utils.StringUtils;

public class CheckRebillToDapTrackerData extends AbstractFormPlugin {
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btn = (Button)this.getControl("check");
        btn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "check":
                Object size = checkData();
                getView().showMessage("success!   size:" + size);
                break;
        }
    }

    public Object checkData(){
        IDataModel model = this.getModel();
        // Both "main" and "reloper" must be filled; otherwise the method shows an error
        // notification and returns 0.
        DynamicObject m = (DynamicObject) model.getValue("main");
        DynamicObject r = (DynamicObject) model.getValue("reloper");
        if (m != null && r != null){
            List<String> mainnocol = new ArrayList<String>(8);
            List<String> relopernocol = new ArrayList<String>(8);
            Map<String,String> mainAndreloper = new HashMap<String,String>(8);
            DynamicObjectCollection entries = model.getEntryEntity("entryentity");
            for (DynamicObject e:entries){
                String mn = e.getString("mainno");
                String rn = e.getString("reloperno");
                // Rows missing either number are skipped; if a main number repeats, the map keeps
                // only its last reloper number, while the lists keep all of them.
                if (!StringUtils.isEmpty(mn) && !StringUtils.isEmpty(rn)){
                    mainnocol.add(mn);
                    relopernocol.add(rn);
                    mainAndreloper.put(mn,rn);
                }
            }
            Map<Long,String> mlcol = new HashMap<Long,String>(8);
            Map<String,Long> rlcol = new HashMap<String,Long>(8);
            Set<Long> sids = new HashSet<Long>(16);
            // The pk value of "main" is used as the entity number to query, building id to billno
            // and the set of source ids.
            try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),m.getPkValue().toString(),"id,billno",new QFilter("billno","in",mainnocol).toArray(),null);){
                Iterator<Row> iterator = ds.iterator();
                Row row;
                while (iterator.hasNext()){
                    row = iterator.next();
                    mlcol.put(row.getLong("id"),row.getString("billno"));
                    sids.add(row.getLong("id"));
                }
            }
            // Maps reloper bill number to id; if two bills share a number, the last row read wins.
            try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),r.getPkValue().toString(),"id,billno",new QFilter("billno","in",relopernocol).toArray(),null);){
                Iterator<Row> iterator = ds.iterator();
                Row row;
                while (iterator.hasNext()){
                    row = iterator.next();
                    rlcol.put(row.getString("billno"),row.getLong("id"));
                }
            }
            List<Object[]> params = new ArrayList<Object[]>(rlcol.size());
            // Reserves new primary keys for t_ai_daptracker, and each copied row takes one of them
            // as its fid.
            long[] tad = DB.genLongIds("t_ai_daptracker", rlcol.size() + 8);
            // No main bill found means there is nothing to copy, so 0 is returned before the
            // tracker is queried.
            if(sids.isEmpty()){
                return 0;
            }
            SqlBuilder sbd = new SqlBuilder();
            sbd.append("select fvoucherid,fsourcebillid,fcreatedate,fvchtemplateid,forgid,fbooktypeid,fperiodid,foper from t_ai_daptracker where ");
            // appendIn adds an IN condition on fsourcebillid over all main bill ids.
            sbd.appendIn("fsourcebillid",sids.toArray());
            try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.AiAddDaptrackerPlugin", DBRoute.of("fi"), sbd)) {
                Row next;
                Long sid;
                String mlnum;
                String rlnum;
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()){
                    next = iterator.next();
                    sid = next.getLong("fsourcebillid");
                    // Follows main id to main number, then to paired reloper number, then to
                    // reloper id, e.g. id 100 to "A1", "A1" to "R1" and "R1" to 200, so the copy
                    // gets fsourcebillid 200.
                    mlnum = mlcol.get(sid);
                    rlnum = mainAndreloper.get(mlnum);
                    if (rlcol.get(rlnum) == null) {
                        continue;
                    }
                    params.add(new Object[]{
                            null,
                            next.get("fvoucherid"),
                            rlcol.get(rlnum),
                            next.get("fcreatedate"),
                            next.get("fvchtemplateid"),
                            next.get("forgid"),
                            next.get("fbooktypeid"),
                            next.get("fperiodid"),
                            next.get("foper"),
                            r.getPkValue().toString()
                    });
                }
            }
            if(!params.isEmpty()){
                if (params.size() > tad.length) {
                    tad = DB.genLongIds("t_ai_daptracker", params.size());
                }
                for (int k = 0; k < params.size(); k++) {
                    params.get(k)[0] = tad[k];
                }
                String insertsql = "insert into t_ai_daptracker(fid,fvoucherid,fsourcebillid,fcreatedate,fvchtemplateid,forgid,fbooktypeid,fperiodid,foper,fbilltype) values (?,?,?,?,?,?,?,?,?,?)";
                // All copied rows are written in one batch on the "fi" route, and the returned
                // count is the number of rows queued.
                DB.executeBatch(DBRoute.of("fi"),insertsql,params);
                return params.size();
            }
            return 0;
        }
        getView().showErrorNotification("A!!!");
        return 0;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }
}
