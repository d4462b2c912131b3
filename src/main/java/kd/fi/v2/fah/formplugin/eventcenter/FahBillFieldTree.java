/*
 * Shows a tree of a bill entity's fields and lets the user pick exactly one field, then returns
 * its path expression and readable display name to the parent form. The show parameter "param" is
 * kept as JSON in the page cache under "DVFPropWinInputParam", and every handler re-reads it from
 * there, so that entry is the state the requests share. On creation the cached setting fills the
 * fields and the root plus auxiliary entity nodes are added. Children then load lazily through
 * queryTreeNodeChildren, while a search rebuilds the whole tree at once. A node click fills
 * fexpression and ftranexpr, beforeClick blocks non-field picks, and the OK button returns both
 * values and closes the form.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.util.EntityTreeUtil;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dvf.enums.DVFFilterModeEnum;
import kd.fi.v2.fah.dvf.params.DVFEntityFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFFieldFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.dyn.plugin.IFahDynSetting;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.TreeBuildUtils;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

/**
 * 配置单据可选字段树，只能选字段
 *
 */
public class FahBillFieldTree extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, TreeNodeQueryListener, IFahDynSetting {

    /**
     * Key of the left tree control, read by every handler that touches the tree.
     */
    private static final String LEFT_TREE = "treeviewap";

    /**
     * Order matters: the parameter must be cached first, because showSetting and addRootNode read
     * it back from the page cache and do nothing useful without it.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // JSON form of DVFPropWinInputParam handed in by the caller.
        String param = (String) this.getView().getFormShowParameter().getCustomParam("param");
        this.cacheDVFPropWinInputParam(param);
        this.initView(this.getView(), "operatepanel");
        this.showSetting();
        addRootNode();
    }

    /**
     * Parses a fresh object on each call and returns null when nothing is cached, so changes made
     * to the result are lost unless written back with cacheDVFPropWinInputParam.
     */
    private DVFPropWinInputParam getDVFPropWinInputParam() {
        DVFPropWinInputParam dvfPropWinInputParam = null;
        if (!StringUtils.isEmpty(this.getPageCache().get("DVFPropWinInputParam"))) {
            dvfPropWinInputParam = JSON.parseObject(this.getView().getPageCache().get("DVFPropWinInputParam"), DVFPropWinInputParam.class);
        }
        return dvfPropWinInputParam;
    }

    private void cacheDVFPropWinInputParam(String dvfPropWinInputParamJson) {
        this.getPageCache().put("DVFPropWinInputParam", dvfPropWinInputParamJson);
    }

    /**
     * Adds only the disabled, opened root for the main entity, with an empty child list; its
     * fields arrive later through queryTreeNodeChildren. Nothing is added when the parameter or
     * its entity type is empty.
     */
    private void addRootNode() {
        DVFPropWinInputParam dvfPropWinInputParam = getDVFPropWinInputParam();
        //获取全页面树控件（左边）
        TreeView tv = this.getView().getControl(LEFT_TREE);
        if (dvfPropWinInputParam != null) {
            DVFEntityFilterInfo mainEntityInfo = dvfPropWinInputParam.getMainEntityInfo();
            String entityType = mainEntityInfo.getEntityType();
            if (!StringUtils.isEmpty(entityType)) {
                MainEntityType srcMainET = FahQueryEntitySrcType.getMainEntityType(entityType);
                //根节点
                TreeNode rootNode = new TreeNode();
                rootNode.setId(srcMainET.getName());
                rootNode.setText(srcMainET.getDisplayName().getLocaleValue());
                rootNode.setChildren(new ArrayList<>());
                rootNode.setDisabled(true);
                rootNode.setColor("#000000");
                rootNode.setIsOpened(true);
                //树中添加根节点
                tv.addNode(rootNode);
                // beforeClick compares a node's parent id with this stored root id to reject
                // direct children of the root.
                this.getPageCache().put("rootNode", srcMainET.getName());

                //辅助核算对象节点
                TreeBuildUtils.addExtEntityNode(dvfPropWinInputParam, tv);
            }
        }
    }

