/*
 * Runs a progress dialog for a background bill-processing job. After new data is created, it
 * stores a request id and a progress tag in the page cache. After binding, it starts the progress
 * bar and hands a MyTask to a thread pool. On each progress tick, it reads the job's JSON status
 * map from a shared distributed cache under that tag. The tag is the only link between this page
 * and the worker, so it must be cached before start() runs. When the status reaches 100 or more,
 * the dialog returns a JSON result map to its parent and closes. Closing the page writes a stop
 * flag into the same cache entry.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.ai.dap.cache.CacheHelper;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.v2.fah.utils.serialize.FahSerializeHelper;

public class ProcessBillDataProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

	/**
	 * Key of the percentage in the cached status map; the message and error entries use this key
	 * with "_info" and "_error" appended.
	 */
	public static final String CURRTASKKEY = "currProgress";
	private static final String KEY_PROGRESSBAR = "progressbarap";
	/**
	 * Page-cache key for the tag that names this job's entry in the distributed cache; it is also
	 * read as a show-parameter, so a caller can supply its own tag.
	 */
	public static final String PROGRESS_TAG = "progress_tag_cache";
	public static final String REQUEST_ID_CACHE_KEY = "REQUEST_ID_CACHE_KEY";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
		// Registering here is what makes the bar's progress events reach onProgress.
		progressBar.addProgressListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 检查requestId
		String requestIdStr = (String)this.getView().getFormShowParameter().getCustomParam("requestId");
		// A requestId passed in by the caller wins; otherwise a new number from the
		// t_fah_request_task sequence is used, as a string.
		if (StringUtils.isEmpty(requestIdStr)) {
			requestIdStr = ObjectConverterFactory.getString(this.genRequestId());
		}
		this.getPageCache().put(REQUEST_ID_CACHE_KEY, requestIdStr);

		String progressTag = this.getPageCache().get(PROGRESS_TAG);
		// The tag is set only when the page cache lacks one, so a repeated call on the same page
		// keeps the tag the worker already writes to.
		if (progressTag == null) {
			String currTaskTag = (String)this.getView().getFormShowParameter().getCustomParam(PROGRESS_TAG);
			// 如果参数内没传标识，就生成一个新的
			if (StringUtils.isEmpty(currTaskTag)) {

				// pageId优先从启动参数读取。如果从参数读取不到，就重新生成一个
				Object pageId = this.getView().getFormShowParameter().getCustomParam("pageId");
				String newPageId = pageId != null ? pageId.toString() : UUID.randomUUID().toString();

				// For example, a generated id X and pageId P give "X-XLA-P"; the id prefix keeps
				// tags distinct even when the same pageId is reused.
				currTaskTag = DBServiceHelper.genStringId() + "-XLA-" + newPageId;
			}
			// 缓存进度标识
			this.getPageCache().put(PROGRESS_TAG, currTaskTag);
		}
	}

	/**
	 * Asks the t_fah_request_task sequence on the ai route for one value; the one-element array
	 * sizes the result, and the id is read from index 0.
	 */
	private Long genRequestId(){
		SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
		Long[] sequences = (Long[])sReader.getSequences(new Long[1], "t_fah_request_task", 1);
		return sequences[0];
	}

	/**
	 * 获取缓存的KEY_REQUEST_ID
	 */
	private String getCachedRequestId() {
		return this.getPageCache().get(REQUEST_ID_CACHE_KEY);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// start grow and start process data
		ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
		// The bar starts first and then the task is launched; both rely on the tag and request id
		// cached in afterCreateNewData.
		bar.start();
		this.start();

	}

	@Override
	public void onProgress(ProgressEvent progressEvent) {
		String progressTag = (String)this.getPageCache().get(PROGRESS_TAG);
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
		// 用标识字串从缓存中取值
		String currProgress = distributeCache.get(progressTag);
		// 如果未取到，就显示0%
		if (null == currProgress) {
			// A missing entry means the worker has not written any status yet, so the dialog shows
			// 0% with a batch hint and waits for the next tick.
			progressEvent.setProgress(0);
			this.setProgressTip(
					ResManager.loadKDString("正在分批处理，请稍候。", "ProcessBillDataProgressPlugin_01", "fi-ai-formplugin"));
			return;
		}
		// 解析缓存中的值为map
		Map<String, Object> cacheDataMap = (Map<String, Object>)SerializationUtils.fromJsonString(currProgress,
				Map.class);
		// 从map中取出进度和提示
		int currprogress = 0;
		String message = "";
		Object progress = cacheDataMap.get(CURRTASKKEY);
		Object info = cacheDataMap.get(CURRTASKKEY + "_info");
		Object error = cacheDataMap.get(CURRTASKKEY + "_error");
		if (progress != null) {
			// The worker must store the percentage as an integer for this cast to work; if the
			// value is absent, the progress stays 0.
			currprogress = (int)progress;
		}
		if (info != null) {
			message = (String)info;
		}

		// 最后一步，关闭进度条并回传结果
		if (currprogress >= 100) {

			// 业务数据
			Object operationResult = cacheDataMap.get("operationResult");
			Object billIdStr = cacheDataMap.get("billIds");

			// 回写业务数据到父页面
			Map<String, String> data = new HashMap<>();
			data.put("pageId", (String)this.getView().getFormShowParameter().getCustomParam("pageId"));
			data.put("requestId", this.getCachedRequestId());
			data.put("eventGenOpr", String.valueOf(this.getEventGenOpr()));
			data.put("operateKey", (String)this.getView().getFormShowParameter().getCustomParam("operateKey"));

			if (operationResult != null) {
				data.put("operationResult", operationResult.toString());
			}
			if (billIdStr != null) {
				data.put("billIds", billIdStr.toString());
			}
			if (error != null) {
				data.put("error", error.toString());
			}

			// The entry is removed before the data is returned, so any later tick finds no status
			// and shows 0% rather than returning data a second time.
			distributeCache.remove(progressTag);
			this.getView().returnDataToParent(SerializationUtils.toJsonString(data));
			this.getView().close();
		}
		// 设置进度
		if (error != null) {
			// An error text takes the place of the info message as the tip.
			message = (String)error;
		}
		progressEvent.setProgress(currprogress);
		this.setProgressTip(message);

	}

	private void setProgressTip(String tip) {
		Label lblTip = this.getControl("labelap");
		lblTip.setText(tip);
	}

	@SuppressWarnings("unchecked")
	private void start() {
		// 设置提示
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// Only the exact string "true" counts; any other value, including a Boolean object, means
		// the job is not a reversal.
		boolean isReverse = "true".equals(showParameter.getCustomParam("isReverse"));

		String opKey = (String)showParameter.getCustomParam("operateKey");
		String msg;
		// The tip is chosen by priority: reversal first, then the deletevoucher operation (in any
		// letter case), and ledger generation otherwise.
		if (isReverse) {
			msg = ResManager.loadKDString("开始执行冲销事件及会计分录，正在校验待冲销事件及会计分录数据。",
					"ProcessBillDataProgressPlugin_03", "fi-ai-formplugin");
		} else if ("deletevoucher".equalsIgnoreCase(opKey)) {
			msg = ResManager.loadKDString("开始执行删除凭证。", "ProcessBillDataProgressPlugin_04", "fi-ai-formplugin");
		} else {
			msg = ResManager.loadKDString("开始执行生成子分类账，正在调用子分类账操作，正在校验待生成子分类账数据。",
					"ProcessBillDataProgressPlugin_02", "fi-ai-formplugin");
		}
		this.setProgressTip(msg);

		// 读取进度标识
		String progressTag = this.getPageCache().get(PROGRESS_TAG);


		// 设置初始进度为0
		ProgressBar progressBar = this.getView().getControl(KEY_PROGRESSBAR);
		progressBar.setPercent(0);

		// 检查是否已经执行，如果已经执行，就不需要再次执行
		String executedTask = (String)showParameter.getCustomParam("executedTask");
		// When the caller marks the task as already executed, only the tip and the 0% bar are
		// reset and no worker is submitted, so the dialog just polls the existing tag.
		if (Boolean.parseBoolean(executedTask)) {
			return;
		}
		// 从传参中解析出所有参数
		String idStr = (String)showParameter.getCustomParam("ids");
		// The ids parameter is a JSON array; parsing it into a Set drops duplicate ids.
		Set<Object> idSet = SerializationUtils.fromJsonString(idStr, Set.class);
		String entityId = (String)showParameter.getCustomParam("entityId");
		// This raw option string goes to the worker, together with the ids, entity, tag, request
		// id and the current RequestContext. The worker runs once on the fah_build_xla_gl_tip pool
		// and reports back only through the tag's cache entry.
		String optionStr = (String)showParameter.getCustomParam("option");
		// 初始化生成子分类账任务实例
		MyTask myTask = new MyTask(
				RequestContext.get(), idSet, entityId ,progressTag, opKey, optionStr, isReverse, this.getCachedRequestId());

		// 用线程池执行
		ThreadPools.executeOnce("fah_build_xla_gl_tip", myTask);
	}

	/**
	 * Asks the worker to stop by setting "stop" to true inside its status map. It does nothing
	 * when no status has been written yet, or when the entry was already removed on completion.
	 */
	private void stop() {
		String progressTag = this.getPageCache().get(PROGRESS_TAG);
		DistributeCache distributeCache = CacheHelper.getDistributeCache(CacheModule.GenerateVoucherTaskProcess);
		String currProgress = distributeCache.get(progressTag);
		if (currProgress == null) {
			return;
		}
		Map<String, Object> cacheDataMap = (Map<String, Object>)SerializationUtils.fromJsonString(currProgress,
				Map.class);
		cacheDataMap.put("stop", true);
		distributeCache.put(progressTag, SerializationUtils.toJsonString(cacheDataMap));
	}

	/**
	 * 关闭页面
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// This runs on every close, including the close after completion, when the entry is
		// already gone and stop() returns at once.
		this.stop();
	}

	/**
	 * Reads eventGenOpr from the option JSON. If a SubmitPopWinValue entry (or the lowercase
	 * submitpopwinvalue) exists, that entry is parsed as JSON again and its eventGenOpr is
	 * returned; otherwise option's own eventGenOpr is returned. An empty option or an empty map
	 * falls back to the CREATE_EVENT_DELIVER_GL code. For example,
	 * {"SubmitPopWinValue":"{\"eventGenOpr\":2}"} yields 2.
	 */
	Object getEventGenOpr() {
		// 解析出来操作类型
		String option = (String)this.getView().getFormShowParameter().getCustomParam("option");
		if(StringUtils.isNotEmpty(option)) {
			Map optionMap = FahSerializeHelper.fromJsonString(option, Map.class);
			if(optionMap!=null && !optionMap.isEmpty()){
				Object varStr = Optional.ofNullable(optionMap.get("SubmitPopWinValue"))
						.orElseGet(()->optionMap.get("submitpopwinvalue"));
				if (StringUtils.isEmpty(varStr)){
					return optionMap.get("eventGenOpr");
				}
				Map returnParamMap = FahSerializeHelper.fromJsonString(String.valueOf(varStr),Map.class);
				return returnParamMap.get("eventGenOpr");
			}
		}
		return FahEventGenOprEnum.CREATE_EVENT_DELIVER_GL.getCode();
	}

}
