/*
 * Supports a formula-editing form: it loads an existing expression from the form's show
 * parameters, builds a field tree from the structure entity and a function tree from whitelisted
 * function groups, and turns clicks, button presses and searches into text inserted into the
 * "expression" field. Both trees are also flattened into lists and cached in the page cache under
 * a tree key plus "_rootId" and "_list", and the field tree's JSON under "treenodes".
 * buildFieldTree and buildFunctionTree must run before the search methods, because searches only
 * read those cached lists. transExpr and initExpr fill "description" by translating the expression
 * against the same structure entity.
 */
package kd.fi.vla.formplugin.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.FuncSettingHelper;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.util.BuildTree;
import kd.fi.v2.fah.constant.vla.FahVlaCalFormulaConstant;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.formplugin.utils.FahFormulaEditHelper;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;
import kd.fi.vla.fah.FahVlaStrucUtils;
import kd.fi.vla.formplugin.FahVlaCalFormulaPlugin;

/**
 * 计算公式（vla）设计相关的工具类
 */
public class FahVlaCalFormulaUtil {

    public static String getExpressionJson(IFormView view) {
        return (String) view.getFormShowParameter().getCustomParam("realexpression");
    }

    /**
     * Returns null for a blank JSON string; otherwise deserializes the expression, so callers must
     * handle a null result.
     */
    public static VchTplExpression getExpression(String exprJson) {
        if (StringUtils.isBlank(exprJson)) {
            return null;
        }
        return SerializationUtils.fromJsonString(exprJson, VchTplExpression.class);
    }

    /**
     * Same result as getExpression(getExpressionJson(view)): reads the "realexpression" custom
     * parameter and gives null when it is blank.
     */
    public static VchTplExpression getExpression(IFormView view) {
        String realExpression = (String) view.getFormShowParameter().getCustomParam(
            "realexpression");
        if (StringUtils.isBlank(realExpression)) {
            return null;
        }
        // 这里要获取表达式参数；
        return SerializationUtils.fromJsonString(realExpression, VchTplExpression.class);
    }

    /**
     * Storing the tree under "treenodes" means a later getFieldTreeNodeJson call reuses it instead
     * of rebuilding the tree from the entity.
     */
    public static void putFieldTreeNode(IPageCache pageCache, TreeNode currSturcFieldTree) {
        pageCache.put("treenodes", SerializationUtils.toJsonString(currSturcFieldTree));
    }

    /**
     * 获取TreeNode树，当前TreeView的数据源，当前构造的VchSturctField的树形结构
     */
    public static String getFieldTreeNodeJson(AbstractFormPlugin plugin) {
        // Builds the field tree only on a cache miss, so within one page session the entity is
        // turned into a tree at most once.
        IFormView view = plugin.getView();
        IPageCache pageCache = plugin.getPageCache();
        String json = pageCache.get("treenodes");
        if (null == json) {
            TreeNode currSturcFieldTree = getCurrSturcFieldTree(view);
            json = SerializationUtils.toJsonString(currSturcFieldTree);
            // 临时加入一个树，在一个页面编辑周期中只需要设置一次
            pageCache.put("treenodes", json);
        }
        // 目的是拿到一个TreeNode树，得到其Json文本，存放到PageCache中
        return json;
    }

    /**
     * Keys are scoped by tree key, so the field tree ("field_treenode") and function tree
     * ("function_treenode") each keep their own root id and node list.
     */
    public static void putRootNodeId(IPageCache pageCache, String treeKey, String rootNodeId) {
        pageCache.put(treeKey + "_rootId", rootNodeId);
    }

    public static String getRootNodeId(IPageCache pageCache, String treeKey) {
        return pageCache.get(treeKey + "_rootId");
    }

    /**
     * 深度优先遍历树，把所有节点放入到treeNodeList
     */
    private static void getAllNodeFromTree(TreeNode rootNode, List<TreeNode> treeNodeList) {
        // Pre-order traversal: a parent is always added before its children, which lets doSearch
        // treat list order as tree order.
        if (null == rootNode) {
            return;
        }
        treeNodeList.add(rootNode);
        if (rootNode.getChildren() == null) {
            return;
        }
        for (TreeNode item : rootNode.getChildren()) {
            getAllNodeFromTree(item, treeNodeList);
        }
    }

    /**
     * Gives an immutable empty list when nothing is cached, for example if the matching build
     * method has not run yet.
     */
    public static List<TreeNode> getTreeNodeList(IPageCache pageCache, String treeKey) {
        String strFuncList = pageCache.get(treeKey + "_list");
        if (StringUtils.isBlank(strFuncList)) {
            return Collections.emptyList();
        }
        return FahSerializeHelper.fromJsonArrayString(strFuncList, TreeNode.class);
    }

