/*
 * An expression of a voucher template or rule: its kind, the expression text over field keys, its
 * translation into field captions, a short description and a localized description.
 */
package kd.fi.ai;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class VchTplExpression implements Serializable {
    private static final long serialVersionUID = 1L;
    private ExpressionType exprType;
    private String expression;
    private String exprTran;
    private String exprDesc;
    private LocaleString description;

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

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }
}
