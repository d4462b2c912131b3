/*
 * Edits a formula text field when operator or operand buttons are pressed. It reads the cursor
 * position the client posted in the button's view state, splices text in at that position or
 * removes the last token before it, and writes the result back to the model. It then asks the
 * client to move the caret with a setTextareaCursorPosition action. getCursorIndex and
 * setCursorIndex read and write the caret around every edit, and the Operaters list decides where
 * a token ends when backspacing.
 */
package kd.fi.v2.fah.formplugin.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.fi.v2.fah.utils.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 公式录入支持类
 */
public class FahFormulaEditHelper {

    /**
     * 选择运算符号后的表达式公式操作，插入内容前后加空格
     *
     * @param view           当前视图
     * @param btnKey         拼接按钮Key
     * @param cmbControlName 文本框控件名称
     * @param str            拼接字符串
     */
    @SdkDeprecated
    public static void insertExpressionWithSpace(final IFormView view, final String btnKey, final String cmbControlName, final String str) {
        // Pads both sides with one space. When the field is blank, insertExpression trims the
        // padding so a new formula does not start with a space.
        insertExpression(view, btnKey, cmbControlName, " " + str + " ");
    }

    /**
     * 选择运算符号后的表达式公式操作
     *
     * @param view           当前视图
     * @param btnKey         拼接按钮名称Key
     * @param cmbControlName 文本框控件名称
     * @param str            拼接字符串
     */
    @SdkDeprecated
    public static void insertExpression(final IFormView view, final String btnKey, final String cmbControlName, final String str) {
        //最后修改位置
        int pos = getCursorIndex(view, btnKey, cmbControlName);
        // If the control is not a model property, the text is treated as empty and never written
        // back; only the caret action is sent.
        String pStr = view.getModel().getProperty(cmbControlName) == null ? "" : (String) view.getModel().getValue(cmbControlName);

        int focusPos = 0;

        // Example: text "a", cursor 1 and str " + " give "a + " with focus 4. Blank text with " +
        // " gives "+" with focus 1.
        if (StringUtils.isBlank(pStr)) {
            pStr = StringUtils.trim(str);
            focusPos = pStr.length();
        } else {
            pStr = FahFormulaEditHelper.insertCharacter(pStr, str, pos);
            focusPos = pos + str.length();
        }
        if (view.getModel().getProperty(cmbControlName) != null) {
            view.getModel().setValue(cmbControlName, pStr);
        }
        FahFormulaEditHelper.setCursorIndex(view, cmbControlName, focusPos);

    }

    /**
     * 删除表达式公式里光标前的最后一个操作数或操作符号
     *
     * @param view           当前视图
     * @param btnKey         拼接按钮名称Key
     * @param cmbControlName 文本框控件名称
     */
    @SdkDeprecated
    public static void backSpaceExpression(final IFormView view, final String btnKey, final String cmbControlName) {
        String pStr = (String) view.getModel().getValue(cmbControlName);

        if (StringUtils.isBlank(pStr)) {
            return; // 如果是空 直接直接返回
        }

        int pos = Math.min(getCursorIndex(view, btnKey, cmbControlName), pStr.length()); //获取焦点位置

        // The cursor from getCursorIndex splits the text, and only the part before the cursor is
        // searched for a token to remove.
        String pre = pStr.substring(0, pos);
        String post = pStr.substring(pos);

        String preDel = pre;
        // Operators are tried in list order, and each match narrows preDel to the text after its
        // last occurrence (the search skips position 0). If only whitespace follows, the operator
        // itself is the token. Example: "a + " leaves "  " after "+", so preDel becomes "+".
        for (String str : Operaters) {
            int index = preDel.lastIndexOf(str);
            if (index > 0) {
                preDel = preDel.substring(index + str.length());
                if (preDel.trim().isEmpty()) {
                    preDel = str;
                    break;
                }
            }
        }
        // Otherwise the last non-blank space-separated piece is the token. Example: "a + b"
        // narrows to " b" and the token is "b".
        String[] arr = preDel.split(" ");
        for (int i = arr.length - 1; i >= 0; i--) {
            if (!arr[i].trim().isEmpty()) {
                preDel = arr[i];
                break;
            }
        }

        // Cuts the prefix at the last occurrence of the token: "a + b" becomes "a + ", and "a + "
        // becomes "a ".
        pre = pre.substring(0, pre.lastIndexOf(preDel));

        pStr = pre + post;

        // The caret moves to the end of the shortened prefix, so the text after the cursor keeps
        // its place relative to it.
        if (pre.length() > 0) {
            pos = pre.length();
        } else {
            pos = 0;
        }

        view.getModel().setValue(cmbControlName, pStr);
        FahFormulaEditHelper.setCursorIndex(view, cmbControlName, pos);
    }

