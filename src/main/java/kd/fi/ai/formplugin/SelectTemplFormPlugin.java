/*
 * Lets the user pick voucher templates from a filtered list while keeping templates that share a
 * book type out of the same selection, then returns the picked templates to the calling page. The
 * tempId parameter supplies the allowed template ids and the source selection. From it the list is
 * filtered, and a map from each template id to its book type ids is cached. Every row click
 * recomputes the tracked selection, stores it in the page cache as hasSelectRows keyed by
 * "templateId-rowKey", and applies it back to the list. The applied row keys are recorded as
 * tipcheck, so a later click that shows exactly that selection is skipped. The affirm button
 * packages the selected primary keys and the cached source ids for the parent.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.utils.StringUtils;

public class SelectTemplFormPlugin extends AbstractFormPlugin implements ListRowClickListener {

    /**
     * Page cache key of the Base64-serialized map from template id to its book type ids.
     * initIdAndBookTypeids writes it and every row click reads it.
     */
    private static final String ALLSELECTEDROWINFO = "allSelectedRowInfo";

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billList = getControl("billlistap");
        String tempids = (String)this.getView().getFormShowParameter().getCustomParam("tempId");
        if (StringUtils.isNotBlank(tempids)) {
            // tempId is a JSON object. Its AllTempIDS list limits the templates shown, and its
            // selectId list is kept as sourcelist for the affirm button.
            Map<Object, List<Object>> ids = (Map<Object, List<Object>>) SerializationUtils.fromJsonString(tempids,Map.class);
            billList.getClientQueryFilterParameter().getQFilters().add(new QFilter("id", "in", ids.get("AllTempIDS")));
            this.initIdAndBookTypeids(ids.get("AllTempIDS"));
            this.getPageCache().put("sourcelist", SerializationUtils.toJsonString(ids.get("selectId")));
        }
    }

    /**
     * Builds the template-to-book-type map with one query over ai_vchtemplate, where each result
     * row is one template and book type pair. For example, rows (1,10), (1,20) and (2,10) give
     * {"1":[10,20],"2":[10]}. Ids are keyed as strings to match the first part of the "id-rowKey"
     * keys used in listRowClick.
     */
    public void initIdAndBookTypeids (List<Object> list) {
        Map<String, Set<Long>> map = new HashMap<>(list.size());
        try(DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "ai_vchtemplate",
                "id,booktype.id,booktype.fbasedataid",
                new QFilter[]{new QFilter("id", "in", list)},
                "id")) {
            for (Row row : ds) {
                map.computeIfAbsent(row.getString("id"), k -> new HashSet<>(2))
                        .add(row.getLong("booktype.fbasedataid"));
            }
        }
        // Java serialization to Base64 is used here instead of JSON, so deSerializeFromBase64
        // gives the values back as Set<Long>.
        this.getPageCache().put(ALLSELECTEDROWINFO, SerializationUtils.serializeToBase64(map));
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getControl("billlistap");
        // This sets the same id filter and sourcelist entry as afterCreateNewData, but the book
        // type map is built only there.
        String tempids = (String)this.getView().getFormShowParameter().getCustomParam("tempId");
        if (StringUtils.isNotBlank(tempids)) {
            Map<Object, List<Object>> ids = (Map<Object, List<Object>>) SerializationUtils.fromJsonString(tempids,Map.class);
            billList.getClientQueryFilterParameter().getQFilters().add(new QFilter("id", "in", ids.get("AllTempIDS")));
            this.getPageCache().put("sourcelist", SerializationUtils.toJsonString(ids.get("selectId")));
        }
    }

    @Override
    public void registerListener(EventObject e){
        this.addClickListeners(new String[]{"affirm"});
        super.registerListener(e);
        BillList billList = getControl("billlistap");
        billList.addListRowClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        Button button = (Button)evt.getSource();
        String key = button.getKey();
        if("affirm".equalsIgnoreCase(key)){
            BillList list = (BillList)this.getControl("billlistap");
            String tempids = (String)this.getView().getFormShowParameter().getCustomParam("tempId");
            String entityname = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
            String operationKey = (String) this.getView().getFormShowParameter().getCustomParam("operationKey");
            // sourcelist holds the selectId list as JSON and is passed back unchanged as sourceid.
            String sourcelist = this.getPageCache().get("sourcelist");
            Map<Object, List<Object>> ids = (Map<Object, List<Object>>) SerializationUtils.fromJsonString(tempids,Map.class);
            Map<Object, List<Object>> selectTpl = new HashMap<>();
            selectTpl.put("useTemp", new ArrayList<>());
            // The rows selected in the list right now, after any adjustment by dealData, are
            // returned by primary key under useTemp.
            for (ListSelectedRow row: list.getSelectedRows()){
                selectTpl.get("useTemp").add(row.getPrimaryKeyValue());
            }
            String parentPageId = (String)this.getView().getFormShowParameter().getCustomParam("pageId");
            Map<String,String> map = new HashMap<>();
            map.put("pageId",parentPageId);
            map.put("operationKey", operationKey);
            map.put("entityname", entityname);
            map.put("souandtemp", SerializationUtils.toJsonString(selectTpl));
            map.put("sourceid", sourcelist);
            // create_mode is forwarded from this page's own parameters.
            map.put("create_mode", this.getView().getFormShowParameter().getCustomParam("create_mode"));
            this.getView().returnDataToParent(SerializationUtils.toJsonString(map));
            this.getView().close();
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        BillList billList = this.getControl("billlistap");
        // If the book type map was never cached, an empty map is used instead.
        String allSelectedStr = this.getPageCache().get(ALLSELECTEDROWINFO);
        Map<String, Set<Long>> allSelectedRowInfo = new HashMap<>();
        if (!StringUtils.isEmptyEx(allSelectedStr)) {
            allSelectedRowInfo = (Map<String, Set<Long>>) SerializationUtils.deSerializeFromBase64(allSelectedStr);
        }
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();

        // With no current row, all tracked state is dropped, so the next click starts from
        // scratch.
        if (selectedRow == null) {
            this.getPageCache().remove("hasSelectRows");
            this.getPageCache().remove("tipcheck");
            return;
        }
        Long srowId= Long.parseLong(selectedRow.getPrimaryKeyValue()+"");
        int rowKey = selectedRow.getRowKey();
        // Entries are keyed by template id plus list row key. For example, template 123 in row 4
        // gives "123-4", and dealData later reads the row key back from the part after the dash.
        String key = srowId + "-" + rowKey;
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        int[] rowKeys = selectedRows.getRowKeys();
        String tc = this.getPageCache().get("tipcheck");
        // tipcheck holds the row keys that dealData selected last. If the list's current selection
        // is the same set, compared after sorting both, the click is ignored, so a selection that
        // was just applied is not processed again.
        if (tc != null) {
            int[] tipcheck = SerializationUtils.fromJsonString(tc, int[].class);
            Arrays.sort(rowKeys);
            Arrays.sort(tipcheck);
            if (Arrays.equals(rowKeys, tipcheck)) {
                return;
            }
        }

        Map<String,Set<Long>> selectRows = new HashMap<>();
        String hsr = this.getPageCache().get("hasSelectRows");
        if (hsr != null) {
            Map<String, List<Object>> cached = SerializationUtils.fromJsonString(hsr, Map.class);
            for (Map.Entry<String, List<Object>> en : cached.entrySet()) {
                Set<Long> vals = new HashSet<>(en.getValue().size());
                for (Object o : en.getValue()) {
                    vals.add(Long.valueOf(String.valueOf(o)));
                }
                selectRows.put(en.getKey(), vals);
            }
        }

        // When every listed row is selected and there is more than one, only the clicked template
        // and the templates whose book types do not overlap it are kept.
        if (Objects.equals(billList.getSelectedRows().size(), billList.getCurrentListAllRowCollection().size()) && billList.getSelectedRows().size() != 1) {
            Map<String, Set<Long>> afterDealSelectRows = dealSelectRows(selectRows, key, allSelectedRowInfo);
            dealData(afterDealSelectRows, billList);
            return;
        }

        // A key that is already tracked means the clicked row was selected before. One tracked
        // entry is removed: the last one in map order whose row key is not among the currently
        // selected row keys. If no entry qualifies, rkey stays empty and nothing is
        // removed.
        if (selectRows.containsKey(key)) {
            //已存在，要删除对应多余的key
            String rkey = "";
            for (String v : selectRows.keySet()) {
                String[] split = v.split("-");
                int ccc = Integer.parseInt(split[1]);
                boolean stillSelected = false;
                for (int c : rowKeys) {
                    if (Objects.equals(ccc, c)) {
                        stillSelected = true;
                    }
                }
                if (!stillSelected) {
                    rkey = v;
                }
            }
            selectRows.remove(rkey);
            dealData(selectRows, billList);
            return;
        }
        //不存在-拿分录
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(srowId,"ai_vchtemplate");
        DynamicObjectCollection dyns = type.getDynamicObjectCollection("booktype");
        Set<Long> keys = new HashSet<>(16);
        for (DynamicObject dyn : dyns) {
            keys.add((Long) dyn.getLong("fbasedataid_id"));
        }
        // A template with no book type replaces the whole tracked selection.
        if(keys.isEmpty()){
            selectRows.clear();
            selectRows.put(key, keys);
        }else{
            List<String> removeKey = new ArrayList<>(selectRows.size());
            // The first tracked template is only stored. The list is not reselected, because the
            // click has already selected that row.
            if(selectRows.isEmpty()){
                selectRows.put(srowId+ "-" + rowKey,keys);
                this.getPageCache().put("hasSelectRows",SerializationUtils.toJsonString(selectRows));
                return;
            }
            // Any tracked template that shares at least one book type with the clicked one is
            // dropped. For example, clicking a template with {10,20} removes an entry with {20,30}
            // but keeps one with {30}.
            for (Map.Entry<String, Set<Long> > sr: selectRows.entrySet()) {
                Set<Long> value = new HashSet<>(sr.getValue());
                boolean ishave = false;
                for (Long k : keys) {
                    if (value.contains(k)) {
                        ishave = true;
                        break;
                    }
                }
                if(ishave){
                    removeKey.add(sr.getKey());
                }else{
                    String key0 = sr.getKey();
                    key0.split("-");
                }
            }
            for (String rkey : removeKey ) {
                selectRows.remove(rkey);
            }
            selectRows.put(key, keys);
        }

        // The result is filtered again against the book types in the cached map before it is
        // applied.
        Map<String, Set<Long>> afterDealSelectRows = dealSelectRows(selectRows, key, allSelectedRowInfo);

        dealData(afterDealSelectRows, billList);
    }

    /**
     * Returns the tracked entries whose book types are non-empty and share none with the key's
     * template, plus the key itself mapped to that template's book types from allSelectedRowInfo.
     * For example, current {10,20} with entries "5-0":{30}, "6-1":{20} and "7-2":{} keeps only
     * "5-0" and adds the key. If the template has no book types, only the key remains. The
     * template id is looked up in the map built by initIdAndBookTypeids.
     */
    private Map<String, Set<Long>> dealSelectRows(Map<String, Set<Long>> selectRows, String key, Map<String, Set<Long>> allSelectedRowInfo) {

        Map<String, Set<Long>> map = new HashMap<>();
        String templateId = key.split("\\-")[0];
        Set<Long> currentSet = allSelectedRowInfo.get(templateId);
        if (!currentSet.isEmpty()) {
            for (Map.Entry<String, Set<Long>> entry : selectRows.entrySet()) {
                // Each value is copied into a new HashSet before retainAll, so the tracked map
                // itself is not changed.
                Set<Long> tempSet = new HashSet<>(entry.getValue());
                if (!tempSet.isEmpty()) {
                    tempSet.retainAll(currentSet);
                    if (tempSet.isEmpty()) {
                        map.put(entry.getKey(), new HashSet<>(entry.getValue()));
                    }
                }
            }
        }
        map.put(key, currentSet);

        return map;
    }

    /**
     * Saves the tracked map, selects the row keys parsed from its keys, and records those keys as
     * tipcheck for the early return in listRowClick.
     */
    private void dealData(Map<String, Set<Long>> selectRows, BillList billList) {
        this.getPageCache().put("hasSelectRows", SerializationUtils.toJsonString(selectRows));
        int rows[] = new int[selectRows.size()];
        int index=0;
        for (String i : selectRows.keySet()) {
            String[] split = i.split("-");
            rows[index++]=Integer.parseInt(split[1]);
        }
        billList.selectRows(rows);
        this.getPageCache().put("tipcheck", SerializationUtils.toJsonString(rows));
    }

}
