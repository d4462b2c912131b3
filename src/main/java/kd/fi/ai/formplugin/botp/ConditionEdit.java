/*
 * The base of the condition editors: a filter grid ("ffiltergrid") plus an expression
 * ("fexpression") built from operator buttons and the function dialog, with a description
 * ("fdescription"). The condition travels as CRCondition JSON; getFormulaObj reads the form back
 * into one, and tranFormula describes it: the filter rows' description, then the expression. A
 * click on a node of the field tree ("tv_fields") inserts the field at the cursor.
 */
package kd.fi.ai.formplugin.botp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.FuncSettingHelper;
import kd.fi.v2.fah.utils.StringUtils;

public class ConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    protected static final String KEY_EXPRESSION = "fexpression";
    protected static final String KEY_DESCRIPTION = "fdescription";
    protected static final String KEY_FILTERGRID = "ffiltergrid";
    protected static final String KEY_BTNFUNCTION = "btnfunction";
    /** Operator buttons and the text each one inserts at the cursor. */
    private static final String[][] OPERATORS = {{"btnadd", "+"}, {"btnsubtraction", "-"}, {"btnmultiplication", "*"},
            {"btndivison", "/"}, {"btnequal", "=="}, {"btnnotequal", "!="}, {"btnlessthen", "<"}, {"btnmorethen", ">"},
            {"btnlessequal", "<="}, {"btnmoreequal", ">="}, {"btnand", "and"}, {"btnor", "or"}, {"btnleft", "("},
            {"btnright", ")"}};

    @Override
    public void initialize() {
        TreeView fields = getControl("tv_fields");
        fields.addTreeNodeClickListener(this);
    }

    /** A click on a field node inserts the field's path (the part of the node id after '#') at the cursor. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String id = String.valueOf(e.getNodeId());
        FormulaEditHelper.insertExpression(getView(), "tv_fields", KEY_EXPRESSION, id.substring(id.indexOf('#') + 1));
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel", KEY_BTNFUNCTION);
        for (String[] op : OPERATORS) {
            addClickListeners(op[0]);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(key)) {
            getView().close();
        } else if (KEY_BTNFUNCTION.equals(key)) {
            showFuncSetting();
        } else {
            for (String[] op : OPERATORS) {
                if (op[0].equals(key)) {
                    FormulaEditHelper.insertExpressionWithSpace(getView(), key, KEY_EXPRESSION, op[1]);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (KEY_BTNFUNCTION.equals(e.getActionId()) && StringUtils.isNotBlank(e.getReturnData())) {
            FormulaEditHelper.insertExpression(getView(), KEY_BTNFUNCTION, KEY_EXPRESSION, e.getReturnData().toString());
        }
    }

    /** The condition in the JSON, or an empty one for blank JSON. */
    protected CRCondition deserialize(String json) {
        return StringUtils.isBlank(json) ? new CRCondition() : SerializationUtils.fromJsonString(json, CRCondition.class);
    }

    /** Copies the form's expression, description and, for a condition, the filter grid's rows into the formula. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) getModel().getValue(KEY_EXPRESSION));
        formula.getDescription().setLocaleValue((String) getModel().getValue(KEY_DESCRIPTION));
        if (formula instanceof CRCondition) {
            FilterGrid grid = getControl(KEY_FILTERGRID);
            ((CRCondition) formula).setFilterCondition(grid.getFilterGridState().getFilterCondition());
        }
    }

    protected String tranFormula(CRFormula formula) {
        List<String> parts = new ArrayList<>();
        FilterCondition filter = formula instanceof CRCondition ? ((CRCondition) formula).getFilterCondition() : null;
        if (filter != null && !filter.getFilterRow().isEmpty()) {
            parts.add(new FilterBuilder(null, filter).buildFilterScript()[1]);
        }
        if (StringUtils.isNotBlank(formula.getExpression())) {
            parts.add(formula.getExpression());
        }
        return StringUtils.join(parts, ResManager.loadKDString("且", "ConditionEdit_0", "fi-ai-formplugin"));
    }

    protected void showFuncSetting() {
        String funcsXML = FunctionTypes.serializeToXML(FunctionTypes.get());
        FuncSettingHelper.show(funcsXML, (String) getView().getFormShowParameter().getCustomParam("entitynumber"),
                (String) getView().getFormShowParameter().getCustomParam("treenodes"), null, getView(),
                new CloseCallBack(this, KEY_BTNFUNCTION));
    }
}