    /**
     * 表达式连接字符串
     *
     * @param pStr 表达式
     * @param str  本次插入的字符串
     * @param pos  焦点位置
     * @return 拼接后的表达式
     */
    @SdkDeprecated
    public static String insertCharacter(final String pStr, final String str, int pos) {
        // A position past the end is clamped to the length, so the string is appended.
        if (pStr.length() < pos) {
            pos = pStr.length();
        }
        StringBuilder newStr = new StringBuilder();
        for (int i = 0; i < pos; i++) {
            newStr.append(pStr.charAt(i));
        }
        newStr.append(str);
        for (int i = pos; i < pStr.length(); i++) {
            newStr.append(pStr.charAt(i));
        }

        return newStr.toString();
    }

    /**
     * 开放公式设置中, 获取最后修改字段的位置
     *
     * @param view              当前视图
     * @param appendButton      追加按钮
     * @param expressionControl 公式文本框控件
     * @return int
     */
    @SdkDeprecated
    public static int getCursorIndex(IFormView view, String appendButton, String expressionControl) {
        // Returns 0 when the control is not a model property. Otherwise the default is the end of
        // the current text, which is 0 when blank.
        if (view.getModel().getProperty(expressionControl) == null) {
            return 0;
        }
        int returnValue = -1;
        String pStr0 = (String) view.getModel().getValue(expressionControl);
        if (StringUtils.isBlank(pStr0)) {
            returnValue = 0;
        } else {
            returnValue = pStr0.length();
        }

        IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        Object postData = clientViewProxy.getViewState(appendButton);

        // Reads the button's posted view state. A position under the focus map keyed by the
        // control name takes precedence over one at the top level. The values are cast to Integer,
        // and with no match the end-of-text default stands.
        if (postData instanceof Map) {
            Map<String, Object> mapPostData = (Map<String, Object>) postData;
            Object focusPostData = mapPostData.get("focus");
            if (focusPostData instanceof Map) {
                Map<String, Object> focusMapPostData = (Map<String, Object>) focusPostData;
                if (focusMapPostData.get(expressionControl) != null) {
                    returnValue = (Integer) focusMapPostData.get(expressionControl);
                } else if (mapPostData.get(expressionControl) != null) {
                    returnValue = (Integer) mapPostData.get(expressionControl);
                }
            } else if (mapPostData.get(expressionControl) != null) {
                returnValue = (Integer) mapPostData.get(expressionControl);
            }
        }

        return returnValue;
    }

    /**
     * 开放公式设置中，设置公式操作后光标的停留位置信息
     *
     * @param view         当前视图
     * @param tstzontro    设置焦点的控件名
     * @param focusedIndex 焦点的位置
     */
    @SdkDeprecated
    public static void setCursorIndex(IFormView view, String tstzontro,
                                      int focusedIndex) {
        // The client needs both the target control key and the index to place the caret; they are
        // sent as ctrlKey and cursorIndex.
        Map<String, Object> cntlPoaredParams = new HashMap<>(4);
        cntlPoaredParams.put("ctrlKey", tstzontro);
        cntlPoaredParams.put("cursorIndex", focusedIndex);

        IClientViewProxy clientViewProxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        clientViewProxy.addAction("setTextareaCursorPosition", cntlPoaredParams);
    }

    /**
     * In backSpaceExpression these are applied in this order, and each match narrows the text left
     * for the next one. Reordering them can change which token is deleted.
     */
    private static final String[] Operaters = {"+", "-", "*", "/", "!=", "<>", "<=", ">=", "=", "<", ">"};
}
