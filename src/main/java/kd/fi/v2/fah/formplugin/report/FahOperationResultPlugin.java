/*
 * Shows an operation result dialog. On creation it fills the title from the caller's custom
 * parameters. When an error message was passed, it turns that message into readable text in the
 * content field, sets the subtitle and decides whether the more button shows. Each of the two
 * buttons opens another form through the parent page and then closes this dialog: the view report
 * button forwards the request id and preview flag, and the more button forwards the pk numbers and
 * operation name.
 */
package kd.fi.v2.fah.formplugin.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.session.SystemPropertyUtils;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

public class FahOperationResultPlugin extends AbstractFormPlugin {
	public static final String BTN_MORE = "btnmore";
	public static final String BTN_VIEW_REPORT = "btnviewreport";

	public static final String KEY_SUBTITLE = "fsubtitle";
	public static final String KEY_TITLE = "ftitle";
	public static final String KEY_CONTENT = "content";

	public static final String PARAM_TITLE = "title";
	public static final String PARAM_ERROR_MSG = "errorMsg";
	public static final String PARAM_HAS_MORE = "hasMore";
	public static final String PARAM_MESSAGE = "message";
	public static final String PARAM_REQUEST_ID = "requestId";
	public static final String PARAM_IS_PREVIEW = "isPreview";
	public static final String PARAM_PK_NUMBERS = "pkNumbers";
	public static final String PARAM_OPERATE_NAME = "operateName";

	@Override
	public void initialize() {

		this.addClickListeners(new String[]{BTN_MORE, BTN_VIEW_REPORT});
	}

	@Override
	public void afterCreateNewData(EventObject evt) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Label label = this.getControl(KEY_TITLE);
		label.setText((String) parameter.getCustomParam(PARAM_TITLE));

		// Everything below, including hiding the more button unless hasMore is true and the
		// subtitle handling, runs only when an error message was passed.
		Object errObj = parameter.getCustomParam(PARAM_ERROR_MSG);
		if (errObj!=null) {
			StringBuilder val = new StringBuilder();
			List<Map<String, Object>> contentList = new ArrayList<>(1);

			// A list parameter gives one output line per entry, and a string parameter gives a
			// single block. Text holding both a msgcode and a msg JSON key is reduced to its msg
			// value. Other text is kept as is in the list case, or run through extractMessage in
			// the string case.
			if (errObj instanceof List<?>) {
				List<String> list = (List<String>) errObj;
				for (String text :list) {
					if (text != null && text.contains("\"msgcode\":") && text.contains("\"msg\":")) {
						val.append(analysisContent(text, contentList)).append(System.lineSeparator());
					} else {
						val.append(text).append(System.lineSeparator());
					}
				}
			} else {
				String errStr = (String) errObj;
				if (errStr.contains("\"msgcode\":") && errStr.contains("\"msg\":")) {
					val.append(analysisContent(errStr, contentList));
				} else {
					val.append(extractMessage(errStr));
				}
			}

			this.getModel().setValue(KEY_CONTENT, val.toString());

			if (Boolean.TRUE != parameter.getCustomParam(PARAM_HAS_MORE)) {
				this.getView().setVisible(false, BTN_MORE);
			}

			Label subtitle = this.getControl(KEY_SUBTITLE);
			String message = (String) parameter.getCustomParam(PARAM_MESSAGE);
			// A blank or missing message hides the subtitle label; otherwise the label is made
			// visible with the message.
			if (StringUtils.isBlank(message)) {
				this.getView().setVisible(false, KEY_SUBTITLE);
			} else {
				this.getView().setVisible(true, KEY_SUBTITLE);
				subtitle.setText(message);
			}
		}
	}


	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
			case BTN_VIEW_REPORT:
				showRequestTask(this.getView());
				break;
			case BTN_MORE:
				showMoreError();
				break;
		}
	}

	/**
	 * Parses the JSON text into a map and returns its msg value, or an empty string when msg is
	 * absent. It also adds a display entry with msg, detail and a default message type to
	 * contentList. The msgcode and href are added to that entry unless the tenant's bos.hottips.on
	 * property equals FALSE, ignoring case.
	 */
	private String analysisContent(String text, List<Map<String, Object>> contentList) {
		Map<String, Object> map = new HashMap<>(5);
		Map<String, String> postMap = SerializationUtils.fromJsonString(text, Map.class);
		String msgCode = postMap.get("msgcode");
		String msg = postMap.get("msg") == null ? "" : postMap.get("msg");
		String tenantId = RequestContext.get().getTenantId();
		String tipsOn = SystemPropertyUtils.getProptyByTenant("bos.hottips.on", tenantId);
		if (!"FALSE".equalsIgnoreCase(tipsOn)) {
			map.put("msgcode", msgCode);
			map.put("href", postMap.get("href"));
		}

		map.put("msg", msg);
		map.put("detail", msg);
		map.put("messageType", MessageTypes.Default);

		contentList.add(map);
		return msg;
	}

	/**
	 * 提取第一个'>'之后按<br/>分隔的各行文字（末段不取）
	 */
	private String extractMessage(String errStr) {
		// Example: "x>a<br/>b<br/>c" keeps "a<br/>b<br/>c", splits it into a, b and c, and returns
		// a and b joined by the line separator, dropping c. Text with no '>' is processed whole,
		// because -1 plus one is zero. A single segment is returned alone, since the loop then
		// never runs.
		int index = errStr.indexOf('>');
		if (index == 0) {
			return errStr;
		}

		String[] lines = StringUtils.substring(errStr, errStr.indexOf('>') + 1).split("<br/>");
		StringBuilder val = new StringBuilder();
		val.append(lines[0]);
		for (int i = 1; i < lines.length - 1; i++) {
			val.append(System.lineSeparator());
			val.append(lines[i]);
		}
		return val.toString();
	}

    public static Long getRequestId(IFormView view) {
		return ObjectConverterFactory.getLong(view.getFormShowParameter().getCustomParam(PARAM_REQUEST_ID), 0L);
	}

	public static Boolean getIsPreview(IFormView view) {
		return ObjectConverterFactory.getBoolean(view.getFormShowParameter().getCustomParam(PARAM_IS_PREVIEW), false);
	}

	/**
	 * 打开请求任务情况
	 */
	private static void showRequestTask(IFormView view) {
		// The result form is opened from the parent page rather than from this dialog. The
		// parent's form action is sent to the client before this view closes, so the new tab still
		// appears after the dialog is gone.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("fah_gen_result");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setCustomParam(PARAM_REQUEST_ID, getRequestId(view));
		showParameter.setCustomParam("isPreview",getIsPreview(view));

		IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		parentView.showForm(showParameter);
		view.sendFormAction(parentView);
		view.close();
	}

	public void showMoreError() {
		FormShowParameter param = this.getView().getFormShowParameter();
		IFormView view = getView();
		// Same parent-page pattern as showRequestTask, but modal, and it passes on the pk numbers
		// and operation name this dialog received.
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("ide_showoperationresult");

		parameter.setCustomParam(PARAM_PK_NUMBERS, param.getCustomParam(PARAM_PK_NUMBERS));
		parameter.setCustomParam(PARAM_OPERATE_NAME, param.getCustomParam(PARAM_OPERATE_NAME));

		IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
		parentView.showForm(parameter);
		// 从后端向前端发送插件动作
		view.sendFormAction(parentView);
		view.close();

	}
}
