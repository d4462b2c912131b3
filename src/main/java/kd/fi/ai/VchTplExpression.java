/*
 * An expression of a voucher template or ledger rule: its kind, the expression text, its
 * translation into field names, and a localized description. It travels as JSON between the
 * formula editor and the pages that store it.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class VchTplExpression implements Serializable {
    private static final long serialVersionUID = 1L;
    private ExpressionType exprType;
    private String expression;
    private String exprTran;
    private LocaleString description = new LocaleString();

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return expression;
    }
}
