/*
 * Fills the entryentity grid with the bills or vouchers tied to one request task. The request id
 * and eventGenOpr arrive as custom show parameters. The two GL post sync operations read vouchers
 * through FahExtDataRequestTaskDaoImpl. Every other operation reads bill ids per bill type, then
 * registered org and date settings, then display rows. Both paths end in buildEntry, which
 * replaces the grid rows. The refresh button repeats the same choice, and clicking a bill number
 * opens that bill read-only in a new tab.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.constant.enums.event.FahEventGenOprEnum;
import kd.fi.v2.fah.dao.event.FahRegBillDao;
import kd.fi.v2.fah.dao.task.FahRequestTaskDaoImpl;
import kd.fi.v2.fah.dto.RequestTaskBillDto;
import kd.fi.v2.fah.extdata.impr.common.dto.GlVoucherDataDTO;
import kd.fi.v2.fah.extdata.impr.dao.synclog.FahExtDataRequestTaskDaoImpl;

/**
 * @description: lists the source bills of a request task
 */
public class FahRequestTaskBillList extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Used only to log elapsed query and build times.
     */
    private static final Log logger = LogFactory.getLog(FahRequestTaskBillList.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // icon button: refresh and close
        this.addItemClickListeners(new String[]{"toolbarap"});
        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        // Hyperlink clicks go to hyperLinkClick, which acts only on the billnumber column.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The same branch appears under btn_refresh in itemClick; change both together so initial
        // load and refresh read the same source.
        if (null != getEventGenOpr()
                && (FahEventGenOprEnum.GL_POST_SYNC_EVENT == getEventGenOpr() || FahEventGenOprEnum.GL_REVERSE_POST_SYNC_EVENT == getEventGenOpr())
        ) {
            refreshExtDataList();
        } else {
            refreshList();
        }
    }

    private FahEventGenOprEnum getEventGenOpr() {
        Object eventGenOpr = this.getView().getFormShowParameter().getCustomParam("eventGenOpr");
        // With no eventGenOpr parameter the operation defaults to CREATE_EVENT_DELIVER_GL, which
        // takes the refreshList path.
        return (null == eventGenOpr) ? FahEventGenOprEnum.CREATE_EVENT_DELIVER_GL : FahEventGenOprEnum.byCode(String.valueOf(eventGenOpr));
    }

    /**
     * retrieval data by Request id
     */
    public void refreshList() {
        // The requestId parameter must be a Long; the cast in getRequestId fails on any other
        // type.
        Long requestId = getRequestId();
        // 1.retrieval src bill ids by request id, key is srcBillType, value is set of srcBillId
        long startTime = System.currentTimeMillis();
        Map<String, Set<Long>> map;
        // DELIVER_GL reads from the Xla query; every other operation on this path uses
        // queryBillInfoByRequestId.
        if (getEventGenOpr() == FahEventGenOprEnum.DELIVER_GL) {
            map = FahRequestTaskDaoImpl.queryBillInfoByRequestIdFromXla(requestId);
        } else {
            map = FahRequestTaskDaoImpl.queryBillInfoByRequestId(requestId);
        }
        // startTime is never reset, so each logged value is cumulative from the start of the
        // method.
        logger.info("querytime1:{}", System.currentTimeMillis() - startTime);
        // 2.retrieval the registered org and date info, key is srcBillType
        Map<String, PairTuple<String, String>> regInfo = FahRegBillDao.batchQuerySrcOrgAndSrcDate(map.keySet());
        logger.info("querytime2:{}", System.currentTimeMillis() - startTime);
        // 3.display bills' information
        List<RequestTaskBillDto> billListDisplayInfo = FahRequestTaskDaoImpl.getBillListDisplayInfo(regInfo, map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> new ArrayList<>(e.getValue()))));
        logger.info("querytime3:{}", System.currentTimeMillis() - startTime);
        // 4.fill the entry to display
        if (!billListDisplayInfo.isEmpty()) {
            buildEntry(billListDisplayInfo);
        }
        logger.info("querytime4:{}", System.currentTimeMillis() - startTime);
    }

    private void buildEntry(List<RequestTaskBillDto> billListDisplayInfo) {
        long startTime = System.currentTimeMillis();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Cleared first so a refresh replaces rows instead of appending them.
        model.deleteEntryData("entryentity");
        logger.info("querybuildtime1:{}", System.currentTimeMillis() - startTime);
        // Field order here must match the value order in each addRow call.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("billid", new Object[0]);
        setter.addField("org", new Object[0]);
        setter.addField("billtype", new Object[0]);
        setter.addField("billstatus", new Object[0]);
        setter.addField("billnumber", new Object[0]);
        setter.addField("sourcedate", new Object[0]);
        for (int i = 0; i < billListDisplayInfo.size(); i++) {
            setter.addRow(new Object[]{billListDisplayInfo.get(i).getId(), billListDisplayInfo.get(i).getOrgId(), billListDisplayInfo.get(i).getBillType(), billListDisplayInfo.get(i).getBillStatus(), billListDisplayInfo.get(i).getBillNumber(), billListDisplayInfo.get(i).getSrcDate()});
        }

        model.beginInit();
        // Rows are created in one batch between beginInit and endInit, the model's initialization
        // mode.
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        logger.info("querybuildtime2:{}", System.currentTimeMillis() - startTime);
    }

    private Long getRequestId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("requestId");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                if (null != getEventGenOpr()
                        && (FahEventGenOprEnum.GL_POST_SYNC_EVENT == getEventGenOpr() || FahEventGenOprEnum.GL_REVERSE_POST_SYNC_EVENT == getEventGenOpr())
                ) {
                    refreshExtDataList();
                } else {
                    refreshList();
                }
                break;

            case "btn_close":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        switch (key) {
            case "billnumber":
                int rowIndex = evt.getRowIndex();
                // billtype holds a bill type object; its id serves as the form id to open.
                Long billid = (Long) this.getModel().getValue("billid", rowIndex);
                String billType = ((DynamicObject) this.getModel().getValue("billtype", rowIndex)).getString("id");
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(billid);
                showParameter.setFormId(billType);
                // Opened read-only in a new main tab, leaving this list open.
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * retrieval data by Request id
     */
    public void refreshExtDataList() {
        Long requestId = getRequestId();
        FahExtDataRequestTaskDaoImpl dao = FahExtDataRequestTaskDaoImpl.getInstance();
        // The request id is used as the task id for the voucher query.
        List<GlVoucherDataDTO> voucherInfoList = dao.queryVoucherInfoByTaskId(requestId);
        List<RequestTaskBillDto> billListDisplayInfo = new ArrayList<>(voucherInfoList.size());

        for (GlVoucherDataDTO dto : voucherInfoList) {
            // Every row gets bill type gl_voucher, so the hyperlink opens the voucher form by
            // voucher id, with voucher number as bill number and booked date as source date.
            billListDisplayInfo.add(new RequestTaskBillDto(dto.getId(), dto.getOrgId(), "gl_voucher", dto.getBillStatus(), dto.getVoucherNo(), dto.getBookedDate()));
        }
        if (!billListDisplayInfo.isEmpty()) {
            buildEntry(billListDisplayInfo);
        }
    }
}
