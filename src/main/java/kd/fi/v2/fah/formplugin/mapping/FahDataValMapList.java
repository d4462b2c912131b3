/*
 * Backs a tree-and-list form of mapping groups and value mappings. It guards the tree's new, edit
 * and delete buttons by node level and system flag, limits org pickers and org filters to the orgs
 * the user may create in, and imports Excel files through a modal progress form whose result is
 * reported on close. It also opens the import log and downloads an export or template for one
 * selected row. The page cache key "orgid" is written by filterContainerInit and setFilter and
 * read by beforeDoOperation before a new mapping may be created.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.util.ContextUtil;
import kd.fi.ai.util.DapUtil;
import kd.fi.v2.fah.constant.enums.MappingGroupEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahImportLogDao;
import kd.fi.v2.fah.util.FahFlexExportUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * Implements UploadListener so that uploads from the toolbar reach upload(), and
 * BeforeFilterF7SelectListener for beforeF7Select.
 */
public class FahDataValMapList extends AbstractTreeListPlugin
    implements UploadListener, BeforeFilterF7SelectListener {

  /**
   * Resource project passed to every ResManager.loadKDString call in this class.
   */
  private static final String FI_AI_FORMPLUGIN = "fi-ai-formplugin";

  /**
   * 下载模板
   */
  private static final String DOWNLOAD_TEMPLATE = "downloadtemplate";

  // 导出按钮
  private static final String EXPORT = "export";

  /**
   * 查看导入日志
   */
  private static final String BTN_VIEW_IMPORTLOG = "btnviewimportlog";

  /**
   * 顶层树节点
   */
  protected static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
  /**
   * Keys of the tree toolbar buttons; registerListener adds click listeners for them and
   * beforeClick checks them.
   */
  protected static final String BTN_NEW = "btnnew";
  protected static final String BTN_EDIT = "btnedit";
  protected static final String BTN_DEL = "btndel";

  @Override
  public void refreshNode(RefreshNodeEvent e) {
    super.refreshNode(e);
    // The sort order is added to the tree model's own query parameter map after super.refreshNode
    // has run.
    TreeListModel treeModel = (TreeListModel) this.getTreeModel();
    Map<String, Object> queryParas = treeModel.getQueryParas();
    //查询一级分组增加默认排序按照分组编号排序
    queryParas.put("order", "number asc");
  }

  @Override
  public void initialize() {
    super.initialize();
    // The tree view may be absent, so the node text format is set only when it exists; a node
    // named Sales with code S01 is shown as "Sales (S01)".
    if (null != this.getTreeListView()) {
      this.getTreeModel().setTextFormat("{name} ({code})");
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Without the upload listener on "toolbarap", uploaded files would never reach upload().
    Toolbar toolbarAp = this.getControl("toolbarap");
    toolbarAp.addUploadListener(this);
    this.addClickListeners(new String[] {BTN_NEW, BTN_EDIT, BTN_DEL});
  }

  @Override
  public void beforeClick(BeforeClickEvent evt) {
    super.beforeClick(evt);
    // Nodes with parentid equal to ROOT_ID are first-level groups, and their children are
    // second-level groups. New is allowed only when the focused node is a first-level group, so a
    // second-level group is created under it. Delete is refused for the root, first-level groups,
    // system groups and groups already used by a mapping. Edit is refused for the root,
    // first-level and system groups.
    String keyName = ((Control) evt.getSource()).getKey();
    TreeView treeview = this.getView().getControl("treeview");
    //当前选中的树节点 （是几级点判断）
    Map<String, Object> treeNode = treeview.getTreeState().getFocusNode();
    // The root check comes first. The node whose parentid is ROOT_ID passes both new checks: its
    // id differs from ROOT_ID, and its parentid equals it.
    if (BTN_NEW.equals(keyName)
        && ROOT_ID.equals(treeNode.get("id"))) {
      this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u624b\u5de5\u65b0\u589e\u4e00\u7ea7\u5206\u7ec4\uff0c\u8bf7\u5728\u4e00\u7ea7\u5206\u7ec4\u4e0b\u65b0\u589e\u4e8c\u7ea7\u5206\u7ec4\u3002",
          "FahDataValMapList_0", FI_AI_FORMPLUGIN));
      evt.setCancel(true);
      return;
    } else if (BTN_NEW.equals(keyName)
        && !ROOT_ID.equals(treeNode.get("parentid"))) {
      this.getView().showTipNotification(ResManager.loadKDString("\u4e0d\u80fd\u65b0\u589e\u4e09\u7ea7\u5206\u7ec4\u3002", "FahDataValMapList_9",
          FI_AI_FORMPLUGIN));
      evt.setCancel(true);
      return;

    } else if (BTN_DEL.equals(keyName)) {
      if (ROOT_ID.equals(treeNode.get("parentid"))) {
        this.getView().showTipNotification(ResManager.loadKDString("\u4e00\u7ea7\u5206\u7ec4\u4e3a\u7cfb\u7edf\u9884\u7f6e\u7684\u6620\u5c04\u7528\u9014\u5206\u7c7b\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
            "FahDataValMapList_10", FI_AI_FORMPLUGIN));
        evt.setCancel(true);
        return;
      } else if (ROOT_ID.equals(treeNode.get("id"))) {
        this.getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u80fd\u5220\u9664\u3002", "FahDataValMapList_15",
            FI_AI_FORMPLUGIN));
        evt.setCancel(true);
        return;
      } else if (checkIsSystemMapGroup(Long.parseLong(treeNode.get("id").toString()))) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("\u7cfb\u7edf\u9884\u7f6e\u5206\u7ec4\u4e0d\u80fd\u5220\u9664\u3002",
                "FahDataValMapList_17", FI_AI_FORMPLUGIN));
        evt.setCancel(true);
        return;
      } else if (QueryServiceHelper.exists("fah_valmap_typenew",
          new QFilter[] {
              new QFilter("group", "=",
                  Long.valueOf(Long.parseLong(treeNode.get("id").toString())))})) {
        this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u5206\u7ec4\u4e0b\u5df2\u7ef4\u62a4\u4e1a\u8d22\u6570\u636e\u6620\u5c04\uff0c\u4e0d\u80fd\u5220\u9664\u3002",
            "FahDataValMapList_14", FI_AI_FORMPLUGIN));
        evt.setCancel(true);
        return;
      }
    } else if (BTN_EDIT.equals(keyName)) {
      if (ROOT_ID.equals(treeNode.get("parentid"))) {
        this.getView().showTipNotification(ResManager.loadKDString("\u4e00\u7ea7\u5206\u7ec4\u4e3a\u7cfb\u7edf\u9884\u7f6e\u7684\u6620\u5c04\u7528\u9014\u5206\u7c7b\uff0c\u4e0d\u80fd\u4fee\u6539\u3002",
            "FahDataValMapList_11", FI_AI_FORMPLUGIN));
        evt.setCancel(true);
        return;
      } else if (ROOT_ID.equals(treeNode.get("id"))) {
        this.getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u80fd\u4fee\u6539\u3002", "FahDataValMapList_20",
            FI_AI_FORMPLUGIN));
        evt.setCancel(true);
        return;
      } else if (checkIsSystemMapGroup(Long.parseLong(treeNode.get("id").toString()))) {
        this.getView().showTipNotification(ResManager.loadKDString("\u7cfb\u7edf\u9884\u7f6e\u5206\u7ec4\u4e0d\u80fd\u4fee\u6539\u3002",
            "FahDataValMapList_18", FI_AI_FORMPLUGIN));
        evt.setCancel(true);
        return;
      }
    }
  }

  /**
   * Returns true only when a fah_valmap_type_group row has this id and issystem true; an unknown
   * id yields false.
   */
  protected static boolean checkIsSystemMapGroup(long groupId) {
    return QueryServiceHelper.exists("fah_valmap_type_group",
        new QFilter("id", "=", Long.valueOf(groupId)).and("issystem", "=", Boolean.valueOf(true)).toArray());
  }

  @Override
  public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
    String field = evt.getFieldName();
    if ("org".equals(field)) {
      // Gets the orgs where the user holds the NEW permission item on fah_valmap_typenew. With
      // all-org permission no filter is added and every org stays selectable.
      HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
          "2FMS=8GUFGGN", "fah_valmap_typenew",
          PermissonType.NEW.getPermId());
      if (!permOrgRs.hasAllOrgPerm()) {
        List<Long> idList = permOrgRs.getHasPermOrgs();
        evt.getQfilters().add(new QFilter("id", "in", idList));
      }
    }
  }

  @Override
  public void filterColumnSetFilter(SetFilterEvent args) {
    super.filterColumnSetFilter(args);
    // Applies the same permission rule as beforeF7Select, this time to the "org.number" common
    // filter, as a custom filter on org id.
    if (null != args.getFieldName() && "org.number".equals(args.getFieldName())) {
      HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
          "2FMS=8GUFGGN", "fah_valmap_typenew",
          PermissonType.NEW.getPermId());
      // 如果可创建数据数组不是‘ALL’说明不是全部权限
      if (!permOrgRs.hasAllOrgPerm()) {
        List<Long> idList = permOrgRs.getHasPermOrgs();
        QFilter orgFilter = new QFilter("id", "in", idList);
        args.addCustomQFilter(orgFilter);
      }
    }
  }

  @Override
  public void upload(UploadEvent evt) {
    // 权限校验
    HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),
        "2FMS=8GUFGGN", "fah_valmap_typenew", "4730fc9f000003ae");
    // 校验是否存在“导入”权限
    if (null == result || (!result.hasAllOrgPerm() && result.getHasPermOrgs().isEmpty())) {
      String billName = EntityMetadataCache.getDataEntityType("fah_valmap_typenew").getDisplayName()
          .toString();
      String msg = String.format(
          ResManager.loadKDString("\u65e0\u201c%1$s\u201d\u7684\u201c\u5bfc\u5165\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002", "FahDataValMapList_1",
              FI_AI_FORMPLUGIN), billName);
      this.getView().showErrorNotification(msg);
      evt.setCancel(true);
      return;
    }

    Object[] urls = evt.getUrls();
    // Only the first uploaded URL is used, and an empty upload does nothing.
    if (urls.length > 0) {
      String url = (String) urls[0];
      // The extension is the text from the last dot, lower-cased, so "map.XLSX" gives ".xlsx" and
      // passes; a name without a dot gives an empty extension.
      int dotIndex = url.lastIndexOf(".");
      String extStr = dotIndex >= 0 ? url.substring(dotIndex).toLowerCase() : "";
      if (!".xls".equals(extStr) && !".xlsx".equals(extStr)) {
        throw new KDBizException(ResManager.loadKDString("\u6587\u4ef6\u683c\u5f0f\u9519\u8bef\uff0c\u5fc5\u987b\u4e3axls\u6216xlsx\u6587\u4ef6\u3002",
            "FahDataValMapList_3", FI_AI_FORMPLUGIN));
      }

      // 打开进度条
      Long batchId = FahImportLogDao.genGlobalLongId();
      FormShowParameter param = new FormShowParameter();
      param.setFormId("fah_progress_valmap_ip");
      param.setCustomParam("taskId", batchId);
      param.setCustomParam("billFormId", ((ListView) this.getView()).getBillFormId());
      param.setCustomParam("url", url);
      param.getOpenStyle().setShowType(ShowType.Modal);
      param.setCloseCallBack(
          new CloseCallBack(this.getClass().getName(), "fah_progress_valmap_ip"));
      this.getView().showForm(param);
    }

  }

  @Override
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    String actionId = closedCallBackEvent.getActionId();
    // Only the import progress form is handled here. Null return data shows nothing.
    if ("fah_progress_valmap_ip".equalsIgnoreCase(actionId)) {
      Object returnData = closedCallBackEvent.getReturnData();
      if (null != returnData) {
        @SuppressWarnings("unchecked")
        Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
        Object success = returnDataMap.get("success");
        // Success must be Boolean.TRUE itself. Any other value, such as a missing key or the
        // string "true", takes the failure branch.
        if (Boolean.TRUE.equals(success)) {
          this.getView().showSuccessNotification(ResManager.loadKDString("\u5bfc\u5165\u6210\u529f\u3002",
              "FahDataValMapList_4", FI_AI_FORMPLUGIN));
        } else {
          String errMsg = (String) returnDataMap.get("errMsg");
          // An empty error message still shows an error notification, using a fixed resource text.
          if (StringUtils.isNotEmpty(errMsg)) {
            this.getView().showErrorNotification(errMsg);
          } else {
            this.getView().showErrorNotification(ResManager.loadKDString(
                "\u5bfc\u5165\u4e2d\uff0c\u5bfc\u5165\u7ed3\u679c\u8bf7\u7a0d\u5019\u67e5\u770b\u5bfc\u5165\u65e5\u5fd7\u3002", "FahDataValMapList_6", FI_AI_FORMPLUGIN));
          }
        }
      }
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    String itemKey = evt.getItemKey();
    // Opens the import log list in a new main tab, tagged with this list's bill form id as
    // sourcetype.
    if (BTN_VIEW_IMPORTLOG.equals(itemKey)) {
      // 选择的明细数据
      IFormView view = this.getView();
      BillList billList = view.getControl("billlistap");
      ListSelectedRowCollection rows = billList.getSelectedRows();
      ListShowParameter param = new ListShowParameter();
      param.setBillFormId("fah_flex_importlog");
      param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
      param.setCustomParam("sourcetype", ((ListView) this.getView()).getBillFormId());
      // datatypeid 标识数据
      if (rows != null && !rows.isEmpty()) {
        List<Long> dataTypeIds = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
          // Rows whose primary key is not a Long are skipped. With no selection, datatypeid is not
          // set at all.
          if (row.getPrimaryKeyValue() instanceof Long) {
            dataTypeIds.add((Long) row.getPrimaryKeyValue());
          }
        }
        param.setCustomParam("datatypeid", dataTypeIds);
      }
      this.getView().showForm(param);
    }
  }

  @Override
  public void filterContainerInit(FilterContainerInitArgs args) {
    super.filterContainerInit(args);
    List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent()
        .getCommonFilterColumns();
    // Only the first "org.number" common filter column is handled; the loop breaks after it.
    for (FilterColumn orgCol : filterColumnList) {
      if (!"org.number".equals(orgCol.getFieldName())) {
        continue;
      }
      CommonFilterColumn orgColumn = (CommonFilterColumn) orgCol;
      // 仅在未缓存组织时设置默认值
      if (StringUtils.isEmpty(this.getPageCache().get("orgid"))) {
        orgColumn.setDefaultValue(getDefaultOrgNumber());
        this.getPageCache().put("orgid", getDefaultOrgNumber());
      }
      break;
    }

  }

  @Override
  public void setFilter(SetFilterEvent e) {
    super.setFilter(e);

    // Every filter on a property starting with "ownorg" is taken out of the list and combined with
    // and() into the first such filter. Two ownorg filters thus become one, which is later
    // rewritten to filter on mapping ids.
    Iterator<QFilter> iterator = e.getQFilters().iterator();
    QFilter ownOrgFilter = null;
    while (iterator.hasNext()) {
      QFilter qFilter = iterator.next();
      String property = qFilter.getProperty();
      if (property.startsWith("ownorg")) {
        if (ownOrgFilter == null) {
          ownOrgFilter = qFilter;
        } else {
          ownOrgFilter.and(qFilter);
        }
        //删除该filter，避免在映射中找不到维护的ownorg造成列表查询为空
        iterator.remove();
      }
    }

    // The cache records the selected main orgs. No org gives the current org id, one org gives its
    // id, for example "100", and several give "mul", which beforeDoOperation refuses for new.
    if (e.getMainOrgQFilter() != null) {
      @SuppressWarnings("unchecked")
      List<Long> orgIds = (List<Long>) e.getMainOrgQFilter().getValue();
      //缓存业务领域用于分组维护新增的创建组织
      if (orgIds.isEmpty()) {
        getPageCache().put("orgid", getDefaultOrgNumber());
      } else if (orgIds.size() == 1) {
        getPageCache().put("orgid", String.valueOf(orgIds.get(0)));
      } else {
        getPageCache().put("orgid", "mul");
      }
    }

    if (null != ownOrgFilter) {
      //拥有组织filter非获取映射单据体的组织字段进行组织过滤而是获取包含这些组织的映射对应的分录行
      DynamicObjectCollection valMaps = QueryServiceHelper.query("fah_valmap_type_org", "maptype",
          new QFilter[] {ownOrgFilter});
      HashSet<Long> valMapIdSet = new HashSet<>();
      valMaps.forEach(valMap -> {
        valMapIdSet.add(valMap.getLong("maptype"));
      });
      // The collected ids replace the ownorg conditions as an "id in" filter on the listed
      // mappings.
      ownOrgFilter = new QFilter("id", "in", valMapIdSet);
      e.getQFilters().add(ownOrgFilter);
    }

  }

  /**
   * 获取默认业务领域切换值
   *
   * @return 当前组织ID
   */
  private String getDefaultOrgNumber() {
    // Returns the current request's org id as a string, not an org number. setFilter also caches
    // ids, so "orgid" holds an id, "mul" or nothing.
    return ObjectConverterFactory.getString(Long.valueOf(RequestContext.get().getOrgId()));
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    // 取当前操作信息
    AbstractOperate op = (AbstractOperate) args.getSource();
    String operateKey = op.getOperateKey();
    // 选择的明细数据
    IFormView view = this.getView();
    BillList billList = view.getControl("billlistap");
    ListSelectedRowCollection rows = billList.getSelectedRows();
    // A new mapping needs exactly one cached org, meaning "orgid" is neither missing nor "mul". It
    // also needs a second-level group in focus, one whose parentid is neither empty nor ROOT_ID.
    // The root and first-level groups fall to the final else and are refused.
    if ("new".equals(operateKey)) {
      TreeView treeview = this.getView().getControl("treeview");
      //当前选中的树节点 （是几级点判断）
      Map<String, Object> treeNode = treeview.getTreeState().getFocusNode();
      if (this.getPageCache().get("orgid") == null) {
        this.getView()
            .showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6838\u7b97\u7ec4\u7ec7\u3002", "FahDataValMapList_01",
                FI_AI_FORMPLUGIN));
        args.setCancel(true);
      } else if ("mul".equals(this.getPageCache().get("orgid"))) {
        this.getView().showTipNotification(ResManager.loadKDString("\u65b0\u589e\u65f6\u4ec5\u652f\u6301\u9009\u62e9\u4e00\u4e2a\u521b\u5efa\u7ec4\u7ec7\u3002",
            "FahDataValMapList_13", FI_AI_FORMPLUGIN));
        args.setCancel(true);
      } else if (!ROOT_ID.equals(treeNode.get("parentid")) && !StringUtils.isEmpty(
          treeNode.get("parentid"))) {
        // 组织映射分组下已存在映射时禁止继续新增
        if (StringUtils.isNotBlank(treeNode.get("parentid"))
            && DapUtil.isNumeric(treeNode.get("parentid").toString())
            && ObjectConverterFactory.getLong(treeNode.get("parentid"))
            .equals(MappingGroupEnum.ORGMAPPING.getId())) {
          if (QueryServiceHelper.exists("fah_valmap_typenew",
              new QFilter[] {new QFilter("group.id", "=",
                  ObjectConverterFactory.getLong(treeNode.get("id")))})) {
            this.getView().showTipNotification(
                ResManager.loadKDString("\u8be5\u6620\u5c04\u5206\u7ec4\u5df2\u914d\u7f6e\u6620\u5c04\uff0c\u4e14\u65e0\u7ec4\u7ec7\u6821\u9a8c\uff0c\u7981\u6b62\u7ee7\u7eed\u65b0\u589e\u8be5\u5206\u7ec4\u6620\u5c04\uff0c\u8bf7\u5148\u65b0\u5efa\u4e8c\u7ea7\u5206\u7ec4\u5728\u7ef4\u62a4\u65b0\u589e\u6620\u5c04\u3002",
                    "FahDataValMapList_19", FI_AI_FORMPLUGIN));
            args.setCancel(true);
          }
        }
      } else {
        this.getView().showTipNotification(
            ResManager.loadKDString("\u8bf7\u5728\u5de6\u6811\u8bbe\u7f6e\u4e8c\u7ea7\u5206\u7ec4\uff0c\u5728\u4e8c\u7ea7\u5206\u7ec4\u4e0b\u65b0\u589e\u6620\u5c04\u3002", "FahDataValMapList_12",
                FI_AI_FORMPLUGIN));
        args.setCancel(true);
      }
    } else if (DOWNLOAD_TEMPLATE.equals(operateKey) || EXPORT.equals(operateKey)) {
      // Download template and export both need exactly one selected row. Zero or two rows are
      // refused with the same tip.
      if (rows.size() > 1 || rows.isEmpty()) {
        view.showTipNotification(ResManager.loadKDString("\u4ec5\u652f\u6301\u9009\u62e9\u4e00\u6761\u6570\u636e\u6267\u884c\u3002",
            "FahDataValMapList_8", FI_AI_FORMPLUGIN));
        args.setCancel(true);
      } else {
        Long id = (Long) rows.get(0).getPrimaryKeyValue();
        // The last argument is true for export and false for the template. The returned URL is
        // wrapped in a DisposableUrlParam for this form, turned into a temporary attachment URL
        // and downloaded by the view.
        String url = FahFlexExportUtil.export(id, ((ListView) this.getView()).getBillFormId(),
            EXPORT.equals(operateKey));
        DisposableUrlParam param =
            new DisposableUrlParam(url, this.getView().getFormShowParameter().getFormId(), 0L,
                null);
        String tempUrl = AttachmentServiceHelper.genCustomAttachUrl(param);
        this.getView().download(tempUrl);
      }
    }
  }
}