    public static void putTreeNodeList(IPageCache pageCache, String treeKey, List<TreeNode> treeNodeList) {
        pageCache.put(treeKey + "_list", FahSerializeHelper.toJsonString(treeNodeList));
    }

    /**
     * Returns null when the "strucid" parameter is missing or blank; otherwise the id is converted
     * to a long and an entity type is generated for that structure.
     */
    public static MainEntityType getCurrEntityType(IFormView view) {
        Object customParam = view.getFormShowParameter().getCustomParam("strucid");
        if (customParam == null || StringUtils.isBlank(customParam)) {
            return null;
        }
        // 得到VchStruc的定义，得到所有它内置可指定的所有字段
        return FahVlaStrucUtils.generateMainEntityTypeForStruc(
            ObjectConverterFactory.getLong(customParam),
            FahVlaCalFormulaConstant.mateKey);
    }

    /**
     * Starts from the stored "exprjson" when present so its other properties are kept, or from a
     * new Condition-type expression. The current "expression" and "description" field values are
     * then written over it.
     */
    public static VchTplExpression getExpressionFromPage(IDataModel model) {
        String oldJson = (String) model.getValue("exprjson");
        VchTplExpression expression;
        if (StringUtils.isBlank(oldJson)) {
            expression = new VchTplExpression();
            expression.setExprType(ExpressionType.Condition);
        } else {
            expression = SerializationUtils.fromJsonString(oldJson, VchTplExpression.class);
        }
        expression.setExpression((String) model.getValue("expression"));
        // 翻译语言，一并存入
        String tranExpr = (String) model.getValue("description");
        expression.setExprTran(tranExpr);
        // The description is tagged with the current language only, so a LocaleString built here
        // carries a single language's text.
        expression.setDescription(new LocaleString(Lang.get().toString(), tranExpr));
        return expression;
    }

    /**
     * Removes every group whose id is not in the whitelist from the object returned by
     * FunctionTypes.get(), so only whitelisted groups reach the trees and the function dialog.
     */
    public static FunctionTypes getFunctionTypes() {
        FunctionTypes functionTypes = FunctionTypes.get();
        // 只保留白名单中的函数分组
        functionTypes.getFunctionGroups().removeIf(
            functionGroup -> !FahVlaCalFormulaConstant.FUNCTION_WHITEGROUP_LIST
                .contains(functionGroup.getId()));
        return functionTypes;
    }

    public static List<TreeNode> buildFunctionTree(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        view.getModel();
        IPageCache pageCache = plugin.getPageCache();

        // The returned list holds at most the root node. It stays empty, and the tree control is
        // left untouched, when no function groups remain after filtering.
        List<TreeNode> treeNodes = new ArrayList<>(10);
        FunctionTypes functionTypes = getFunctionTypes();

        List<FunctionGroup> functionGroups = functionTypes.getFunctionGroups();
        if (!(null == functionGroups || functionGroups.isEmpty())) {
            // 按照功能分组排序
            functionTypes.getFunctionGroups().sort(Comparator.comparingInt(FunctionGroup::getSeq));
            
            // 树形根节点
            TreeNode rootNode = new TreeNode();
            rootNode.setId("root");
            rootNode.setText(ResManager.loadKDString("函数","FahVlaCalFormulaUtil_0", "fi-ai-formplugin", new Object[0]));
            rootNode.setChildren(new ArrayList<>(10));
            rootNode.setIsOpened(true);
            treeNodes.add(rootNode);

            // Groups are keyed by their raw id, but the node ids carry a "grup." prefix and
            // function node ids a "func." prefix. clickFunctionTreeNode and searchFuncList rely on
            // the "func." prefix to tell functions from groups.
            Map<String, TreeNode> funcGroups = new LinkedHashMap<>(16);
            for (FunctionGroup functionGroup : functionGroups) {
                if (null == functionGroup || !functionGroup.isVisible()) {
                    continue;
                }
                TreeNode groupNode = new TreeNode();
                groupNode.setId("grup." + functionGroup.getId());// 加前辍
                groupNode.setText(functionGroup.getName().toString());
                groupNode.setIsOpened(true);
                groupNode.setChildren(new ArrayList<>(10));
                groupNode.setParentid("root");
                funcGroups.put(functionGroup.getId(), groupNode);
            }

            // 按照序号排序
            functionTypes.getFunctionTypes().sort(Comparator.comparingInt(FunctionType::getSeq));
            // A function is dropped if its group id is blank or names a group that was hidden or
            // filtered out, because there is no node to attach it to.
            for (FunctionType funcType : functionTypes.getFunctionTypes()) {
                if (StringUtils.isBlank(funcType.getGroupId()) || !funcGroups.containsKey(funcType.getGroupId())) {
                    continue;
                }
                TreeNode node = new TreeNode();
                node.setId("func." + funcType.getId());// 加前辍
                node.setText(funcType.getName().toString());
                funcGroups.get(funcType.getGroupId()).addChild(node);
            }

            // Only groups that received at least one function are attached. The cached list holds
            // function leaves only, not the root or group nodes, so searching the function tree
            // can only focus a function.
            List<TreeNode> funcList = new ArrayList<>(16);
            for (Map.Entry<String, TreeNode> groupNode : funcGroups.entrySet()) {
                if(groupNode.getValue().getChildren().isEmpty()){continue;}
                rootNode.addChild(groupNode.getValue());
                // 全部函数也放一个
                funcList.addAll(groupNode.getValue().getChildren());
            }

            TreeView tree = view.getControl("tvfunctions");
            tree.addNode(rootNode);
            tree.setRootVisible(true);
            putRootNodeId(pageCache, "function_treenode", "root");
            putTreeNodeList(pageCache, "function_treenode", funcList);
        }

        return treeNodes;
    }

