/*
 * Stand-in for the host platform: the designer's formula dialog plugin. The formula travels as
 * CRFormula JSON; the expression ("fexpression") grows by operator buttons and clicks on the field
 * tree ("tv_fields"), each inserted at the cursor; getFormulaObj reads the expression and the
 * description ("fdescription") back into a formula. Cancel closes the dialog.
 */
package kd.bos.designer.botp;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRFormula;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener {
    protected static final String KEY_EXPRESSION = "fexpression";
    /** Operator buttons and the text each one inserts. */
    private static final String[][] OPERATORS = {{"btnadd", "+"}, {"btnsubtraction", "-"}, {"btnmultiplication", "*"},
            {"btndivison", "/"}, {"btnequal", "=="}, {"btnnotequal", "!="}, {"btnlessthen", "<"}, {"btnmorethen", ">"},
            {"btnlessequal", "<="}, {"btnmoreequal", ">="}, {"btnand", " and "}, {"btnor", " or "}, {"btnleft", "("},
            {"btnright", ")"}};

    @Override
    public void initialize() {
        TreeView fields = getControl("tv_fields");
        fields.addTreeNodeClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok", "btncancel", "btnfunction");
        for (String[] op : OPERATORS) {
            addClickListeners(op[0]);
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btncancel".equals(key)) {
            getView().close();
            return;
        }
        for (String[] op : OPERATORS) {
            if (op[0].equals(key)) {
                FormulaEditHelper.insertExpression(getView(), key, KEY_EXPRESSION, op[1]);
            }
        }
    }

    /** A click on a field node inserts the field's path (the part of the node id after '#'). */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String id = String.valueOf(e.getNodeId());
        FormulaEditHelper.insertExpression(getView(), "tv_fields", KEY_EXPRESSION, id.substring(id.indexOf('#') + 1));
    }

    /** The formula in the JSON, or an empty one for blank JSON. */
    protected CRFormula deserialize(String json) {
        return json == null || json.trim().isEmpty() ? new CRFormula() : SerializationUtils.fromJsonString(json, CRFormula.class);
    }

    /** Copies the form's expression and description into the formula. */
    protected void getFormulaObj(CRFormula formula) {
        formula.setExpression((String) getModel().getValue(KEY_EXPRESSION));
        formula.getDescription().setLocaleValue((String) getModel().getValue("fdescription"));
    }
}
