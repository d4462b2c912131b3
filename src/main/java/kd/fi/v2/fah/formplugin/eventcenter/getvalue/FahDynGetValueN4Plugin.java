/*
 * Runs a tabbed dialog in which each type_option tab supplies a value in its own way: constant,
 * bill field tree, expression, mapping, relation, reference field, preset system field or
 * condition. FahDynGetValueN4Util does the actual work. After binding, the dialog shows the
 * allowed options and activates a default tab chosen from the view. Switching tabs confirms the
 * current child page without checking the result, closes the child pages, resets page data and
 * loads the new tab's content. OK confirms the active child page and, only if that succeeds,
 * closes the child pages, returns data to the parent and closes.
 */
package kd.fi.v2.fah.formplugin.eventcenter.getvalue;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.v2.fah.constant.enums.ExtractTypeEnum;

public class FahDynGetValueN4Plugin extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Key of the tab control whose selection decides which value source is shown.
     */
    private static final String type_option = "type_option";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
        Tab tab = this.getView().getControl(type_option);
        tab.addTabSelectListener(this);
        // The condition base-data field gets a before-F7 listener so its lookup list can be
        // filtered in beforeF7Select.
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl("xx_condition_extract");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caption is computed from the page cache and the show parameters and set on the show
        // parameter.
        String caption = FahDynGetValueN4Util.getCaption(this.getView().getPageCache(), this.getView().getFormShowParameter());
        // caption 单独设置
        this.getView().getFormShowParameter().setCaption(caption);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FahDynGetValueN4Util.showOptions(this.getView());
        // 选择默认页签
        ExtractTypeEnum typeEnum = FahDynGetValueN4Util.selectDefaultTab(this.getView());
        String tabKey = FahDynGetValueN4Util.getTabByType(typeEnum);
        Tab tab = this.getView().getControl(type_option);
        tab.activeTab(tabKey);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // currentTab in the page cache records the last tab handled, and selecting the same tab
        // again returns early so its child page is not reset.
        String curTab = getPageCache().get("currentTab");
        if (Objects.equals(curTab, tabKey)) {
            return;
        }
        getPageCache().put("currentTab", tabKey);
        // The current child page is confirmed with false and its result is ignored. Only the OK
        // button passes true and acts on the result.
        FahDynGetValueN4Util.clickChildPage_OK(this.getView(), false);
        // Old child pages are closed and the page data reset before the new tab's content is
        // opened, so content from the previous tab does not stay open.
        closeChildPage();
        FahDynGetValueN4Util.initPageData(this.getView());
        // The first four tab keys and the condition tab open a form inside the container named by
        // the tab key. The relation, reference and preset-field tabs fill content on this view
        // instead.
        switch (tabKey) {
            case "xx_fix_field_0":
                FahDynGetValueN4Util.showConstantForm(this, "xx_fix_field_0", getView(), ShowType.InContainer);
                break;
            case "xx_source_field_1":
                FahDynGetValueN4Util.showBillFieldTree(this, "xx_source_field_1", getView(), ShowType.InContainer);
                break;
            case "xx_expression_2":
                FahDynGetValueN4Util.showExpressionForm(this, "xx_expression_2", getView(), ShowType.InContainer);
                break;
            case "xx_mapping_3":
                FahDynGetValueN4Util.showMappingForm(this, "xx_mapping_3", getView(), ShowType.InContainer);
                break;
            case "xx_relation_8":
                FahDynGetValueN4Util.showRelationContent(this.getView());
                break;
            case "xx_ref_field_9":
                FahDynGetValueN4Util.showReferenceFieldContent(this.getView());
                break;
            case "xx_presetsysfield_10":
                FahDynGetValueN4Util.showPresetSysFieldContent(this.getView());
                break;
            case "xx_condition_11":
                FahDynGetValueN4Util.showConditionForm(this, "xx_condition_11", getView(), ShowType.InContainer);
                break;
            // An unknown tab key only updates currentTab.
            default:
                break;
        }
    }

    private void closeChildPage() {
        FahDynGetValueN4Util.closeChildPage(this.getView());
    }

    /**
     * 选择条件的时候,按当前页面参数过滤条件列表
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "xx_condition_extract":
                // The current selection's id is passed so that the helper can filter the condition
                // list for this field.
                Long pkId = (Long) this.getView().getModel().getValue("xx_condition_extract_id");
                FahDynGetValueN4Util.filterCondition(this, "xx_condition_extract", getPageCache(),
                        pkId, getView().getFormShowParameter(), (ListShowParameter) evt.getFormShowParameter());
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btncancel":
                // Cancel closes the child pages and then this dialog without returning data.
                closeChildPage();
                getView().close();
                break;
            case "btnok":
                // 子页面 点击确定
                if (FahDynGetValueN4Util.clickChildPage_OK(getView(), true)) {
                    // 返回数据前,删除所有子页面，再返回数据给主界面.
                    FahDynGetValueN4Util.closeChildPage(getView());
                    FahDynGetValueN4Util.returnDataToParent(getView());
                    // A failed confirm skips this whole block, so the dialog stays open and
                    // nothing is returned.
                    getView().close();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Every non-null close callback from the child forms is handed to the util together with
        // this view.
        if (null == closedCallBackEvent) {
            return;
        }
        FahDynGetValueN4Util.closedCallBack(closedCallBackEvent, getView());
    }
}