    /**
     * Opens the function-setting dialog with the whitelisted functions as XML and the cached field
     * tree JSON. Its result comes back through the close callback with the key "btnFunc".
     */
    private static void showFuncSetting(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();

        FunctionTypes functionTypes = getFunctionTypes();

        String jsonNode = getFieldTreeNodeJson(plugin);
        FuncSettingHelper.show(FunctionTypes.serializeToXML(functionTypes),
            "fah_vla_filter" + FahVlaCalFormulaConstant.mateKey, jsonNode, null, view,
            new CloseCallBack(plugin, "btnFunc"));
    }

    public static TreeNode getCurrSturcFieldTree(IFormView view) {
        MainEntityType currEntityType = getCurrEntityType(view);
        // 拿到TreeNode树形结构
        TreeNode treeNode = BuildTree.simpleTextBuildTree(currEntityType);
        // 用billhead下的子节点作为根节点的子节点
        List<TreeNode> newChildrenNode = new ArrayList<>();
        // Replaces the root's children with the children of the "billhead" node. If there is no
        // such node, the root ends up with an empty child list; if several match, the last one
        // wins.
        for (TreeNode child : treeNode.getChildren()) {
            if (child.getId().equalsIgnoreCase("billhead")) {
                newChildrenNode = child.getChildren();
            }
        }

        // 去掉该id末尾结束不是.number、.name的所有字段
        for (TreeNode node : newChildrenNode) {
            // For each non-leaf field, keeps only sub-nodes whose id ends in ".number" or ".name".
            // For example, a sub-node id ending ".number" stays, while one ending ".id" is
            // removed.
            if (!node.isLeaf() && node.getChildren() != null) {
                node.getChildren().removeIf(childTreeNode ->
                        !(childTreeNode.getId().endsWith(".number") || childTreeNode.getId()
                                .endsWith(".name")));
            }
        }

        treeNode.setChildren(newChildrenNode);

        return treeNode;
    }

    /**
     * 加载当前结构字段的树形
     */
    public static void buildFieldTree(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IPageCache pageCache = plugin.getPageCache();

        TreeNode treeNode = getCurrSturcFieldTree(view);
        putFieldTreeNode(pageCache, treeNode);

        // The flat list includes the root itself, followed by every descendant in pre-order, and
        // is what searchFieldTree and searchFieldList later scan.
        List<TreeNode> allNode = new ArrayList<>(16);
        getAllNodeFromTree(treeNode, allNode);

        putRootNodeId(pageCache, "field_treenode", treeNode.getId());
        putTreeNodeList(pageCache, "field_treenode", allNode);

        TreeView tree = view.getControl("tvfields");

        tree.addNode(treeNode);
    }

