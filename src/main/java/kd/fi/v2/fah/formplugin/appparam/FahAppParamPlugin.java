/*
 * Form plugin for the accounting hub's application parameter page. When the parameter data is
 * created, it fills in defaults and locks the new external data model switch on new clients. It
 * also ties the profit center accounting switch to the multi-select amount setting "multiamt".
 * Turning that switch on only takes effect through a confirm box whose callback id equals the
 * property name. Only a Yes answer keeps the switch on, adds preset amount 1 to "multiamt" and
 * rewrites the event line generation rules in their own transaction. Turning the switch off
 * removes that amount at once, with no prompt.
 */
package kd.fi.v2.fah.formplugin.appparam;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IParameterModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormDataModel;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.FahMultiAmountEnum;
import kd.fi.v2.fah.utils.ParamUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 会计中台应用参数设置插件
 */
public class FahAppParamPlugin extends AbstractFormPlugin {

	/**
	 * Guard for checkClientType: it is cleared before the setValue there, so the property change
	 * that call raises returns at once instead of running the check again. Once cleared, later
	 * changes of the switch also skip the check.
	 */
	private boolean userChange = true;

	@Override
	public void createNewData(BizDataEventArgs e) {
		super.createNewData(e);
		// Runs the upgrade initialisation check each time new parameter data is built, before the
		// defaults in afterCreateNewData are applied.
		ParamUtils.checkUpgradeInit();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 新旧版本客户端全新初始化需要强制开启新外部数据模型。旧版客户端升级控制使用新外部数据模型参数
		boolean isNewClient = ParamUtils.isNewClient();
		// On a new client the switch is disabled here, and checkClientType also forces it back to
		// true if it is changed anyway.
		if (isNewClient) {
			this.getView().setEnable(Boolean.FALSE, "usenewextdatamodel");
		}
		// 零金额生成分录参数未设置时，默认取总账参数
		FormDataModel source = (FormDataModel)e.getSource();
		// The event source is cast to IParameterModel to get the organisation, so the general
		// ledger default is looked up only when the stored value is null.
		String zeroAmountParam = Optional.ofNullable(source.getDataEntity().getString("allowzeroamountgenentry")).orElseGet(() -> ParamUtils.getGLZeroAmountParam(((IParameterModel)source).getOrgId()));
		source.getDataEntity().set("allowzeroamountgenentry", zeroAmountParam);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 两个客户端切换需要对应升级会计核算，需要禁止用户修改开关状态：usenewextdatamodel
		String propName = e.getProperty().getName();
		switch (propName) {
			case "usenewextdatamodel":
				// 两个启用状态下必须是开启
				this.checkClientType();
				break;
			case "enableprofitcenteramt":
				// 利润中心记账启用
				this.profitAmtChange(e);
			default:
				break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// The callback id is the one given to ConfirmCallBackListener in showProfitCenterConfirm.
		String key = event.getCallBackId();
		switch (key) {
			case "enableprofitcenteramt":
				// 利润中心记账启用
				if (event.getResult() == MessageBoxResult.Yes) {
					this.getModel().setValue("enableprofitcenteramt", Boolean.TRUE);
					this.updateMultiAmt(FahMultiAmountEnum.PRESET_AMT_1.getCode(), true);
					// 更新事件规则利润中心金额配置
					updateEvtGenRuleProfitAmtConfig();
				} else {
					// Any answer other than Yes, including closing the box, puts the switch back
					// to off.
					this.getModel().setValue("enableprofitcenteramt", Boolean.FALSE);
				}
				break;
			default:
				break;
		}
	}

	void checkClientType() {
		if (!this.userChange) {
			return;
		}
		this.userChange = false;
		boolean isNewClient = ParamUtils.isNewClient();
		if (isNewClient) {
			// 新版本客户端不允许修改
			this.getModel().setValue("usenewextdatamodel", Boolean.TRUE);
			this.getView().showErrorNotification(ResManager.loadKDString("不能修改系统参数“启用新外部数据模型”。",
				"FahAppParamPlugin_0", "fi-ai-formplugin",
				new Object[0]));
			return;
		}
	}

	/**
	 * 利润中心记账更改
	 */
	void profitAmtChange(final PropertyChangedArgs e) {
		// Reads the new value from the first change entry and unboxes it, so it relies on a
		// non-null boolean.
		boolean isSelected = (boolean)e.getChangeSet()[0].getNewValue();
		// 更改启用状态,弹窗提示用户
		if (isSelected) {
			showProfitCenterConfirm();
		} else {
			// Switching off needs no confirmation; preset amount 1 is removed from "multiamt"
			// right away.
			this.updateMultiAmt(FahMultiAmountEnum.PRESET_AMT_1.getCode(), false);
		}
	}

	void showProfitCenterConfirm() {
		this.getView().showConfirm(
				ResManager.loadKDString("利润中心记账启用并保存后将不允许关闭，并且事件规则利润中心金额配置将按原币金额默认设置，请慎重选择。确认是否修改？",
						"FahAppParamPlugin_1", "fi-ai-formplugin",
						new Object[0]),
				MessageBoxOptions.OKCancel, ConfirmTypes.Default,
				new ConfirmCallBackListener("enableprofitcenteramt", this));
	}

	/**
	 * 记账金额和业务表配置 联动
	 */
	void updateMultiAmt(String amtCode, boolean isAdd) {
		// 获取金额配置
		String multiAmt = (String)this.getModel().getValue("multiamt");
		// amtCode对应多选框的行索引
		int amtIdx = Integer.parseInt(amtCode);
		// 设置对应行的选中值
		String[] amtArr = getSelectedAmtArr(multiAmt);
		// The array is indexed by the code's numeric value, so adding a code that is already
		// present changes nothing. For example ",0," plus code "1" gives ",0,1,", and removing "1"
		// again gives ",0,".
		if (isAdd) {
			// 增加选项
			amtArr[amtIdx] = amtCode;
		} else {
			// 删除选项
			amtArr[amtIdx] = null;
		}
		// 选中的金额
		String multiAmtSelected = getMultiAmtStr(amtArr);
		// 回填记账金额
		this.getModel().setValue("multiamt", multiAmtSelected);
	}

	private String[] getSelectedAmtArr(String multiAmt) {
		// One slot per FahMultiAmountEnum value; a stored code that parses to a number at or above
		// that count throws ArrayIndexOutOfBoundsException.
		String[] amt = new String[FahMultiAmountEnum.values().length];
		if (StringUtils.isNotEmpty(multiAmt)) {
			// 字符串结构：,0,1,
			String[] split = multiAmt.split(",");
			for (String s : split) {
				if (StringUtils.isNotEmpty(s)) {
					// The leading and trailing commas split into empty strings, which are skipped
					// here.
					amt[Integer.parseInt(s)] = s;
				}
			}
		}
		return amt;
	}

	private String getMultiAmtStr(String[] amtArr) {
		StringBuilder showAmt = new StringBuilder(",");
		for (String s : amtArr) {
			if (StringUtils.isNotEmpty(s)) {
				showAmt.append(s).append(",");
			}
		}
		// With nothing selected the result is ",," rather than a single comma.
		if (showAmt.length() == 1) {
			showAmt.append(",");
		}
		return showAmt.toString();
	}

	/**
	 * 利润中心记账开启，更新规则利润中心金额配置
	 */
	void updateEvtGenRuleProfitAmtConfig() {
		// Runs in a new transaction of its own, so the rule update is committed when this block
		// ends, whether or not the parameter form is saved later.
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// Only rows whose second amount and currency ids are both 0 are filled, copying
				// the first pair into them; rows already set keep their values.
				DB.execute(FAHCommonConstant.AI, "update t_fah_evtline_gen_rule "
						+ "set famountid1=famountid, fcurrencyid1=fcurrencyid "
						+ "where famountid1 = 0 and fcurrencyid1 = 0");
			} catch (Exception ex) {
				// Marks the new transaction for rollback before rethrowing, so a failed update
				// leaves no partial change.
				txHandle.markRollback();
				throw ex;
			}
		}
	}
}
