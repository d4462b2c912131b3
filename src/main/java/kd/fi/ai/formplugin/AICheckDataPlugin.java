/*
 * Form plugin for a maintenance page whose buttons each open a check or repair form.
 * registerListener subscribes this plugin to eight buttons, and click dispatches on the control
 * key to checkPage. checkPage receives a target form id and a flag that chooses between a new main
 * tab and a modal dialog.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AICheckDataPlugin extends AbstractFormPlugin { //NOSONAR

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button btna = this.getControl("btna");
        btna.addClickListener(this);

        Button btnb = this.getControl("btnb");
        btnb.addClickListener(this);

        Button btnc = this.getControl("btnc");
        btnc.addClickListener(this);

        Button btnd = this.getControl("btnd");
        btnd.addClickListener(this);

        Button btnid = this.getControl("btnid");
        btnid.addClickListener(this);

        Button btnaccount = this.getControl("btnaccount");
        btnaccount.addClickListener(this);

        Button btndapw = this.getControl("btndapw");
        btndapw.addClickListener(this);

        Button btnWBVchNo = this.getControl("btnwbvchno"); // 外部报表单号修复
        btnWBVchNo.addClickListener(this);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Keys not listed fall to default and do nothing. btna only shows a message.
        switch (key) {
            case "btna":
                this.getView().showMessage("Not yet implemented");
                break;
            case "btnb":
                this.checkPage("ai_autochecktool", true);
                break;
            case "btnc":
                this.checkPage("ai_dapshujuxiufu", false);
                break;
            case "btnd":
                this.checkPage("ai_dagoushuju", false);
                break;
            case "btnaccount":
                this.checkPage("ai_repairaccount", true);
                break;
            case "btndapw":
                this.checkPage("ai_clearDapwhite", true);
                break;
            case "btnid":
                this.checkPage("ai_xiufuvchtemplateid", false);
                break;
            case "btnwbvchno":
                this.checkPage("ai_dapwbreportvchno", true);
                break;
            default:
                break;
        }
    }

    /**
     * The caller's page id is passed as custom parameter "pageId" so the opened form can refer
     * back to this page.
     */
    private void checkPage(String pageId, Boolean openNewPage) {
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId(pageId);
        formShow.setCustomParam("pageId", this.getView().getPageId());
        // The Boolean is auto-unboxed: true opens a new main tab and false opens a modal dialog.
        if (openNewPage) {
            formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        } else {
            formShow.getOpenStyle().setShowType(ShowType.Modal);
        }
        this.getView().showForm(formShow);
    }
}
