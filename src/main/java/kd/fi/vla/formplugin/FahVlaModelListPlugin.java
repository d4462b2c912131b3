/*
 * Runs the list page for ledger models, adding two toolbar actions and a guard on deletion.
 * Publish gathers the selected primary keys and asks FahVLAStrucDao whether they may be published.
 * It then either publishes them through FahVlaStrucUtils or reports an error, and refreshes the
 * list in both cases. Sync runs a VLAInitialLoadingTask for each selected model in turn on the
 * current thread, using the Flush_All_Data rollback type. Before a Delete operation the plugin
 * checks each selected model for attached data and cancels the whole delete if any model has some.
 */
package kd.fi.vla.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.vla.fah.FahVlaStrucUtils;
import kd.fi.vla.fah.constant.enums.vla.VLARollbackType;
import kd.fi.vla.fah.dao.vla.FahVLAStrucDao;
import kd.fi.vla.fah.services.common.FahVLAServiceResultImpl;
import kd.fi.vla.fah.tasks.VLAInitialLoadingTask;

/**
 * 分户账模型的列表插件描述的类
 */
public class FahVlaModelListPlugin extends AbstractListPlugin {

	private static final Log logger = LogFactory.getLog(FahVlaModelListPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("publish", "synvlamodel");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// 发布按钮
		if ("publish".equalsIgnoreCase(evt.getItemKey())) {
			final ListSelectedRowCollection selectedRows = this.getSelectedRows();
			final List<Long> ids = selectedRows.stream()
				.map(m -> ObjectConverterFactory.getLong(m.getPrimaryKeyValue()))
				.collect(Collectors.toList());
			// When nothing is selected, a tip is shown and no check, publish or refresh happens.
			if (ids.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FahVlaStrucListPlugin_3", "fi-ai-formplugin", new Object[0]));
				return;
			}
			// The batch is all-or-nothing: publishVlaModel runs only when this check returns true
			// for the full id list; otherwise nothing is published and an error is shown.
			final Boolean notPublish = FahVLAStrucDao.checkStrucHasPublish(ids, false);
			if (notPublish) {
				FahVlaStrucUtils.publishVlaModel(ids, true);
				this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "FahVlaStrucEditPlugin_1", "fi-ai-formplugin", new Object[0]));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("选择的数据存在已发布数据。", "FahVlaStrucListPlugin_0", "fi-ai-formplugin", new Object[0]));
			}
			// The refresh runs after both success and error, so the list shows current states.
			this.getView().invokeOperation("refresh");
		} else if ("synvlamodel".equalsIgnoreCase(evt.getItemKey())) {
			final ListSelectedRowCollection selectedRows = this.getSelectedRows();
			if (selectedRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行数据。", "FahVlaModelListPlugin_1", "fi-ai-formplugin", new Object[0]));
				return;
			}
			// Each task's call() runs synchronously inside this loop, so models are synced in
			// selection order and the handler returns only after the last one finishes.
			for (ListSelectedRow selectedRow : selectedRows) {
				VLAInitialLoadingTask initialDataSyncTask = new VLAInitialLoadingTask(ObjectConverterFactory.getLong(selectedRow.getPrimaryKeyValue()), VLARollbackType.Flush_All_Data, Boolean.TRUE);
				try {
					FahVLAServiceResultImpl taskResult = (FahVLAServiceResultImpl) initialDataSyncTask.call();
					// 记录下来结果
					logger.info("synvlamodel---VLAInitialDataSyncTask Result={}", taskResult);
				} catch (Exception e) {
					// Any task failure is rethrown unchecked, which stops the loop, leaves later
					// models unsynced and skips the success message.
					throw new RuntimeException(e);
				}
			}
			this.getView().showSuccessNotification(ResManager.loadKDString("分户账初始化同步完成。", "FahVlaStrucListPlugin_2", "fi-ai-formplugin", new Object[0]));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof Delete) {
			final ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			if (listSelectedData.size() > 0) {
				final List<Long> modelIdCol = listSelectedData.stream().map(
					m -> ObjectConverterFactory.getLong(m.getPrimaryKeyValue())).collect(
					Collectors.toList());
				// Once a model is found with data, the || short-circuits and checkHasModelDataId
				// is not called for the remaining ids.
				Boolean hasModelDataId = false;
				for (Long modelId : modelIdCol) {
					hasModelDataId = hasModelDataId || FahVlaStrucUtils.checkHasModelDataId(modelId);
				}
				if (hasModelDataId) {
					this.getView().showTipNotification(ResManager.loadKDString("“分户账模型”的数据表已经接入数据信息，不能被删除。", "FahVlaStrucListPlugin_4", "fi-ai-formplugin", new Object[0]));
					// Cancelling stops the delete for every selected model, including those
					// without data.
					args.setCancel(true);
				}
			}
		}
	}
}
