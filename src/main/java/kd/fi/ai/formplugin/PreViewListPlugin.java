/*
 * Fills a grid with voucher previews and opens one voucher's preview when its bill number link is
 * clicked. afterBindData decodes the "voucher" custom parameter, which is a JSON object mapping a
 * bill number to a serialized GLVoucher, and writes one grid row per entry. hyperLinkClick decodes
 * the same parameter again and uses the clicked row's bill number to find that voucher's JSON.
 * Rows are matched back to vouchers by bill number, not by position, so both paths rely on the
 * parameter staying the same between binding and clicking.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 预览凭证列表
 **/
public class PreViewListPlugin extends AbstractListPlugin implements ClickListener, RowClickEventListener, HyperLinkClickListener, ItemClickListener {

    /**
     * Field key of the bill number column. It is the hyperlink column and also the lookup key into
     * the voucher map.
     */
    private static final String BILLNO = "billno";

    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The hyperlink listener is attached to the grid control so that link clicks in its cells
        // reach hyperLinkClick.
        EntryGrid entryGrid = (EntryGrid) getView().getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String vouchers = (String)customParams.get("voucher");
        // When the parameter is missing or empty, no rows are created and the grid stays empty.
        if (StringUtils.isNotEmpty(vouchers)) {
            Map<String, String> map = (Map<String,String>)SerializationUtils.fromJsonString(vouchers, Map.class);
            // All rows are created first from the map size, so row indexes 0 to size-1 exist
            // before buildPreViewInfo writes into them. For example, three vouchers give rows 0, 1
            // and 2, filled in map iteration order.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, map.size());
            // The values are written between beginInit and endInit as one batch of initial data,
            // and updateView then sends the filled grid to the client.
            this.getModel().beginInit();
            int rowIndex = 0;
            for (Map.Entry<String, String> entry : map.entrySet()) {
                buildPreViewInfo(entry.getKey(), entry.getValue(), rowIndex);
                rowIndex++;
            }
            this.getModel().endInit();
            this.getView().updateView(ENTRYENTITY);
        }
    }

    /**
     * Copies one voucher's header fields into the given row. The bill number comes from the map
     * key, not from the voucher JSON.
     */
    private void buildPreViewInfo(String number , String voucher, int rowIndex) {
        GLVoucher glVoucher = SerializationUtils.fromJsonString(voucher, GLVoucher.class);
        IDataModel model = this.getModel();
        model.setValue(BILLNO, number, rowIndex);
        model.setValue("sourcebillno", glVoucher.getSourceBillNo(), rowIndex);
        model.setValue("sourcebill", glVoucher.getSourceBill(), rowIndex);
        model.setValue("org", glVoucher.getOrgId(), rowIndex);
        model.setValue("booktype", glVoucher.getBookTypeId(), rowIndex);
        model.setValue("vouchertype", glVoucher.getVchTypeId(), rowIndex);
        model.setValue("bizdate", glVoucher.getBizDate(), rowIndex);
        model.setValue("bookeddate", glVoucher.getBookedDate(), rowIndex);
        model.setValue("vdescription", glVoucher.getDescription(), rowIndex);
        model.setValue("debitlocamount", glVoucher.getDebitlocamount(), rowIndex);
        model.setValue("creditlocamount", glVoucher.getCreditlocamount(), rowIndex);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {

        if (BILLNO.equals(evt.getFieldName())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String vouchers = (String)customParams.get("voucher");
            // The parameter is decoded again here rather than cached, so the lookup uses the same
            // map that built the rows.
            Map<String, String> map = (Map<String,String>)SerializationUtils.fromJsonString(vouchers, Map.class);
            int rowIndex = evt.getRowIndex();
            String billNo = (String) this.getModel().getValue(BILLNO, rowIndex);
            FormShowParameter form = new FormShowParameter();
            form.setFormId("ai_previewvoucher");
            // Only the clicked voucher's JSON is passed on. The other parameters are forwarded
            // unchanged from this page's own parameters.
            form.setCustomParam("voucher", map.get(billNo));
            form.setCustomParam("entityname", customParams.get("entityname"));
            form.setCustomParam("isevent", customParams.get("isevent"));
            form.setCustomParam("billId", customParams.get("billId"));
            form.setCustomParam("tempId", customParams.get("tempId"));
            form.setCustomParam("preView_operateKey", customParams.get("preView_operateKey"));
            form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The preview opens in a new main tab in view status.
            form.setStatus(OperationStatus.VIEW);
            this.getView().showForm(form);
        }
    }
}
