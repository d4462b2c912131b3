/*
 * Lets a user pick accounting factors in a list F7 form from two sources: base-data entity objects
 * grouped by cloud and master app, and assistant-data groups grouped by cloud. afterCreateNewData
 * builds both trees and caches their lookup maps in the page cache. It then fires a click on the
 * base root, so the grid is loaded before any preset selection is restored. Each tree click
 * refills the grid and caches the shown rows as "entryData", which search later filters without
 * querying again. The chosen factors live in the page cache as "factorInfos" (key to FactorInfo)
 * and "keylist" (selection order); row clicks, removals and grid reloads all read and rewrite
 * these two entries, and btnok hands them back to the parent view.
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
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.util.BaseDataMappingUtil;
import kd.fi.ai.util.GLUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Registered for many listener interfaces, but only tree clicks, entry row clicks, search enter,
 * selected-list removal and the button click do work; the hyperlink and tree-query callbacks have
 * empty bodies.
 */
public class AccountfactorlistF7Plugin extends AbstractListPlugin implements ClickListener, RowClickEventListener, TreeNodeClickListener,
        TreeNodeQueryListener, HyperLinkClickListener, ItemClickListener, ListRowClickListener, SearchEnterListener, F7SelectedListRemoveListener {
    /**
     * Tree ids of the two roots; the methods compare against the literals "1" and "2" directly, so
     * changing these constants alone changes no behaviour.
     */
    private static final String BASE_ROOT_ID = "1";
    private static final String AUXILIARY_ROOT_ID = "2";
    private static final String ENTRY_DATA = "entryData";
    /**
     * Set in initialize, which runs before afterCreateNewData, where it receives the two root
     * nodes and the first simulated click.
     */
    private TreeView treev;
    public static final String FormId_AsstFactorListF7 = "ai_accountfactorlistf7";

    @Override
    public void initialize() {
        super.initialize();
        TreeView fieldTree = (TreeView) this.getView().getControl("treeview");
        fieldTree.addTreeNodeClickListener(this);
        // queryTreeNodeChildren has an empty body, so children are never loaded on demand; both
        // trees are sent complete in afterCreateNewData.
        fieldTree.addTreeNodeQueryListener(this);
        this.treev = fieldTree;
    }

    @Override
    public void registerListener(EventObject e) {
        // Search, row clicks, selected-list removal and the OK button are wired here; the tree
        // listeners were already added in initialize.
        Search search = (Search) this.getControl("searchap");
        search.addEnterListener(this);
        EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
        entryentity.addRowClickListener(this);
        F7SelectedList f7SelectedList = (F7SelectedList) this.getControl("f7selectedlistap");
        f7SelectedList.addF7SelectedListRemoveListener(this);
        // The same handler serves single removal and remove-all; RemoveClick tells them apart only
        // by whether the event param is null.
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both builders must run before the first click, because initAuxiliaryTree stores
        // "auxiliaryInfo", which treeNodeClick needs to route a node id to the right loader.
        TreeNode baseTree = initBaseTree();
        TreeNode auxiliaryTree = initAuxiliaryTree();
        this.treev.addNode(baseTree);
        this.treev.addNode(auxiliaryTree);
        this.treev.focusNode(baseTree);
        String infoString = (String) this.getView().getFormShowParameter().getCustomParam("info");
        // Clicks the base root ("1") so the grid shows all base-data entities when the form opens;
        // "keylist" is not cached yet at this moment, so the preset selection is applied
        // explicitly below.
        this.treev.treeNodeClick("0", "1");
        if (infoString != null) {
            // "info" is a serialized map from factor key to FactorInfo for factors the caller
            // already chose; its keys seed "keylist" and the whole string seeds "factorInfos", so
            // later row clicks toggle against this preset.
            Map<Object, FactorInfo> factorInfoMap = (Map) GLUtil.fromSerializedString(infoString);
            List<Object> keyList = new ArrayList<>(factorInfoMap.keySet());
            this.getPageCache().put("keylist", GLUtil.toSerializedString(keyList));
            this.getPageCache().put("factorInfos", infoString);
            this.setSelectRows(keyList, 0);
            F7SelectedList f7SelectedList = (F7SelectedList) this.getControl("f7selectedlistap");
            // The side list is rebuilt from scratch, showing each preset factor by its srcPropKey
            // value and factor name, in the map's key order.
            f7SelectedList.removeAllItems();
            List<ValueTextItem> items = new ArrayList<>(keyList.size());
            for (Object key : keyList) {
                ValueTextItem item2 = new ValueTextItem(factorInfoMap.get(key).getSrcPropKey(), factorInfoMap.get(key).getFactorName());
                items.add(item2);
            }
            f7SelectedList.addItems(items);
        }
    }

    /**
     * Builds the auxiliary root (id "2") with one node per business cloud and the assistant-data
     * groups beneath it. Rows come in cloud-number order, but a set of seen cloud ids is used, so
     * a cloud node is created once even if its rows are not adjacent.
     */
    private TreeNode initAuxiliaryTree() {
        TreeNode secondRoot = new TreeNode();
        secondRoot.setParentid("");
        secondRoot.setId("2");
        secondRoot.setText(ResManager.loadKDString("辅助资料", "AccountfactorlistF7Plugin_0",
                "fi-ai-formplugin", new Object[0]));
        secondRoot.setIsOpened(false);
        // Maps every cloud and group node by id; it is the linking index for the second pass and,
        // once serialized, the "auxiliaryInfo" cache that treeNodeClick and initAuxiliaryEntry
        // read.
        Map<String, TreeNode> idTreenode = new HashMap(10);

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_assistantdatagroup", "id,name,fbizcloudid.id,fbizcloudid.name,fbizcloudid.number,parent.id", null, "fbizcloudid.number")) {
            TreeNode cloudNode = null;
            Set<String> cCloudIds = new HashSet(10);
            Iterator rowIterator = ds.iterator();

            while (rowIterator.hasNext()) {
                Row entity = (Row) rowIterator.next();
                // Cloud node ids get a "base_" prefix so they can share the map with raw group ids
                // without clashing; for cloud id 10 the key is "base_10".
                String cloudId = "base_" + entity.getString("fbizcloudid.id");
                if (cCloudIds.add(cloudId)) {
                    cloudNode = new TreeNode();
                    cloudNode.setParentid("2");
                    cloudNode.setId(cloudId);
                    cloudNode.setText(entity.getString("fbizcloudid.name"));
                    cloudNode.setType("cloud");
                    cloudNode.setIsOpened(false);
                    secondRoot.addChild(cloudNode);
                    idTreenode.put(cloudId, cloudNode);
                }

                String parentid = entity.getString("parent.id");
                TreeNode groupNode = new TreeNode();
                // A group with a parent points at the parent group's id; a top-level group points
                // at its cloud's prefixed id. Linking happens in a second pass because a parent
                // may come after its child in the query.
                if (parentid != null && !parentid.equals("")) {
                    groupNode.setParentid(entity.getString("parent.id"));
                    groupNode.setId(entity.getString("id"));
                    groupNode.setText(entity.getString("name"));
                    groupNode.setIsOpened(false);
                } else {
                    groupNode.setParentid(cloudId);
                    groupNode.setId(entity.getString("id"));
                    groupNode.setText(entity.getString("name"));
                    groupNode.setIsOpened(false);
                }

                groupNode.setType("group");
                idTreenode.put(entity.getString("id"), groupNode);
            }
        }

        Iterator entryIterator = idTreenode.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<String, TreeNode> ety = (Map.Entry) entryIterator.next();
            TreeNode node = ety.getValue();
            // Cloud nodes have parent "2", which is not a map key, so they are skipped here (they
            // were already attached to the root); a group whose parent id is not among the queried
            // rows is attached to no node. Child order follows HashMap iteration, not query order.
            TreeNode parentNode = (TreeNode) idTreenode.get(node.getParentid());
            if (parentNode != null) {
                parentNode.addChild(node);
            }
        }

        // Serialized after linking, so each cached node carries its whole subtree, which
        // getChildrenNodes walks later.
        this.getPageCache().put("auxiliaryInfo", GLUtil.toSerializedString(idTreenode));
        return secondRoot;
    }

    /**
     * Builds the base-data root (id "1", opened) with cloud nodes whose children are master apps,
     * and caches two JSON maps for getBaseInfo: "baseInfo" (cloud id to its master app ids) and
     * "idAndMatserId" (master app id to itself plus the ids of apps whose masterid names it).
     */
    private TreeNode initBaseTree() {
        TreeNode firstRoot = new TreeNode();
        firstRoot.setParentid("");
        firstRoot.setId("1");
        firstRoot.setText(ResManager.loadKDString("基础资料", "AccountfactorlistF7Plugin_1", "fi-ai-formplugin", new Object[0]));
        firstRoot.setIsOpened(true);
        Map<String, List<String>> basedataInfo = new HashMap();
        // Tracks the cloud being filled; rows arrive sorted by cloud number, so a change of cloud
        // id closes the previous cloud node. Unlike the auxiliary tree, base cloud ids carry no
        // prefix.
        String cCloudID = "";
        int childNum = 0;
        TreeNode cloudNode = null;
        Map<String, Set<String>> idAndMatserId = new HashMap(8);

        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bos_devportal_bizapp", "id,name,bizcloud.id,bizcloud.name,bizcloud.number,masterid", null, "bizcloud.number")) {
            Iterator rowIterator = ds.iterator();

            while (true) {
                Row entity;
                String cloudId;
                do {
                    // When rows run out, the last cloud is attached only if it received at least
                    // one master app, the same rule used on a cloud change; clouds holding only
                    // extension apps never appear.
                    if (!rowIterator.hasNext()) {
                        if (cloudNode != null && childNum > 0) {
                            firstRoot.addChild(cloudNode);
                        }

                        this.getPageCache().put("baseInfo", SerializationUtils.toJsonString(basedataInfo));
                        this.getPageCache().put("idAndMatserId", SerializationUtils.toJsonString(idAndMatserId));
                        return firstRoot;
                    }

                    entity = (Row) rowIterator.next();
                    cloudId = entity.getString("bizcloud.id");
                } while (cloudId == null);

                if (!cCloudID.equalsIgnoreCase(cloudId)) {
                    if (cloudNode != null && childNum > 0) {
                        firstRoot.addChild(cloudNode);
                        childNum = 0;
                    }

                    cCloudID = cloudId;
                    cloudNode = new TreeNode();
                    cloudNode.setParentid("1");
                    cloudNode.setId(cCloudID);
                    cloudNode.setType("cloud");
                    cloudNode.setText(entity.getString("bizcloud.name"));
                    cloudNode.setIsOpened(false);
                }

                // only master apps become tree nodes; extension apps are mapped to their master
                if (StringUtils.isEmpty(entity.getString("masterid"))) {
                    TreeNode appNode = new TreeNode();
                    appNode.setParentid(cCloudID);
                    appNode.setId(entity.getString("id"));
                    appNode.setText(entity.getString("name"));
                    appNode.setIsOpened(false);
                    appNode.setType("app");
                    if (cloudNode != null) {
                        cloudNode.addChild(appNode);
                    }

                    ++childNum;
                    // Both branches append the app id to the cloud's list; master apps A and B in
                    // cloud C give {"C": ["A", "B"]}.
                    if (basedataInfo.get(cCloudID) == null) {
                        basedataInfo.computeIfAbsent(cCloudID, (p) -> {
                            return new ArrayList();
                        }).add(entity.getString("id"));
                    } else {
                        ((List) basedataInfo.get(cCloudID)).add(entity.getString("id"));
                    }

                    ((Set) idAndMatserId.computeIfAbsent(entity.getString("id"), (p) -> {
                        return new HashSet();
                    })).add(entity.getString("id"));
                } else {
                    ((Set) idAndMatserId.computeIfAbsent(entity.getString("masterid"), (p) -> {
                        return new HashSet();
                    })).add(entity.getString("id"));
                }
            }
        }
    }

    /**
     * Routes a click by node id: "2" or any id found in the cached auxiliary map loads
     * assistant-data groups, and every other id (base root, base cloud, app) loads base-data
     * entities. The auxiliary cache is written in afterCreateNewData before the first click, so
     * the null branch covers only clicks arriving before that.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        IClientViewProxy clientViewProxy =(IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // Pushes an empty "selected" property to the search control before the grid is refilled.
        clientViewProxy.setFieldProperty("searchap", "selected", new Object[0]);
        String nodeId = (String) evt.getNodeId();
        String auxiliaryInfo = (String) this.getPageCache().get("auxiliaryInfo");
        if (auxiliaryInfo == null) {
            initBastEntry(nodeId);
        } else {
            Map<String, TreeNode> basedataInfo =(Map)GLUtil.fromSerializedString(auxiliaryInfo);
            TreeNode treenode = (TreeNode) basedataInfo.get(nodeId);
            if (nodeId.equals("2") || treenode != null) {
                initAuxiliaryEntry(nodeId);
            } else {
                initBastEntry(nodeId);
            }
        }
    }
    /**
     * Refills the grid with base-data entity objects for the clicked node; the optional
     * "EntitySet" custom param, a JSON set of entity ids, narrows the result further.
     */
    private void initBastEntry(String nodeId) {
        String entitySetStr = (String) this.getView().getFormShowParameter().getCustomParam("EntitySet");
        Set<String> entitySet = null;
        if (StringUtils.isNotEmpty(entitySetStr)) {
            entitySet = (Set) SerializationUtils.fromJsonString(entitySetStr, Set.class);
        }

        IPageCache pageCache = this.getPageCache();
        String baseInfo = (String) pageCache.get("baseInfo");
        String idAndMatserIdstr = (String) pageCache.get("idAndMatserId");
        List<FactorInfo> baseFactorList = getBaseInfo(nodeId, baseInfo, entitySet, idAndMatserIdstr);
        IDataModel model = this.getModel();
        // Rows are cleared before the empty check, so a node without entities leaves an empty grid
        // and an empty "entryData", which search treats as nothing to filter.
        model.deleteEntryData("entryentity");
        if (baseFactorList.size() == 0) {
            pageCache.put("entryData", "");
        } else {
            String baseFactorString = GLUtil.toSerializedString(baseFactorList);
            // Caches the unfiltered rows of this node so search can filter locally and restore
            // them when the search is cleared.
            pageCache.put("entryData", baseFactorString);
            model.batchCreateNewEntryRow("entryentity", baseFactorList.size());
            int rowIndex = 0;

            for (FactorInfo factorInfo : baseFactorList) {
                this.setValue(model, rowIndex, factorInfo);
                ++rowIndex;
            }

            // Selection is reapplied by key, so factors chosen under other nodes stay chosen, and
            // only those present in the new grid are highlighted.
            String keyListStr = (String) this.getPageCache().get("keylist");
            if (keyListStr != null) {
                List<Object> keyList = (List) GLUtil.fromSerializedString(keyListStr);
                this.setSelectRows(keyList, 0);
            }

        }
    }

    /**
     * Resolves the clicked node into app ids and queries entity objects of those apps. Node "1"
     * takes every cloud's master apps, a cloud id takes that cloud's list, and any other id is
     * taken as an app id. Each app is then expanded through idAndMatserId, and an id that is not a
     * master key adds nothing; clicking master app A with extension E queries apps {A, E}.
     */
    private static List<FactorInfo> getBaseInfo(String nodeId, String baseInfo, Set<String> entitySet, String idAndMatserIdstr) {
        Map<String, List<String>> basedataInfo = (Map) SerializationUtils.fromJsonString(baseInfo, Map.class);
        Map<String, Set<String>> idAndMatserId = (Map) SerializationUtils.fromJsonString(idAndMatserIdstr, Map.class);
        List<String> nodeIds = new ArrayList();
        if (nodeId.equals("1")) {
            basedataInfo.forEach((k, v) -> {
                nodeIds.addAll(v);
            });
        } else if (basedataInfo.get(nodeId) != null) {
            nodeIds.addAll(basedataInfo.get(nodeId));
        } else {
            nodeIds.add(nodeId);
        }

        Set<String> appIds = new HashSet();
        Iterator nodeIterator = nodeIds.iterator();

        while (nodeIterator.hasNext()) {
            String node = (String) nodeIterator.next();
            if (idAndMatserId.containsKey(node)) {
                appIds.addAll(idAndMatserId.get(node));
            }
        }

        // Combined filters: entities of the resolved apps, not the app numbered "ds", only
        // BaseFormModel entities, none of the six listed ids, the two filters from
        // BaseDataMappingUtil, plus the EntitySet ids when given.
        QFilter appF = new QFilter("bizappid", "in", appIds);
        QFilter appF2 = new QFilter("bizappid.number", "!=", "ds");
        QFilter baseF = new QFilter("modeltype", "=", "BaseFormModel");
        List<String> notSelectList = new ArrayList(3);
        notSelectList.add("ai_accountmaptype");
        notSelectList.add("bos_adminorg_structure");
        notSelectList.add("fah_valmap_typenew");
        notSelectList.add("ai_asstdimmaptype");
        notSelectList.add("ai_basedatamapping");
        notSelectList.add("ai_vchentrytype");
        QFilter notSelectFilter = new QFilter("id", "not in", notSelectList);
        QFilter[] baseDataFilters = BaseDataMappingUtil.getFilters();
        QFilter[] filters = null;
        if (entitySet != null) {
            QFilter entityF = new QFilter("id", "in", entitySet);
            filters = new QFilter[]{appF, appF2, baseF, notSelectFilter, baseDataFilters[0], baseDataFilters[1], entityF};
        } else {
            filters = new QFilter[]{appF, appF2, baseF, notSelectFilter, baseDataFilters[0], baseDataFilters[1]};
        }

        List<FactorInfo> factorInfos = new ArrayList();

        // Results are ordered by number, and columns are read by position in the select list: id,
        // name, number, app name, cloud name.
        try (DataSet ds = ORM.create().queryDataSet("AccountfactorlistF7Plugin.getBaseInfo", "bos_entityobject", "id,name,number,bizappid.name,bizappid.bizcloud.name", filters, "number")) {
            Iterator rowIterator = ds.iterator();

            while (rowIterator.hasNext()) {
                Row row = (Row) rowIterator.next();
                FactorInfo numberInfo = new FactorInfo();
                // Type 0 marks base data; the entity id becomes the selection key, the app name
                // fills the group column and the cloud name the cloud column through setValue.
                numberInfo.setBDType(0);
                numberInfo.setSrcPropKey(row.getString(0));
                numberInfo.setSrcEntityName(row.getString(1));
                numberInfo.setSrcEntityNumber(row.getString(2));
                numberInfo.setSubSystem(row.getString(3));
                numberInfo.setTopClass(row.getString(4));
                factorInfos.add(numberInfo);
            }

            return factorInfos;
        }
    }

    /**
     * Refills the grid with assistant-data groups for the clicked auxiliary node. When the caller
     * passed an EntitySet without "bos_assistantdatagroup", the grid is just cleared and nothing
     * is cached.
     */
    private void initAuxiliaryEntry(String nodeId) {
        IDataModel model = this.getModel();
        String entitySetStr = (String) this.getView().getFormShowParameter().getCustomParam("EntitySet");
        if (StringUtils.isNotEmpty(entitySetStr)) {
            Set<String> entitySet = (Set) SerializationUtils.fromJsonString(entitySetStr, Set.class);
            if (!entitySet.contains("bos_assistantdatagroup")) {
                model.deleteEntryData("entryentity");
                return;
            }
        }

        IPageCache pageCache = this.getPageCache();
        String auxiliaryInfoStr = (String) pageCache.get("auxiliaryInfo");
        Map<String, TreeNode> auxiliaryNodes =(Map) GLUtil.fromSerializedString(auxiliaryInfoStr);
        List<String> nodeIds = new ArrayList();
        // The auxiliary root collects every node of type "group" from the cached map; cloud nodes
        // are left out.
        if (nodeId.equals("2")) {
            Iterator entryIterator = auxiliaryNodes.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, TreeNode> ety = (Map.Entry) entryIterator.next();
                TreeNode node2 = (TreeNode) auxiliaryNodes.get(ety.getKey());
                if (node2.getType().equals("group")) {
                    nodeIds.add(ety.getKey());
                }
            }
        } else {
            // A clicked group contributes itself and its descendants; a clicked cloud contributes
            // only its descendants. All descendants are groups, so every collected id is a numeric
            // group id, which getAuxiliaryInfo parses as a long.
            TreeNode node = (TreeNode) auxiliaryNodes.get(nodeId);
            if (node.getType().equals("group")) {
                nodeIds.add(nodeId);
            }

            // getChildrenNodes returns null for a leaf, and then only the group itself is queried.
            List<TreeNode> nodelist = this.getChildrenNodes(node);
            if (nodelist != null) {
                Iterator childIterator = nodelist.iterator();

                while (childIterator.hasNext()) {
                    TreeNode chaildNode = (TreeNode) childIterator.next();
                    nodeIds.add(chaildNode.getId());
                }
            }
        }

        List<FactorInfo> auxiliaryInfo = getAuxiliaryInfo(nodeIds);
        model.deleteEntryData("entryentity");
        if (auxiliaryInfo.size() == 0) {
            pageCache.put("entryData", "");
        } else {
            String auxiliaryString = GLUtil.toSerializedString(auxiliaryInfo);
            pageCache.put("entryData", auxiliaryString);
            model.batchCreateNewEntryRow("entryentity", auxiliaryInfo.size());
            int rowIndex = 0;

            for (FactorInfo factorInfo : auxiliaryInfo) {
                this.setValue(model, rowIndex, factorInfo);
                ++rowIndex;
            }

            String keyListStr = (String) this.getPageCache().get("keylist");
            if (keyListStr != null) {
                List<Object> keyList =(List) GLUtil.fromSerializedString(keyListStr);
                this.setSelectRows(keyList, 0);
            }

        }
    }

    /**
     * Writes one grid row; fseq is 1-based, and "key" holds srcPropKey, the value that
     * getSelectRows, entryRowClick and the selected list all use to identify a factor.
     */
    private void setValue(IDataModel model, int rowIndex, FactorInfo factorInfo) {
        model.setValue("fseq", (rowIndex + 1), rowIndex);
        model.setValue("name", factorInfo.getSrcEntityName(), rowIndex);
        model.setValue("number", factorInfo.getSrcEntityNumber(), rowIndex);
        model.setValue("cloud", factorInfo.getTopClass(), rowIndex);
        model.setValue("group", factorInfo.getSubSystem(), rowIndex);
        model.setValue("type", factorInfo.getBDType(), rowIndex);
        model.setValue("key", factorInfo.getSrcPropKey(), rowIndex);
    }

    /**
     * Loads the given groups as factors of type 1. The group id serves as the key and is also
     * shown in the number column, and the group name fills both the name and the group columns.
     * The query has no ordering.
     */
    private static List<FactorInfo> getAuxiliaryInfo(List<String> groupIds) {
        List<FactorInfo> factorInfos = new ArrayList();
        // Ids are converted to Longs into a set, so duplicate ids collapse and a non-numeric id
        // throws.
        QFilter groupF = new QFilter("id", "in", groupIds.parallelStream().map((x) -> {
            return Long.parseLong(x);
        }).collect(Collectors.toSet()));
        DynamicObjectCollection auxiliaryInfs = QueryServiceHelper.query("bos_assistantdatagroup", "id,number,name,fbizcloudid.name", new QFilter[]{groupF});
        Iterator dynIterator = auxiliaryInfs.iterator();

        while (dynIterator.hasNext()) {
            DynamicObject dyn = (DynamicObject) dynIterator.next();
            FactorInfo numberInfo = new FactorInfo();
            numberInfo.setBDType(1);
            numberInfo.setSrcEntityName(dyn.getString("name"));
            numberInfo.setSrcEntityNumber(dyn.getString("id"));
            numberInfo.setTopClass(dyn.getString("fbizcloudid.name"));
            numberInfo.setSubSystem(dyn.getString("name"));
            numberInfo.setSrcPropKey(dyn.getString("id"));
            factorInfos.add(numberInfo);
        }

        return factorInfos;
    }

    /**
     * Toggles the clicked row in the selection. A key absent from "factorInfos" is appended after
     * the existing ones, and a key already present is removed. Either way the side list is rebuilt
     * in "keylist" order, both cache entries are rewritten, and grid highlighting is reapplied.
     * With keylist [a], clicking the row keyed b gives [a, b] and the list shows a then b;
     * clicking b again restores [a].
     */
    public void entryRowClick(RowClickEvent evt) {
        IDataModel model = this.getModel();
        Map<Object, FactorInfo> factorInfoMap = null;
        List<Object> keyList = null;
        int row = evt.getRow();
        String factorInfos = (String) this.getPageCache().get("factorInfos");
        String keyListStr = (String) this.getPageCache().get("keylist");
        // "factorInfos" and "keylist" are always written together, so a cached map implies a
        // cached key list; with nothing cached both start empty.
        if (factorInfos != null) {
            factorInfoMap =(Map) GLUtil.fromSerializedString(factorInfos);
            keyList =(List) GLUtil.fromSerializedString(keyListStr);
        } else {
            factorInfoMap = new HashMap();
            keyList = new ArrayList();
        }

        F7SelectedList f7SelectedList = (F7SelectedList) this.getControl("f7selectedlistap");
        Object key = model.getValue("key", row);
        FactorInfo info = (FactorInfo) factorInfoMap.get(key);
        List<ValueTextItem> items = new ArrayList();
        FactorInfo info2 = null;
        // Row -1 means no row was hit: it never adds, and the else branch returns before touching
        // the caches.
        if (info == null && row != -1) {
            info = new FactorInfo();
            info.setSrcPropKey(String.valueOf(key));
            info.setSrcEntityName((String) model.getValue("name", row));
            info.setSrcEntityNumber((String) model.getValue("number", row));
            info.setFactorName((String) model.getValue("name", row));
            // The type cell is read back as a string and parsed, giving 0 for base data and 1 for
            // assistant data.
            info.setBDType(Integer.parseInt((String) model.getValue("type", row)));
            ValueTextItem item = new ValueTextItem(info.getSrcPropKey(), info.getFactorName());
            Iterator keyIterator = keyList.iterator();

            while (keyIterator.hasNext()) {
                Object mapKey = keyIterator.next();
                info2 = (FactorInfo) factorInfoMap.get(mapKey);
                ValueTextItem item2 = new ValueTextItem(info2.getSrcPropKey(), info2.getFactorName());
                items.add(item2);
            }

            items.add(item);
            factorInfoMap.put(key, info);
            keyList.add(key);
        } else {
            if (row == -1) {
                return;
            }

            factorInfoMap.remove(key);
            keyList.remove(key);
            Iterator keyIterator = keyList.iterator();

            while (keyIterator.hasNext()) {
                Object mapKey = keyIterator.next();
                info2 = (FactorInfo) factorInfoMap.get(mapKey);
                ValueTextItem item2 = new ValueTextItem(info2.getSrcPropKey(), info2.getFactorName());
                items.add(item2);
            }
        }

        f7SelectedList.removeAllItems();
        this.getPageCache().put("factorInfos", GLUtil.toSerializedString(factorInfoMap));
        this.getPageCache().put("keylist", GLUtil.toSerializedString(keyList));
        f7SelectedList.addItems(items);
        // The clicked row is passed as the current row so focus stays on it.
        this.setSelectRows(keyList, row);
    }

    private void setSelectRows(List<Object> keyList, int curRow) {
        int[] selectRows = null;
        selectRows = this.getSelectRows(keyList);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.selectRows(selectRows, curRow);
    }

    /**
     * Returns the indices of grid rows whose key is in keyList; keys [b] over rows keyed a, b, c
     * give {1}. Keys not present in the current grid are ignored.
     */
    private int[] getSelectRows(List<Object> keyList) {
        Set<Object> keySet = new HashSet(keyList);
        IDataModel model = this.getModel();
        DynamicObjectCollection entries = model.getEntryEntity("entryentity");
        List<Integer> selectRowList = new ArrayList();

        for (int i = 0; i < entries.size(); ++i) {
            DynamicObject dyn = (DynamicObject) entries.get(i);
            Object key = dyn.get("key");
            if (keySet.contains(key)) {
                selectRowList.add(i);
            }
        }

        if (selectRowList.size() == 0) {
            return new int[0];
        } else {
            return selectRowList.stream().mapToInt(Integer::valueOf).toArray();
        }
    }

    /**
     * Adds the direct children first, then each child's descendants recursively; returns null, not
     * an empty list, when the node has no children list.
     */
    private List<TreeNode> getChildrenNodes(TreeNode node) {
        List<TreeNode> childrenNodes = node.getChildren();
        List<TreeNode> returnChildrenNodes = new ArrayList();
        if (childrenNodes == null) {
            return null;
        } else {
            returnChildrenNodes.addAll(childrenNodes);
            Iterator childIterator = childrenNodes.iterator();

            while (childIterator.hasNext()) {
                TreeNode childNode = (TreeNode) childIterator.next();
                List<TreeNode> childrenNode = this.getChildrenNodes(childNode);
                if (childrenNode != null) {
                    returnChildrenNodes.addAll(childrenNode);
                }
            }

            return returnChildrenNodes;
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent evt) {
    }

    public void queryTreeNodeChildren(TreeNodeEvent evt) {
    }

    /**
     * Keeps the caches in step with the selected-list control. A non-null param is the removed
     * item's value, srcPropKey, which is also the cache key, and drops that one factor; a null
     * param clears both. Nothing happens when no selection was ever cached.
     */
    public void RemoveClick(F7SelectedListRemoveEvent evt) {
        String factorInfostr = (String) this.getPageCache().get("factorInfos");
        String keyListStr = (String) this.getPageCache().get("keylist");
        if (factorInfostr == null) {
            return;
        }
        Map<Object, FactorInfo> factorInfoMap =(Map) GLUtil.fromSerializedString(factorInfostr);
        List<Object> keyList =(List) GLUtil.fromSerializedString(keyListStr);
        Object param = (String) evt.getParam();
        if (param == null) {
            factorInfoMap.clear();
            keyList.clear();
        } else {
            keyList.remove(param);
            factorInfoMap.remove(param);
        }

        // Grid highlighting is reapplied from the remaining keys before both entries are stored
        // again.
        this.setSelectRows(keyList, 0);
        this.getPageCache().put("factorInfos", GLUtil.toSerializedString(factorInfoMap));
        this.getPageCache().put("keylist", GLUtil.toSerializedString(keyList));
    }

    /**
     * btnok is the only registered button; its handler returns the selection to the parent view
     * and then closes.
     */
    public void click(EventObject evt) {
        String key = ((Button) evt.getSource()).getKey();
        if (key.equals("btnok")) {
            this.getView().returnDataToParent(this.getCurrentSelector());
            this.getView().close();
        }

    }

    /**
     * Turns each chosen FactorInfo into a map of entity number, entity name and type as a string
     * ("0" or "1"), in map iteration order rather than selection order. Returns an empty list when
     * nothing was chosen.
     */
    private List<Map<String, String>> getCurrentSelector() {
        List<Map<String, String>> retList = new ArrayList();
        String factorInfos = (String) this.getPageCache().get("factorInfos");
        if (factorInfos != null) {
            Map<Object, FactorInfo> factorInfoMap = (Map) GLUtil.fromSerializedString(factorInfos);
            FactorInfo info = null;
            Iterator entryIterator = factorInfoMap.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<Object, FactorInfo> ety = (Map.Entry) entryIterator.next();
                Map<String, String> ret = new HashMap();
                info = (FactorInfo) factorInfoMap.get(ety.getKey());
                ret.put("fsrcentitynumber", info.getSrcEntityNumber());
                ret.put("fsrcentityname", info.getSrcEntityName());
                ret.put("fbdtype", info.getBDType() + "");
                retList.add(ret);
            }
        }

        return retList;
    }

    /**
     * Filters the rows cached in "entryData" for the current node without querying again. A null
     * or empty cache does nothing, and no search fields restores the full cached list.
     */
    public void search(SearchEnterEvent evt) {
        List<Map<String, Object>> searchFields = evt.getSearchFields();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        String entryDate = (String) pageCache.get("entryData");
        if (entryDate != null) {
            if (entryDate.length() != 0) {
                List<FactorInfo> factInfs = (List) GLUtil.fromSerializedString(entryDate);
                List<FactorInfo> factInfsSelect = new ArrayList(factInfs.size());
                if (factInfs != null) {
                    if (factInfs.size() != 0) {
                        int rowIndex = 0;
                        // The grid is cleared before matching, so when nothing matches, the early
                        // return below leaves it empty.
                        model.deleteEntryData("entryentity");
                        Iterator infoIterator;
                        FactorInfo info;
                        if (searchFields == null) {
                            model.batchCreateNewEntryRow("entryentity", factInfs.size());
                            infoIterator = factInfs.iterator();

                            while (infoIterator.hasNext()) {
                                info = (FactorInfo) infoIterator.next();
                                this.setValue(model, rowIndex++, info);
                            }
                        } else {
                            infoIterator = factInfs.iterator();

                            while (infoIterator.hasNext()) {
                                info = (FactorInfo) infoIterator.next();
                                String name = info.getSrcEntityName();
                                String number = info.getSrcEntityNumber();
                                // Only the first entry of each search field's value list is used,
                                // as a case-sensitive substring. Field "name" tests the entity
                                // name; any other field name tests the entity number. A hit sets
                                // flag and ends that field list, a miss sets it false, and each
                                // search field rewrites flag, so the last one decides. Value "acc"
                                // on fields [name, number] keeps a row whose name or number
                                // contains "acc".
                                boolean flag = true;
                                Iterator searchFieldIterator = searchFields.iterator();

                                while (searchFieldIterator.hasNext()) {
                                    Map<String, Object> map = (Map) searchFieldIterator.next();
                                    List<String> lfields = (List) map.get("fieldName");
                                    String value = (String) ((List) map.get("value")).get(0);
                                    Iterator fieldIterator = lfields.iterator();

                                    while (fieldIterator.hasNext()) {
                                        String field = (String) fieldIterator.next();
                                        if ("name".equals(field)) {
                                            if (StringUtils.isNotEmpty(name) && name.indexOf(value) != -1) {
                                                flag = true;
                                                break;
                                            }
                                        } else if (StringUtils.isNotEmpty(number) && number.indexOf(value) != -1) {
                                            flag = true;
                                            break;
                                        }

                                        flag = false;
                                    }
                                }

                                if (flag) {
                                    factInfsSelect.add(info);
                                }
                            }

                            if (factInfsSelect.size() == 0) {
                                return;
                            }

                            model.batchCreateNewEntryRow("entryentity", factInfsSelect.size());
                            infoIterator = factInfsSelect.iterator();

                            while (infoIterator.hasNext()) {
                                FactorInfo infoSelect = (FactorInfo) infoIterator.next();
                                this.setValue(model, rowIndex++, infoSelect);
                            }
                        }

                        // Selected keys are highlighted again among the rows now visible.
                        String keyListStr = (String) pageCache.get("keylist");
                        if (keyListStr != null && keyListStr.length() != 0) {
                            List<Object> keyList =(List) GLUtil.fromSerializedString(keyListStr);
                            this.setSelectRows(keyList, 0);
                        }
                    }
                }
            }
        }
    }


}