    /** 初始化公式编辑界面中要显示的表达式 */
    public static void initExpr(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();

        String expressionJson = getExpressionJson(view);
        // 得到一个VchTplExpression表达式；
        VchTplExpression exprObj = getExpression(expressionJson);

        // Nothing is written to the model when no expression was passed in, so the fields keep
        // their default values.
        if (exprObj != null) {
            String description = exprObj.getDescription().getLocaleValue();// 得到翻译文本
            String expression = exprObj.getExpression();// 得到原始表达式

            // Only when the stored expression has no description text for the current locale is it
            // translated against the structure entity.
            if (StringUtils.isBlank(description)) {
                // 如果没有翻译值
                MainEntityType currEntityType = getCurrEntityType(view);
                description = BuildTree.tranExpression(expression, currEntityType);
            }

            model.setValue("description", description);
            model.setValue("expression", expression);
            model.setValue("exprjson", expressionJson);
        }
    }

    public static void clickExprButton(AbstractFormPlugin plugin, String key) {
        // 得到按钮表示的文本
        String btnExpr = FahVlaCalFormulaConstant.getVlaCalFormulaBtnVal(key);
        // Keys that map to no text are ignored, so unknown buttons do nothing.
        if (StringUtils.isBlank(btnExpr)) {
            return;
        }
        IFormView view = plugin.getView();
        // Arithmetic operator buttons insert their text padded with spaces; all other buttons
        // insert it as is.
        if (FahVlaCalFormulaConstant.isArithmeticOpBtn(key)) {
            // 算术运算符，需要在前后各加一个空格的。
            FahFormulaEditHelper.insertExpressionWithSpace(view, key, "expression", btnExpr);
        } else {
            FahFormulaEditHelper.insertExpression(view, key, "expression", btnExpr);
        }

    }

    /**
     * 点击了表达式编辑界面中的字段树
     */
    public static void clickFieldTreeNode(FahVlaCalFormulaPlugin plugin, TreeNodeEvent evt) {
        // 得到点中的的节点
        String nodeId = ObjectConverterFactory.getString(evt.getNodeId());
        // A click on a node with no parent id, such as the root, inserts nothing.
        if (null == nodeId || null == evt.getParentNodeId() || StringUtils.isEmpty(evt.getParentNodeId()) ) {
            return;
        }
        IFormView view = plugin.getView();
        // #号把节点分成多段
        String[] split = nodeId.replace("{", "").replace("}", "").split("#");
        if (split.length == 0) {
            return;
        }
        // 取出最末一段的字段Id值插入表达式
        FahFormulaEditHelper.insertExpression(view, "tvfields", "expression",
            split[split.length - 1]);
    }

    public static void clickFunctionTreeNode(FahVlaCalFormulaPlugin plugin, TreeNodeEvent evt) {
        IFormView view = plugin.getView();
        String nodeId = ObjectConverterFactory.getString(evt.getNodeId());
        if (nodeId == null) {
            return;
        }
        // 点击子节点，也就是函数的某一个具体的用法
        if (nodeId.startsWith("func.")) {
            String func = nodeId.substring("func.".length());
            FahFormulaEditHelper.insertExpression(view, "tvfunctions", "expression", func);
        }
    }

    public static void transExpr(AbstractFormPlugin plugin) {

        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // 取得当前表达式文本
        String expression = (String)model.getValue("expression");
        // A blank expression clears the description rather than keeping an outdated translation.
        if (StringUtils.isBlank(expression)) {// 没有可翻译的值
            model.setValue("description", null); // 没有就清空吧
            return;
        }
        String tranExpr ;
        try {
            // The return value is not used. The call only makes sure the field tree JSON is in the
            // page cache before translation.
            getFieldTreeNodeJson(plugin);
            // 翻译结果与公式编辑界面是同一个实体上下文
            MainEntityType mainEntityType = getCurrEntityType(view);
            tranExpr = BuildTree.tranExpression(expression, mainEntityType);
        } catch (FormulaException exp) {
            tranExpr = exp.getMessage();
        } catch (Throwable exp) {
            tranExpr = ResManager.loadKDString("表达式语法解析出错，自动翻译失败。",
                    "FahCalculateExpressionEdit_0", "fi-ai-formplugin", new Object[0]);
        }
        model.setValue("description", tranExpr);

    }

    public static void searchFieldTree(FahVlaCalFormulaPlugin plugin, String searchTxt) {
        IFormView view = plugin.getView();
        IPageCache pageCache = plugin.getPageCache();
        List<TreeNode> treeNodeList = getTreeNodeList(pageCache, "field_treenode");
        String rootNodeId = getRootNodeId(pageCache, "field_treenode");

        doSearch(view, "tvfields", rootNodeId, treeNodeList, searchTxt);
    }

