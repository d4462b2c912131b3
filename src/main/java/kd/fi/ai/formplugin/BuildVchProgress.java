/*
 * Runs voucher generation for a list of build schemes on a background thread while a polled
 * progress bar reports how far it has got, then hands the outcome back to the parent form and
 * closes. The two sides share state only through a distributed cache, under keys made of the page
 * id plus a fixed suffix. The first poll finds no progress entry and starts the work. Later polls
 * compute a percentage until the worker sets the finish flag; the next poll then returns the
 * result and clears every key. Closing the form is refused while the finish flag exists and is
 * false.
 */
package kd.fi.ai.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.ai.GenVoucherMemoryMergeTask;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;
import kd.fi.ai.dap.MutexRequireUtil;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.mservice.builder.BuildVchScheme;
import kd.fi.ai.mservice.builder.BuildVchService;
import kd.fi.ai.mservice.builder.BuildVchServiceImpl;
import kd.fi.ai.mservice.builder.SelectedAcctBook;
import kd.fi.ai.mservice.builder.SelectedSourceBill;
import kd.fi.ai.mservice.service.MergeGLVoucherServiceUtil;
import kd.fi.ai.mservice.service.helper.SelectTemplateUtil;
import kd.fi.ai.mservice.service.helper.VchTemplateMainData;
import kd.fi.ai.util.EventVchTemplateUtil;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.FahAiTrackerDao;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class BuildVchProgress extends AbstractFormPlugin implements ProgresssListener {
  private static final Log log = LogFactory.getLog(BuildVchProgress.class);
  /**
   * Also used as the name of the thread pool that the background build runs on.
   */
  public static final String AI_BUILDVCH_PROGRESS = "ai_buildvch_progress";
  private static final String KEY_PROGRESSBAR = "progressbarap";
  private static final String KEY_LABELAP = "labelap";
  /**
   * These suffixes are appended to the page id to form distributed cache keys, so runs on
   * different pages never share entries; clearCache removes all eight.
   */
  public static final String ERROR_MSG = "errorMsg";
  public static final String SUCCESS_MSG = "successMsg";
  public static final String IS_FINISH = "isFinish";
  public static final String IS_SUCCESS = "isSuccess";
  public static final String PROGRESS = "progress";
  public static final String SCHEME_BUILT_COUNT = "schemeBuiltCount";
  public static final String TASK_COUNT = "taskCount";
  public static final String TASK_DONE_COUNT = "taskDoneCount";

  /**
   * Custom parameters read from the form's show parameter; the page id doubles as the cache key
   * prefix for one run.
   */
  public static final String PARAM_PAGE_ID = "pageId";
  public static final String PARAM_SCHEMA_COUNT = "schemaCount";
  public static final String PARAM_SCHEMA_LIST = "schemalist";

  /**
   * Keys of the result map that finishTask serialises and returns to the parent, next to the page
   * id and the success flag.
   */
  public static final String PARAM_ERROR = "error";
  public static final String PARAM_SUCCESS = "success";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Without this listener onProgress is never called, and the build would never start because it
    // is launched from the first poll.
    ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
    progressBar.addProgressListener(this);
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    // Polling starts only after data binding, so the first onProgress call sees a fully built
    // view.
    ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
    // 开始执行
    bar.start();
  }

  @Override
  public void onProgress(ProgressEvent evt) {
    DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
    String pageId = (String)this.getView().getFormShowParameter().getCustomParam(PARAM_PAGE_ID);
    // A missing progress entry means no run is active for this page: startTask writes "0" at once
    // and clearCache removes it at the end.
    String progressCache = distributeCache.get(pageId + PROGRESS);
    int curProgress = 0;
    if (progressCache == null){
      //首次进入，开始生成凭证
      curProgress = 0;
      startTask(distributeCache, pageId);
    } else {
      // A missing or unparsable finish flag counts as false, so polling continues.
      boolean isFinish = ObjectConverterFactory.getBoolean(distributeCache.get(pageId + IS_FINISH), false);
      if (isFinish){
        curProgress = 100;
        // finishTask also closes the view, so the 100 set below is the last value reported.
        finishTask(distributeCache, pageId);
      } else {
        //计算进度
        curProgress = calcProgress(distributeCache, pageId, progressCache);
      }
    }
    evt.setProgress(curProgress);
  }

  @Override
  public void beforeClosed(BeforeClosedEvent e) {
    super.beforeClosed(e);
    String pageId = (String)this.getView().getFormShowParameter().getCustomParam(PARAM_PAGE_ID);
    DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
    // An empty flag means no run was started or finishTask has already cleared it, so the close
    // goes through; finishTask relies on this when it clears the cache before calling close.
    String isFinish = distributeCache.get(pageId + IS_FINISH);
    if (StringUtils.isNotEmpty(isFinish)){
      boolean finishFlag = ObjectConverterFactory.getBoolean(isFinish, false);
      if (!finishFlag){
        this.getView().showTipNotification(ResManager.loadKDString("凭证生成中，请勿关闭。","BuildVchProgress_0",  "fi-ai-formplugin", new Object[0]));
        e.setCancel(true);
      }
    }
  }


  /**
   * Clearing first matters because a stale finish flag or built count left under the same page id
   * would end the new run at once or make its progress jump ahead.
   */
  private void startTask(DistributeCache distributeCache, String pageId) {
    // clean last task's cache
    clearCache(distributeCache, pageId);
    // initialize cache when start task
    distributeCache.put(pageId + IS_FINISH, Boolean.FALSE.toString());
    // Writing the progress entry before the worker starts makes the next poll take the calculation
    // branch instead of starting a second run.
    distributeCache.put(pageId + PROGRESS, "0");

    String schemaListStr = (String)this.getView().getFormShowParameter().getCustomParam(PARAM_SCHEMA_LIST);
    // A background run is started only when the list is non-empty.
    if (StringUtils.isNotEmpty(schemaListStr)) {
      List<BuildVchScheme> schemaList = FahSerializeHelper.fromJsonArrayString(schemaListStr, BuildVchScheme.class);
      // True for one scheme with one book and one source-bill group; that group may still hold
      // several bill ids, which asyncBuildVch checks separately.
      boolean isSingleBill =
              schemaList.size() == 1 &&
              schemaList.get(0).getSelectedBooks().size() == 1 &&
                      schemaList.get(0).getSelectedBooks().get(0).getSelectedSourceBills().size() == 1;
      // executeOnce hands the build to the named pool, so this poll returns at once with progress
      // 0.
      ThreadPools.executeOnce(AI_BUILDVCH_PROGRESS, () -> asyncBuildVch(schemaList, isSingleBill, pageId));
    }
  }

  /**
   * 异步生成凭证
   * @param schemaList
   */
  public void asyncBuildVch(List<BuildVchScheme> schemaList, boolean isSingleBill, String pageId) {
    // Schemes are handled in order. The first failure writes the error message and a false success
    // flag, then breaks, so the remaining schemes are skipped; the finish flag is written after
    // the loop either way.
    DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.aiBuildVchWizard);
    int builtCount = 0;
    try {
    for (BuildVchScheme scheme : schemaList) {
      // Ties the scheme to this page id, the same prefix the cache keys use.
      scheme.setAsyncId(pageId);
      // The first book's first source-bill group supplies the entity number and union type used
      // for the whole scheme.
      SelectedSourceBill selectedSourceBill = scheme.getSelectedBooks().get(0).getSelectedSourceBills().get(0);
      //校验单据是否已经生成过总账凭证
      //当前方案仅
      //* 1.单选一张单据且为直生凭证单据
      if (isSingleBill) {
        // The duplicate check runs only when exactly one bill id was chosen.
        Set<Object> billIds = selectedSourceBill.getBillIds();
        if (billIds.size() == 1){
          Object billid = billIds.iterator().next();
          List<QFilter> filterList = new ArrayList<>();
          filterList.add(new QFilter("sourcebillid", "=", billid));
          DapVoucherUtil.addBillTypeFilter(selectedSourceBill.getEntityNumber(), filterList);
          Set<Long> vchids = new HashSet<>(2);
          // Collects voucher ids from tracker rows for this bill, narrowed by the bill-type filter
          // that DapVoucherUtil appends.
          try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ai_daptracker", "voucherid",
                  filterList.toArray(new QFilter[0]), null)) {
            for (Row dtk : ds) {
              vchids.add(dtk.getLong("voucherid"));
            }
          }
          //*  2.选定的账簿包含该单据生成的凭证
          long bookid = scheme.getSelectedBooks().get(0).getBookId();
          // Looks for one of those vouchers in the selected book; a hit is reported with its bill
          // number and stops the whole run.
          QFilter bookFilter = new QFilter("book", "=", bookid);
          QFilter idFilter = new QFilter("id", "in", vchids);
          DynamicObject v = BusinessDataServiceHelper.loadSingle("gl_voucher", "id,billno", new QFilter[] {idFilter, bookFilter});
          if (v != null) {
            cache.put(pageId + ERROR_MSG, String.format(ResManager.loadKDString("单据在该账簿下已生成总账凭证：“%1$s”，不能重复生成凭证。","BuildVchProgress_1",  "fi-ai-formplugin", new Object[0]), v.getString("billno")));
            cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
            break;
          }
        }
      }

      BuildVchServiceImpl impl = new BuildVchServiceImpl();
      try {
        // Scans the entity's operations for one of type generatevoucher and takes its key as the
        // operation name; if several match, the last wins, and if none match the name stays
        // "generatevoucher".
        List<Map<String, Object>> opts =  EntityMetadataCache.getDataEntityOperate(selectedSourceBill.getEntityNumber());
        boolean hasGenerateVoucherOpt = false;
        String genVoucherOptName = "generatevoucher";
        for (Map<String, Object> opt : opts) {
            String optKey = (String)opt.get("type");
            if (optKey.equalsIgnoreCase("generatevoucher")) {
                hasGenerateVoucherOpt = true;
                genVoucherOptName = (String)opt.get("key");
            }
        }
        scheme.setOpr(genVoucherOptName);
        scheme.setBuildType("C");
        // A single bill whose entity has a generate-voucher operation and whose union type is
        // Single goes through the entity's own operation instead of the batch path; the loop then
        // ends without updating the built count.
        if (isSingleBill && hasGenerateVoucherOpt && selectedSourceBill.getUnionType() == GLVoucherUnionType.Single) {
          //* 1.单选一张单据且为直生凭证单据
          executeOperationForOneBillType(pageId, cache, scheme, selectedSourceBill, genVoucherOptName);
          break;
        }
        // Filled with every bill id locked during the batch build, per bill type, so the finally
        // block releases them whether the build succeeds or throws.
        Map<String, Set<Object>> lockedBillTypeAndIdsMap = new HashMap<>(4);
        try{
          batchBuildVoucher(scheme, selectedSourceBill, impl, lockedBillTypeAndIdsMap);
        } catch (Exception e) {
          // processException records the outcome, and the break skips the later schemes.
          processException(pageId, cache, e);
          break;
        }finally {
          releaseLock(lockedBillTypeAndIdsMap);
        }

      } catch (RuntimeException e) {
        log.error(e);
        String msg = e.getMessage();
        if (msg != null && msg.contains("RuntimeException:")) {
          int index = msg.indexOf("RuntimeException:");
          // "RuntimeException:" is 17 characters, so adding 18 also drops the character after the
          // colon; "java.lang.RuntimeException: boom" becomes "boom".
          msg = msg.substring(index + 18);
        }
        cache.put(pageId + ERROR_MSG, msg);
        cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
        break;
      }catch (Exception e) {
        log.error(e);
        cache.put(pageId + ERROR_MSG, e.getMessage());
        cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
        break;
      }

      // The per-scheme task counters, which this class only reads and removes, are dropped so that
      // calcProgress starts the next scheme's fraction at zero; the built count then moves its
      // base up by one share.
      cache.remove(pageId + TASK_COUNT);
      cache.remove(pageId + TASK_DONE_COUNT);
      cache.put(pageId + SCHEME_BUILT_COUNT, ++builtCount + "");
    }
    } catch (RuntimeException e) {
      log.error(e);
      cache.put(pageId + ERROR_MSG, e.getMessage());
      cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
    }

    // Ends the polling: the next onProgress call goes to finishTask.
    cache.put(pageId + IS_FINISH, Boolean.TRUE.toString());
  }

  /**
   * Releases the locks one bill type at a time, using the ids that batchBuildVoucher recorded when
   * it acquired them.
   */
  private static void releaseLock(Map<String, Set<Object>> lockedBillTypeAndIdsMap) {
    for (Map.Entry<String, Set<Object>> lockedBillTypeAndIds : lockedBillTypeAndIdsMap.entrySet()) {
      String billType = lockedBillTypeAndIds.getKey();
      Set<Object> lockedBillIds = lockedBillTypeAndIds.getValue();
      MutexRequireUtil.batchReleaseForScheme(lockedBillIds,billType);
    }
  }

  /**
   * A DapException only produces the exception report and writes no cache entries, so finishTask
   * then reports failure with no error text. A KDException shows its own message, and any other
   * exception shows a generic message pointing to the report.
   */
  private void processException(String pageId, DistributeCache cache, Exception e) {
    log.error( e);
    if (e instanceof DapException){
      DapVoucherUtil.generateNewExceptionReport(e, null, ResManager.loadKDString("生成凭证异常。","BuildVchProgress_4",  "fi-ai-formplugin", new Object[0]), null,null);
    }else {
      if (e instanceof KDException){
        cache.put(pageId + ERROR_MSG , e.getMessage());
        cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
      }else {
        cache.put(pageId + ERROR_MSG , ResManager.loadKDString("生成凭证失败，请查看凭证生成报告。","BuildVchProgress_3",  "fi-ai-formplugin", new Object[0]));
        cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
      }
      DapVoucherUtil.generateNewExceptionReport(e, null, ResManager.loadKDString("生成凭证异常。","BuildVchProgress_4",  "fi-ai-formplugin", new Object[0]), null, null);
    }
  }

  /**
   * Locks and filters the bills of every book, builds one in-memory merge task over the remaining
   * ids, reassigns templates, runs the build and then merges the resulting general-ledger
   * vouchers.
   */
  private void batchBuildVoucher(BuildVchScheme scheme, SelectedSourceBill selectedSourceBill,
          BuildVchService buildVchService, Map<String, Set<Object>> lockedBillTypeAndIdsMap) throws Exception {
    String transId;
    // 凭证合并的内存数据存储对象
    GenVoucherMemoryMergeTask gvMemory;
    List<SelectedAcctBook> selectedBooks = scheme.getSelectedBooks();
    Set<Long> ids = new HashSet<>(16);
    for (SelectedAcctBook selectedBook : selectedBooks) {
      List<SelectedSourceBill> selectedSourceBills = selectedBook.getSelectedSourceBills();
      for (SelectedSourceBill selectedBill : selectedSourceBills) {
        String billType = selectedBill.getEntityNumber();

        // Only the ids that were actually locked go on; bills held by another run drop out of the
        // group.
        Set<Object> lockedBillIds = MutexRequireUtil.requireMutex(selectedBill.getBillIds(),selectedBill.getEntityNumber());
        // The ids are copied into the map before the removeAll below, so bills filtered out as
        // already tracked are still released afterwards.
        lockedBillTypeAndIdsMap.computeIfAbsent(billType,k->new HashSet<>(4)).addAll(lockedBillIds);
        //过滤已经生成过AI凭证的单据
        Set<Long> hasFahTrackerBillIds = FahAiTrackerDao.queryFahTrackerBillIds(billType, lockedBillIds.stream().map(e->(Long)e).collect(Collectors.toSet()));
        // Bills that already have a tracker record are removed, and the group keeps only the
        // locked, untracked ids.
        lockedBillIds.removeAll(hasFahTrackerBillIds);
        selectedBill.setBillIds(lockedBillIds);

        // Parsing through toString accepts any id object whose text is a number.
        ids.addAll(lockedBillIds.stream().map(v -> Long.parseLong(v.toString()))
                .collect(Collectors.toSet()));
      }
    }
    // The merge task receives every bill id across all books but takes its entity number from the
    // first source-bill group only.
    gvMemory = new GenVoucherMemoryMergeTask(UUID.randomUUID().toString(), ids, selectedSourceBill.getEntityNumber());
    scheme.setGvMemory(gvMemory);
    // Must run before BuildVoucher, because it rewrites each group's template ids and, in the
    // optimised mode, splits groups by template.
    getVchTemplateIds(scheme);
    transId = buildVchService.BuildVoucher(scheme);
    // 合并总账凭证
    Map<Long, Integer> glVoucher_seq_entry = gvMemory.getGlVoucher_seq_entry();
    // Merging uses the vouchers, entry order and trackers that the build collected in gvMemory.
    MergeGLVoucherServiceUtil.mergeGLVouchers(gvMemory.getCurr_task_needMergeVoucher(), selectedSourceBill.getEntityNumber(), gvMemory.getVch_tpl_entry_sort(), gvMemory.getTrackersNotToSave(), glVoucher_seq_entry);
    getPageCache().put("trans", transId);
  }

  /**
   * Runs the entity's own generate-voucher operation with the serialised scheme in the option
   * variables, then writes a success message or the collected errors to the cache.
   */
  private void executeOperationForOneBillType(String pageId, DistributeCache cache, BuildVchScheme scheme,
          SelectedSourceBill selectedSourceBill, String genVoucherOptName) {
    //与UI端兼容的方式，执行生成凭证
    OperateOption op = OperateOption.create();
    op.setVariableValue("scheme", SerializationUtils.toJsonString(scheme));
    op.setVariableValue("ai_buildvchwizard", "1");
    op.setVariableValue("build_mode", "false");
    OperationResult result = OperationServiceHelper.executeOperate(genVoucherOptName, selectedSourceBill.getEntityNumber(), selectedSourceBill.getBillIds().toArray(), op);
    if (result.isSuccess()) {
      cache.put(pageId + SUCCESS_MSG, ResManager.loadKDString("生成凭证成功。","BuildVchProgress_2",  "fi-ai-formplugin", new Object[0]));
      cache.put(pageId + IS_SUCCESS, Boolean.TRUE.toString());
    } else {
      cache.put(pageId + ERROR_MSG, collectErrorResult(result));
      cache.put(pageId + IS_SUCCESS, Boolean.FALSE.toString());
    }
  }

  /**
   * Each scheme gets an equal share of 100, and the running scheme adds its done/total fraction of
   * that share. With 3 schemes the share is 33; with one scheme built and 40 of 80 tasks done, the
   * result is 33 + 16 = 49.
   */
  private int calcProgress(DistributeCache distributeCache, String pageId, String progressCache) {
    //进度条，等分所有方案，每个方案内进度 = 完成分录数 / schemes中计算总条数
    int count = (int)this.getView().getFormShowParameter().getCustomParam(PARAM_SCHEMA_COUNT);

    int builtCountInt = 0;
    String builtCount = distributeCache.get(pageId + SCHEME_BUILT_COUNT);
    if (null != builtCount){
      builtCountInt = Integer.parseInt(builtCount);
    }
    int taskCountInt = 0;
    String taskCount = distributeCache.get(pageId + TASK_COUNT);
    if (null != taskCount){
      taskCountInt = Integer.parseInt(taskCount);
    }

    int taskDoneInt = 0;
    String taskDone = distributeCache.get(pageId + TASK_DONE_COUNT);
    if (null != taskDone){
      taskDoneInt = Integer.parseInt(taskDone);
    }

    //每个方案占总进度比例
    int schemeProgress = 100 / count;
    if (schemeProgress < 1){
      schemeProgress = 1;
    }
    //当前正在执行方案进度占比
    int currentSchemeProgressInt = 0;
    // If either counter is missing or zero, the running scheme contributes nothing.
    if (taskCountInt != 0 && taskDoneInt != 0){
      if (taskCountInt == taskDoneInt){
        currentSchemeProgressInt = schemeProgress;
      }else {

        // The ratio keeps four decimals with HALF_UP rounding, and intValue then truncates: 0.5000
        // × 33 = 16.5 gives 16.
        BigDecimal ratio = new BigDecimal(taskDoneInt).divide(new BigDecimal(taskCountInt), 4, RoundingMode.HALF_UP);
        currentSchemeProgressInt = new BigDecimal(schemeProgress).multiply(ratio).intValue();
        if (currentSchemeProgressInt > schemeProgress){
          currentSchemeProgressInt = schemeProgress;
        }
      }
    }

    int progressInt = builtCountInt * schemeProgress + currentSchemeProgressInt;
    //未生成完成时不返回100，防止进度条提前关闭
    if (progressInt >= 100){
      progressInt =  99;
    }

    //进度不回退
    int progressCacheInt = ObjectConverterFactory.getInteger(progressCache, 0);
    if (progressInt < progressCacheInt){
      progressInt = progressCacheInt;
    }

    //保存当前进度，下次轮训时用于比较
    distributeCache.put(pageId + PROGRESS, progressInt + "");
    return progressInt;
  }

  /**
   * 结束任务，返回成功失败信息
   * @param distributeCache
   * @param pageId
   */
  private void finishTask(DistributeCache distributeCache, String pageId) {
    // The success or error text is added only when it exists, so the parent may receive just the
    // page id and the flag.
    Map<String, String> data = new HashMap<>();
    data.put(PARAM_PAGE_ID,pageId);
    // A missing success flag reads as failure.
    Boolean isSuccess = ObjectConverterFactory.getBoolean(distributeCache.get(pageId + IS_SUCCESS), false);
    data.put(IS_SUCCESS, isSuccess.toString());
    if (isSuccess){
      String successMsg = distributeCache.get(pageId + SUCCESS_MSG);
      if (null != successMsg){
        data.put(PARAM_SUCCESS, successMsg);
      }
    }else {
      String errorMsg = distributeCache.get(pageId + ERROR_MSG);
      if (null != errorMsg){
        data.put(PARAM_ERROR, errorMsg);
      }
    }

    Label tipLabel = this.getView().getControl(KEY_LABELAP);
    tipLabel.setText(ResManager.loadKDString("生成凭证结束。","BuildVchProgress_5",  "fi-ai-formplugin", new Object[0]));

    this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
    // Clearing before close makes beforeClosed find no finish flag and let the close through; it
    // also frees the page id for a later run.
    clearCache(distributeCache, pageId);
    this.getView().close();
  }

  /**
   * 清理缓存
   * @param distributeCache
   * @param pageId
   */
  private void clearCache(DistributeCache distributeCache, String pageId) {
    // Called when a run starts and when it ends, so entries never carry over between runs on one
    // page.
    distributeCache.remove(pageId + IS_FINISH);
    distributeCache.remove(pageId + IS_SUCCESS);
    distributeCache.remove(pageId + ERROR_MSG);
    distributeCache.remove(pageId + SUCCESS_MSG);
    distributeCache.remove(pageId + SCHEME_BUILT_COUNT);
    distributeCache.remove(pageId + TASK_COUNT);
    distributeCache.remove(pageId + TASK_DONE_COUNT);
    distributeCache.remove(pageId + PROGRESS);
  }

  /**
   * 封装错误详情
   * @param opResult
   * @return
   */
  private String collectErrorResult(OperationResult opResult) {
    // A null or successful result gives an empty string, and a top-level message takes precedence
    // over the individual errors.
    if (opResult == null || opResult.isSuccess()) {
      return "";
    } else {
      StringBuilder errorCol = new StringBuilder();
      if (StringUtils.isNotEmpty(opResult.getMessage())) {
        errorCol.append(opResult.getMessage());
      } else {
        // Joins the non-blank messages, adding "," between them and "。" after the last unless a
        // message already ends in one of those; ["A", "B"] gives "A,B。".
        List<OperateErrorInfo> errorInfos = opResult.getAllErrorInfo();
        int i = 0;
        for (OperateErrorInfo errorInfo : errorInfos) {
          if (StringUtils.isNotBlank(errorInfo.getMessage())) {
            if (errorInfo.getMessage().endsWith("。") || errorInfo.getMessage().endsWith(",")){
              errorCol.append(errorInfo.getMessage());
            }else {
              if (i == errorInfos.size() - 1) {
                errorCol.append(errorInfo.getMessage()).append("。");
              } else {
                errorCol.append(errorInfo.getMessage()).append(",");
              }
            }
          }
          ++i;
        }
      }
      return errorCol.toString();
    }
  }


  /**
   * 重新设置单据模板排序数组，模板排序先按照单据创建组织来排序
   *
   * @param scheme 方案数据
   */
  private void getVchTemplateIds(BuildVchScheme scheme) {
    // For each book, loads its book type and organisation, finds the enabled templates for each
    // bill type that this organisation can use, and orders them with those created by the
    // organisation first. Books missing either value are left untouched.
    List<Long> bookIds =
        scheme.getSelectedBooks().stream().map(SelectedAcctBook::getBookId).collect(Collectors.toList());
    //查询固定账簿的类型和组织
    Map<Object, DynamicObject> bookTypeMap =
        BusinessDataServiceHelper.loadFromCache("gl_accountbook",
            StringUtils.join(new String[] {"bookstype", "org"}, ","),
            new QFilter[] {new QFilter("id", "in", bookIds)});
    for (SelectedAcctBook selectedBook : scheme.getSelectedBooks()) {
      DynamicObject accBook = bookTypeMap.get(selectedBook.getBookId());
      Long bookTypeId =
          Optional.ofNullable(accBook).map(b -> b.getDynamicObject("bookstype")).map(bt -> bt.getLong("id")).orElse(null);
      Long acctOrgId = Optional.ofNullable(accBook).map(b -> b.getDynamicObject("org")).map(org -> org.getLong("id")).orElse(null);
      if (bookTypeId == null || acctOrgId == null) {
        continue;
      }

      List<SelectedSourceBill> newSelectedSourceBillList = new ArrayList<>(4);
      for (SelectedSourceBill selectedSourceBill : selectedBook.getSelectedSourceBills()) {
        Set<Object> billIds = selectedSourceBill.getBillIds();
        // Groups without bill ids are skipped; in the optimised mode this also removes them from
        // the book.
        if (billIds == null || billIds.isEmpty()) {
          continue;
        }
        String billEntityNumber = selectedSourceBill.getEntityNumber();

        QFilter billTypeFilter = new QFilter("fsourcebill", "=", billEntityNumber);
        //添加账簿类型过滤，提升模板使用优先级处理过程
        QFilter bookTypeFilter = new QFilter("booktype.fbasedataid.masterid", "in", new Long[] {bookTypeId}).or(new QFilter("booktype.fbasedataid", "is null", null));
        QFilter enableFilter = new QFilter("enable", "!=", "0");

        List<Long> templateid = EventVchTemplateUtil.getTemplate(acctOrgId, "ai_vchtemplate");
        // The base-data filter value, when present, adds the template ids that the organisation's
        // base-data control makes visible.
        Object value = BaseDataServiceHelper.getBaseDataIdInFilter("ai_vchtemplate", acctOrgId).getValue();
        if (value != null) {

          Collection<Long> cc = (Collection<Long>) value;

          templateid.addAll(cc);

        }
        QFilter filter = new QFilter("id", "in", templateid);
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(billTypeFilter);
        filterList.add(enableFilter);
        filterList.add(filter);
        filterList.add(bookTypeFilter);
        //得到并排序模板
        List<VCHTemplate> vchTemplates =
            SelectTemplateUtil.getTemplateToList(billEntityNumber, billIds, filterList);

        // In this mode templates are matched against the individual bills, and each matched
        // template becomes its own group holding only the bills it matched.
        if (FahOptimizeControlPanel.getVchTemplateFilterOptimizeFlag()) {
          Set<Long> billIdSet = billIds.stream().map(e->(Long)e).collect(Collectors.toSet());
          List<VchTemplateMainData> result = vchTemplates.stream().map(m -> new VchTemplateMainData(m, billIdSet, billEntityNumber)).collect(Collectors.toList());
          List<VchTemplateMainData> matchedResult = SelectTemplateUtil.matchTemplate(result, billEntityNumber, billIdSet);
          LinkedList<VchTemplateMainData> matchedResultOrdered = new LinkedList<>();
          if(matchedResult.isEmpty()) {
            if(log.isInfoEnabled()) {
              log.info("####not find vchtemplate --QFilter:{};  org:{}", filterList, acctOrgId);
            }
          }else {
            // 创建组织与核算组织相同的模板排在前面
            for (VchTemplateMainData vchTemplateMainData : matchedResult) {
              // Because addFirst prepends, templates from the same organisation end up in reverse
              // order: [T1 own, T2 other, T3 own] becomes [T3, T1, T2].
              if (Objects.equals(vchTemplateMainData.getVchTemplate().getCreateOrgId(), acctOrgId)){
                matchedResultOrdered.addFirst(vchTemplateMainData);
              } else {
                matchedResultOrdered.addLast(vchTemplateMainData);
              }
            }
          }

          List<String> vchTmpList = matchedResultOrdered.stream().map(e -> e.getVchTemplate().getId() + "-" + e.getVchTemplate().getBillNo()).collect(Collectors.toList());

          log.info("---BuildVchWizardEdit---billType: {}, bookTypeId: {}, acctOrgId: {}, vchTmpListOrdered: {}",
                  billEntityNumber , bookTypeId, acctOrgId, vchTmpList);

          for (VchTemplateMainData vchTemplateMainData : matchedResultOrdered) {
            // The copy is emptied so that it carries exactly one template id and only the bills
            // that template matched.
            SelectedSourceBill selectedSourceBillNew =  selectedSourceBill.copy();
            selectedSourceBillNew.getTemplateIds().clear();
            selectedSourceBillNew.getBillIds().clear();
            selectedSourceBillNew.getTemplateIds().add(vchTemplateMainData.getTemId());
            selectedSourceBillNew.getBillIds().addAll(vchTemplateMainData.getMatchSourcebillid());
            newSelectedSourceBillList.add(selectedSourceBillNew);
          }

        } else {
          // 重新排序
          Deque<Long> newtps = new LinkedList<>();
          if (vchTemplates.isEmpty()) {
            if(log.isInfoEnabled()) {
              log.info("####find the vchtemplate --QFilter:{};  org:{}", filterList,acctOrgId);
            }
          }else {
            // 创建组织与核算组织相同的模板排在前面
            for (VCHTemplate t : vchTemplates) {
              if (Objects.equals(t.getCreateOrgId(), acctOrgId)){
                newtps.addFirst(t.getId());
              } else {
                newtps.addLast(t.getId());
              }
            }
          }
          if(log.isInfoEnabled()) {
            log.info("---BuildVchWizardEdit---newtps:{}", newtps);
          }
          selectedSourceBill.setTemplateIds(newtps);
        }

      }

      // The list is only filled in the optimised mode; there it replaces the book's groups, so the
      // original groups are dropped.
      if (FahOptimizeControlPanel.getVchTemplateFilterOptimizeFlag()) {
        selectedBook.setSelectedSourceBills(newSelectedSourceBillList);
      }
    }
    // Set after every book has been processed.
    scheme.setExactMatchedVchTemplate(true);
  }
}
