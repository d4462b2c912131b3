/*
 * Maintains the entry grid of an account purpose form, where each row picks an account book and
 * shows details read from that book. The ids of books already picked are kept in the page cache as
 * a Base64-serialized set. afterBindData seeds that set from saved rows, and propertyChanged and
 * beforeDeleteRow keep it current. After each change the accountbook F7 filter is reset to exclude
 * the set, so one book cannot sit in two rows. Saving is blocked when the number is already used
 * by another account purpose.
 */
package kd.fi.v2.fah.formplugin.eventcenter;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.LicenseUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 使用目的编辑页
 *
 */
public class FahAccountPurposeEdit extends AbstractFormPlugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the account book column is handled; the first entry of the change set gives the
        // edited row and its old and new book.
        if("accountbook".equals(e.getProperty().getName())) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            int index = e.getChangeSet()[0].getRowIndex();

            //已选择账簿ID
            Set<Long> selectAcctbook = getSelectAcctbook();
            // This is a reference comparison: the row's display fields are refilled, or cleared
            // when the book is removed, whenever the value object differs.
            if(newValue != oldValue){
                setValueToEntry((DynamicObject)newValue,index);
            }
            // Swapping a book updates the set in place. For example, rows holding books 1 and 2
            // give {1, 2}; changing row 0 from 1 to 3 leaves {2, 3}, so book 1 becomes selectable
            // again and book 3 is hidden from other rows.
            if(null != oldValue) {
                selectAcctbook.remove(((DynamicObject)oldValue).getLong("id"));
            }
            if(null != newValue) {
                selectAcctbook.add(((DynamicObject)newValue).getLong("id"));
            }
            // The set is a deserialized copy, so it must be written back or the change is lost at
            // the next read.
            cacheSelectAcctbook(selectAcctbook);

            BasedataEdit acctBookEdit =(BasedataEdit) this.getControl("accountbook");
            //设置账簿字段不等于已选择字段值
            acctBookEdit.setQFilter(new QFilter("id","not in",selectAcctbook));
        }

    }

    /**
     * Reads the selected-book set from the page cache; when nothing is stored, it starts an empty
     * set and caches it at once.
     */
    private Set<Long> getSelectAcctbook(){
        Set<Long> selectAcctbook;
        if(!StringUtils.isEmpty(getPageCache().get("selectAcctbook"))){
            selectAcctbook = (Set<Long>)SerializationUtils.deSerializeFromBase64(getPageCache().get("selectAcctbook"));
        }
        else {
            selectAcctbook = new HashSet<>();
            cacheSelectAcctbook(selectAcctbook);
        }
        return selectAcctbook;
    }

    private void cacheSelectAcctbook(Set<Long> selectAcctbook){
        getPageCache().put("selectAcctbook",SerializationUtils.serializeToBase64(selectAcctbook));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // A new form has no saved rows, so the set is only seeded when existing data is opened.
        if (!OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus()))
        {
            Set<Long> selectAcctbook = getSelectAcctbook();

            for(int i = 0; i<this.getModel().getEntryRowCount("entryentity"); i++){
                DynamicObject accountBook = (DynamicObject)this.getModel().getValue("accountbook",i);
                //给页面其他字段赋值
                setValueToEntry(accountBook,i);
                //拼接SET
                selectAcctbook.add(accountBook.getLong("id"));
            }
            //已被引用时编码不可再编辑
            if(QueryServiceHelper.exists("fah_evt_acctgroup",new QFilter[]{new QFilter("acctpurpose.id","=",this.getModel().getValue("id"))})) {
                this.getView().setEnable(false, "number");
            }
            // The setValue calls made through setValueToEntry above mark the model as changed;
            // clearing the flag keeps merely opening the form from counting as an edit.
            this.getModel().setDataChanged(false);

            cacheSelectAcctbook(selectAcctbook);

            BasedataEdit acctBookEdit =(BasedataEdit) this.getControl("accountbook");
            //设置账簿字段不等于已选择字段值
            acctBookEdit.setQFilter(new QFilter("id","not in",selectAcctbook));
        }

        // The save button is shown in every status except view.
        if (!OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            getView().setVisible(true,"bar_save");
        }
    }

    /**
     * Copies the book's accounting system, book type, account table, period type, base currency
     * and exchange rate table names, and its organization id, into the given row. A null book
     * clears all seven fields.
     */
    private void setValueToEntry(DynamicObject value,int index){
        IDataModel dataModel = this.getModel();
        if(value == null){
            dataModel.setValue("accountingsys",null,index);
            dataModel.setValue("accountorg",null,index);
            dataModel.setValue("accounttype",null,index);
            dataModel.setValue("accounttable",null,index);
            dataModel.setValue("periodtype",null,index);
            dataModel.setValue("basecurrency",null,index);
            dataModel.setValue("exratetable",null,index);
        }else{
            dataModel.setValue("accountingsys",value.getString("accountingsys.name"),index);
            dataModel.setValue("accountorg",value.getLong("org.id"),index);
            dataModel.setValue("accounttype",value.getString("bookstype.name"),index);
            dataModel.setValue("accounttable",value.getString("accounttable.name"),index);
            dataModel.setValue("periodtype",value.getString("periodtype.name"),index);
            dataModel.setValue("basecurrency",value.getString("basecurrency.name"),index);
            dataModel.setValue("exratetable",value.getString("exratetable.name"),index);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Before saving, empty rows are dropped and the number is checked against other account
        // purposes, passing the current id. A repeated number cancels the save with a tip.
        if(args.getSource() instanceof Save){
            LicenseUtil.checkFahLicenseWithTips(this.getView());
            this.getModel().clearNoDataRow();
            if(FahMappingUtils.isNumberRepeat("fah_evt_accountpurpose",(String)this.getModel().getValue("number"),this.getModel().getValue("id"))){
                this.getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入。","FahAccountPurposeEdit_0","fi-ai-formplugin"));
                args.setCancel(true);
            }

        }

    }

    /**
     * 删除分录数组
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);

        // This runs before the rows are removed, so each deleted row's book id can still be read
        // and released from the set. The filter is then widened to match.
        int[] rowIndexs = e.getRowIndexs();
        Set<Long> selectAcctbook = getSelectAcctbook();
        for (int i : rowIndexs) {
            selectAcctbook.remove(this.getModel().getValue("accountbook_id",i));
        }

        cacheSelectAcctbook(selectAcctbook);
        BasedataEdit acctBookEdit =(BasedataEdit) this.getControl("accountbook");
        //设置账簿字段不等于已选择字段值
        acctBookEdit.setQFilter(new QFilter("id","not in",selectAcctbook));
    }

}