    public static void searchFuncTree(FahVlaCalFormulaPlugin plugin, String searchTxt) {
        IFormView view = plugin.getView();
        IPageCache pageCache = plugin.getPageCache();

        List<TreeNode> treeNodeList = getTreeNodeList(pageCache, "function_treenode");
        String rootNodeId = getRootNodeId(pageCache, "function_treenode");

        doSearch(view, "tvfunctions", rootNodeId, treeNodeList, searchTxt);
    }

    /**
     * Search starts just after the focused node and wraps around to the start. The first match is
     * focused and the search ends.
     */
    private static void doSearch(IFormView view, String searchCtrlKey, String rootId, List<TreeNode> nodes, String searchText) {

        TreeView treeView = view.getControl(searchCtrlKey);
        // 得到当前已选中节点，以这里当查找基准点
        String currNode = treeView.getTreeState().getFocusNodeId();
        // Example: with nodes [A,B,C,D] and B focused, the loop stops at B with beginIndex 2. It
        // checks C and D, then A and B. If the focus is the root or absent, the search starts at
        // 0. If the focused node is not in the list, beginIndex equals the size, so only the
        // second loop runs, over the whole list.
        int beginIndex = 0;
        if (currNode != null && !StringUtils.isEquals(rootId, currNode)) {
            for (TreeNode node : nodes) {
                beginIndex++;
                // The loop also stops at the first node whose parent is the focused node. In a
                // pre-order list the focused node itself usually comes first, so the id test
                // normally ends the loop.
                if (StringUtils.isEquals(node.getParentid(), currNode)
                        || StringUtils.isEquals(node.getId(), currNode)) {
                    break;
                }
            }
        }
        for (int i = beginIndex; i < nodes.size(); i++) {
            TreeNode node = nodes.get(i);
            if (isSearchNode(node, searchText)) {
                treeView.focusNodeWithoutChildren(node);
                return;
            }
        }
        // This wrap-around range includes the focused node. It is focused again only if no other
        // node matches.
        for (int i = 0; i < beginIndex; i++) {
            TreeNode node = nodes.get(i);
            if (isSearchNode(node, searchText)) {
                treeView.focusNodeWithoutChildren(node);
                return;
            }
        }
    }

    /**
     * A node matches if either its id or its display text contains the search text.
     */
    private static boolean isSearchNode(TreeNode node, String searchText) {
        if (contains(node.getId(), searchText)) {
            return true;
        }
        return contains(node.getText(), searchText);
    }

    /** 判断字符是否包含在字符串当中，忽略大小写 */
    private static boolean contains(String str, String find) {
        // Null on either side gives false. An empty search string matches any non-null string,
        // because every string contains "".
        if (null != str && null != find) {
            String str_lower = str.toLowerCase();
            String find_lower = find.toLowerCase();
            return str_lower.contains(find_lower);
        }
        return false;
    }

    public static List<String> searchFieldList(FahVlaCalFormulaPlugin plugin, String searchTxt) {
        List<TreeNode> nodeList = getTreeNodeList(plugin.getPageCache(), "field_treenode");
        return searchNodeList(nodeList, searchTxt, null);
    }

    public static List<String> searchFuncList(FahVlaCalFormulaPlugin plugin, String searchTxt) {
        List<TreeNode> nodeList = getTreeNodeList(plugin.getPageCache(), "function_treenode");
        return searchNodeList(nodeList, searchTxt, "func.");
    }

    private static List<String> searchNodeList(List<TreeNode> nodeList, String searchTxt, String idPrefix) {
        // A blank search returns nothing rather than every node.
        if (StringUtils.isBlank(searchTxt)) {
            return Collections.emptyList();
        }
        if (nodeList.isEmpty()) {
            return Collections.emptyList();
        }
        // The LinkedHashSet removes duplicates while keeping list order. An id and a text that are
        // equal strings appear once.
        Set<String> searchSet = new LinkedHashSet<>(nodeList.size());
        for (TreeNode node : nodeList) {
            String nodeId = node.getId();
            String nodeText = node.getText();
            // An id match returns the id, with the prefix removed when it is present. Only when
            // the id does not match is the text tried, and then the display text is returned. The
            // result can therefore mix ids and display texts. For example, a function node
            // "func.X" matching on its id yields "X".
            if (contains(nodeId, searchTxt)) {
                String resultId = (idPrefix != null && nodeId.startsWith(idPrefix)) ? nodeId.substring(idPrefix.length())
                        : nodeId;
                searchSet.add(resultId);
            } else if (contains(nodeText, searchTxt)) {
                searchSet.add(nodeText);
            }
        }
        return new ArrayList<>(searchSet);
    }
}