    /**
     * Account id joined with page id; used here only to remove this page's entry from the shared
     * "fi" cache when the form closes.
     */
    private String getCacheKey() {
        return CacheKeyUtil.getAcctId() + ":" + this.getView().getPageId();
    }

    /**
     * Search mode builds the main entity's matching nodes eagerly instead of lazily. The search
     * text is pushed into the default filter and into every auxiliary entity filter, so all
     * branches are filtered alike.
     */
    private void getSearchNodes(DVFPropWinInputParam dvfPropWinInputParam, TreeView treeView, String searchName, String refFldParam) {
        if (dvfPropWinInputParam != null) {
            //添加搜索文本
            dvfPropWinInputParam.getDefaultFieldFilter().setSearchText(searchName);
            for (PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo> extEntity : dvfPropWinInputParam.getExtEntities()) {
                extEntity.getValue().setSearchText(searchName);
            }

            TreeNode mainNode = EntityTreeUtil.getEntityFieldNodes(dvfPropWinInputParam);
            treeView.addNode(mainNode);
            mainNode.setIsOpened(true);

            //辅助核算对象节点
            TreeBuildUtils.addExtEntityNodeWithRefFld(dvfPropWinInputParam, treeView, refFldParam);
            // Written back so later requests, such as a node click, see the filters that carry the
            // search text.
            cacheDVFPropWinInputParam(JSON.toJSONString(dvfPropWinInputParam));
        }
    }


    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DistributeSessionlessCache treeNodesCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fi");
        treeNodesCache.remove(this.getCacheKey());
    }

    /**
     * Four cases: new non-empty text that differs from the last one rebuilds the tree; the same
     * text again does nothing; empty text after a non-empty one clears the search and restores the
     * lazy root; empty after empty does nothing. For example "amt" after "" rebuilds, then ""
     * restores.
     */
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        TreeView treeView = this.getView().getControl(LEFT_TREE);
        String hisSearchText = getPageCache().get("searchText");
        DVFPropWinInputParam dvfPropWinInputParam = getDVFPropWinInputParam();

        //判断dto对象是否为空
        if (dvfPropWinInputParam == null) {
            return;
        }

        //判断操作
        if (StringUtils.isNotEmpty(searchText)) {
            // 查询动作
            if (!StringUtils.isEquals(hisSearchText, searchText)) {
                treeView.deleteAllNodes();
                String referenceFieldInfo = (String) this.getView().getFormShowParameter().getCustomParam("dyn_param");
                getSearchNodes(dvfPropWinInputParam, treeView, searchText, referenceFieldInfo);
            }
        } else if (StringUtils.isNotEmpty(hisSearchText)) {
            // 取消查询动作
            treeView.deleteAllNodes();
            dvfPropWinInputParam.getDefaultFieldFilter().setSearchText(null);
            for (PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo> extEntity : dvfPropWinInputParam.getExtEntities()) {
                extEntity.getValue().setSearchText(null);
            }
            cacheDVFPropWinInputParam(JSON.toJSONString(dvfPropWinInputParam));
            addRootNode();
        }
        // Stored in every case, so the next call and registerListener can tell whether a search is
        // active.
        getPageCache().put("searchText", searchText);
    }

    /**
     * Runs on each request, so the listeners below are decided anew every time.
     */
    public void registerListener(EventObject e) {
        //给左侧字符搜索控件添加搜索监听
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);

        TreeView treeView = this.getView().getControl(LEFT_TREE);
        treeView.addTreeNodeClickListener(this);
        //只有在没有查询动作时初始化左侧树节点
        if (StringUtils.isEmpty(this.getPageCache().get("searchText"))) {
            treeView.addTreeNodeQueryListener(this);
        }

        // Makes the OK button raise beforeClick and click.
        addClickListeners(new String[]{"btnok"});
    }

    /**
     * The node id is taken from the tree's focus state; the pair it yields is the raw path and its
     * translated name.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView treeView = this.getView().getControl(LEFT_TREE);
        String nodeId = treeView.getTreeState().getFocusNodeId();
        DVFPropWinInputParam dvfPropWinInputParam = getDVFPropWinInputParam();
        PairTuple<String, String> pair = getTransLongName(nodeId, dvfPropWinInputParam);
        this.getModel().setValue("fexpression", pair.getKey());
        this.getModel().setValue("ftranexpr", pair.getValue());
    }

    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        TreeView treeView = this.getView().getControl(LEFT_TREE);
        Map<String, Object> node = treeView.getTreeState().getFocusNode();
        String rootNodeId = getPageCache().get("rootNode");
        //判断是否是主实体
        if (!StringUtils.isEmpty(this.getModel().getValue("fexpression")) && (node == null || !StringUtils.isEmpty(node.get("parentid")) && !StringUtils.isEquals((String) node.get("parentid"), rootNodeId))) {
            return;
        }

        evt.setCancel(true);
        this.getView().showTipNotification(ResManager.loadKDString("请选择一个具体字段。", "FahBillFieldTree_1", "fi-ai-formplugin", new Object[0]));
    }

    /**
     * The parent receives a two-element array: the expression first, the display name second.
     */
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            String exp = (String) this.getModel().getValue("fexpression");
            String displayName = (String) this.getModel().getValue("ftranexpr");
            String[] returnData = new String[]{exp, displayName};
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Chooses how to load children from the shape of the node id and adds whatever list results to
     * the tree.
     */
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        TreeView treeView = this.getView().getControl(LEFT_TREE);
        DVFPropWinInputParam dvfPropWinInputParam = getDVFPropWinInputParam();
        if (dvfPropWinInputParam != null) {
            DVFEntityFilterInfo mainEntityInfo = dvfPropWinInputParam.getMainEntityInfo();
            MainEntityType srcMainET = FahQueryEntitySrcType.getMainEntityType(mainEntityInfo.getEntityType());
            List<TreeNode> nodes = null;
            DVFFieldFilterInfo dvfFieldFilterInfo = dvfPropWinInputParam.getDefaultFieldFilter();
            // 满足当前数据类型的字段
            Class<?> requiredDataType = dvfFieldFilterInfo.getRequiredDataType();
            Set<Class<?>> requiredComponentTypes = dvfFieldFilterInfo.getRequiredComponentTypes();
            List<String> basePropTypes = dvfFieldFilterInfo.getRequiredPropTypes();
            int maxLevel = mainEntityInfo.getMaxLevel();
            // 需要查找的分录
            List<String> entryNumbers = mainEntityInfo.getEntryNumbers();
            // 是否排除基础资料的核算属性字段
            boolean excludedBasePropWithOrg = dvfFieldFilterInfo.isExcludedBasePropWithOrg();
            // 过滤模式
            DVFFilterModeEnum dvfFilterModeEnum = dvfFieldFilterInfo.getFilterMode();
            // 是否排除基础资料字段
            boolean banBaseProp = dvfFieldFilterInfo.isBanBaseProp();
            String nodeId = (String) evt.getNodeId();
            // A node with no parent is the root: the main entity's top-level nodes are built and
            // opened.
            if (StringUtils.isEmpty(evt.getParentNodeId())) {
                nodes = TreeBuildUtils.getTreeNodesByParent(nodeId, srcMainET, "", 0, maxLevel, requiredComponentTypes, requiredDataType, basePropTypes, true, entryNumbers, excludedBasePropWithOrg, dvfFilterModeEnum, banBaseProp);
                TreeBuildUtils.openNodes(nodes);
            } else if (nodeId.contains(".")) {
                IDataEntityProperty prop = FahEntityMetaHelper.findFieldByFullPath(srcMainET, nodeId);
                if (prop instanceof BasedataProp) {
                    srcMainET = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                    nodes = TreeBuildUtils.getTreeNodesByParent(nodeId, srcMainET, nodeId, nodeId.split("\\.").length, maxLevel, requiredComponentTypes, requiredDataType, basePropTypes, false, entryNumbers, excludedBasePropWithOrg, dvfFilterModeEnum, banBaseProp);
                }
            } else if ("headField".equals(nodeId)) {
                nodes = TreeBuildUtils.getExtPropertyNode(srcMainET, mainEntityInfo.getExtProperties(), nodeId, true);
                List<TreeNode> temNodes = TreeBuildUtils.getTreeNodesByParent(nodeId, srcMainET, "", 0, maxLevel, requiredComponentTypes, requiredDataType, basePropTypes, false, entryNumbers, excludedBasePropWithOrg, dvfFilterModeEnum, banBaseProp);
                nodes.addAll(temNodes);
                nodes.addAll(getRefFldNodesForCurrentEntry("headField"));
            } else {
                // An entry id gets the same three groups built from the entry's own entity type.
                if (srcMainET.findProperty(nodeId) instanceof EntryProp) {
                    EntityType entryEntityType = srcMainET.getAllEntities().get(nodeId);
                    nodes = TreeBuildUtils.getExtPropertyNode(entryEntityType, mainEntityInfo.getExtProperties(), nodeId, false);
                    List<TreeNode> temNodes = TreeBuildUtils.getTreeNodesByParent(nodeId, entryEntityType, "", 0, maxLevel, requiredComponentTypes, requiredDataType, basePropTypes, false, entryNumbers, excludedBasePropWithOrg, dvfFilterModeEnum, banBaseProp);
                    nodes.addAll(temNodes);
                    nodes.addAll(getRefFldNodesForCurrentEntry(nodeId));
                } else {
                    // Any other plain id is treated as a header basedata field and expanded at
                    // level 1 with itself as prefix.
                    IDataEntityProperty prop = srcMainET.findProperty(nodeId);
                    if (prop instanceof BasedataProp) {
                        MainEntityType type = EntityMetadataCache.getDataEntityType(((BasedataProp) prop).getBaseEntityId());
                        nodes = TreeBuildUtils.getTreeNodesByParent(nodeId, type, nodeId, 1, maxLevel, requiredComponentTypes, requiredDataType, basePropTypes, false, entryNumbers, excludedBasePropWithOrg, dvfFilterModeEnum, banBaseProp);
                    }
                }
            }

            treeView.addNodes(nodes);
        }
    }

    /**
     * Reads the "dyn_param" JSON map and uses its "RefField_srcBillType" value as the source bill
     * type; the entry number serves as both entry and node parent. A blank parameter yields an
     * empty list, so callers can always call addAll.
     */
    private List<TreeNode> getRefFldNodesForCurrentEntry(String entryNumber) {
        String refFldParam = (String) this.getView().getFormShowParameter().getCustomParam("dyn_param");
        if (StringUtils.isNotBlank(refFldParam)) {
            Map<String, String> param = (Map) SerializationUtils.fromJsonString(refFldParam, Map.class);
            String srcBillType = (String) param.get("RefField_srcBillType");
            return TreeBuildUtils.getRefFldNodesForEntry(srcBillType, entryNumber, entryNumber);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the node id with its dotted display name. An empty id or a missing parameter gives
     * an empty name.
     */
    private PairTuple<String, String> getTransLongName(String nodeId, DVFPropWinInputParam dvfPropWinInputParam) {
        if (StringUtils.isEmpty(nodeId) || dvfPropWinInputParam == null) {
            return new PairTuple(nodeId, "");
        }
        String[] longNumber = nodeId.split("\\.");
        List<PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo>> extEntities = dvfPropWinInputParam.getExtEntities();
        String longName = "";
        // An id that converts to a Long is taken as a reference-field config id rather than a
        // field path.
        Long refFldCfgId = ObjectConverterFactory.getLong(nodeId);
        if (refFldCfgId != null) { // 引用字段配置
            // Only the first matching record is used, and its name is built as "number.name".
            DynamicObject[] load = BusinessDataServiceHelper.load("fah_dvf_ref_expr", "id,name,number", new QFilter("exprdvfcfgid", "=", refFldCfgId).toArray());
            if (load != null && load.length > 0) {
                DynamicObject dyo = load[0];
                longName = dyo.getString("number") + "." + dyo.getString("name");
            }
        } else if (extEntities == null || extEntities.isEmpty()) { // 单据主体
            DVFEntityFilterInfo mainInfo = dvfPropWinInputParam.getMainEntityInfo();
            longName = getLoneName(nodeId, mainInfo.getEntityType(), longNumber[0]);
        } else { // 单据主体和辅助核算对象类型
            // An id whose first segment equals an auxiliary entity type and has at least two
            // segments is resolved in that entity. For example "X.f.g" resolves "f.g" in X with
            // "f" as the first field, while a bare "X" falls back to the main entity.
            Optional<PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo>> first = extEntities.stream().
                    filter(e -> StringUtils.isEquals(longNumber[0], e.getKey().getEntityType())).findFirst();
            if (first.isPresent() && longNumber.length >= 2) {
                PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo> extInfo = first.get();
                String entityNumber = extInfo.getKey().getEntityType();
                // 去掉实体编码前缀
                String extNodeId = nodeId.substring(entityNumber.length() + 1);
                longName = getLoneName(extNodeId, entityNumber, longNumber[1]);
            } else {
                DVFEntityFilterInfo mainInfo = dvfPropWinInputParam.getMainEntityInfo();
                longName = getLoneName(nodeId, mainInfo.getEntityType(), longNumber[0]);
            }
        }

        return new PairTuple(nodeId, longName);
    }

    /**
     * The first segment's property is looked up to decide whether the path starts inside an entry;
     * if so the entry's display name is prepended. FahEntityMetaHelper.findField then hands over
     * properties along the path, and each one's display name, or its name when that is null, is
     * appended with a dot. The final dot is trimmed, giving something like "Entry.Material.Name".
     */
    private static String getLoneName(String nodeId, String entityNumber, String firstNumber) {
        StringBuilder longName = new StringBuilder();
        MainEntityType srcMainET = FahQueryEntitySrcType.getMainEntityType(entityNumber);
        IDataEntityProperty prop = srcMainET.findProperty(firstNumber);
        if (prop != null && prop.getParent() instanceof EntryType) {
            longName.append(prop.getParent().getDisplayName().getLocaleValue()).append(".");
        }
        FahEntityMetaHelper.findField(srcMainET, nodeId, v -> {
            LocaleString displayName = v.getDisplayName();
            longName.append(displayName != null ? displayName.getLocaleValue() : v.getName()).append(".");
        });
        if (longName.length() > 0 && longName.charAt(longName.length() - 1) == '.') {
            longName.deleteCharAt(longName.length() - 1);
        }
        return longName.toString();
    }

    /**
     * Performs no validation and always returns null.
     */
    @Override
    public String checkSetting() {
        return null;
    }

    /**
     * Fills the two fields from "dyn_param_bill_field_tree_field" so a field chosen earlier shows
     * again when the form reopens; a null id leaves the expression null and the name empty.
     */
    public void showSetting() {
        String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("dyn_param_bill_field_tree_field");
        DVFPropWinInputParam dvfPropWinInputParam = getDVFPropWinInputParam();
        PairTuple<String, String> pair = getTransLongName(nodeId, dvfPropWinInputParam);
        this.getModel().setValue("fexpression", pair.getKey());
        this.getModel().setValue("ftranexpr", pair.getValue());
    }
}
