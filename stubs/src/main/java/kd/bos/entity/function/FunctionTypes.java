/*
 * Stand-in for the host platform: a set of function groups and functions for the expression
 * editors, and its XML form as the editors receive it. get() and getCommonFuncs() give the
 * platform's common functions: maths, text, date and the common judgements.
 */
package kd.bos.entity.function;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FunctionTypes implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    /** The platform's functions. */
    public static FunctionTypes get() {
        return getCommonFuncs();
    }

    /** The common functions, grouped. */
    public static FunctionTypes getCommonFuncs() {
        FunctionTypes t = new FunctionTypes();
        t.functionGroups.add(new FunctionGroup("Common", "常用"));
        t.functionGroups.add(new FunctionGroup("Math", "数学函数"));
        t.functionGroups.add(new FunctionGroup("String", "文本函数"));
        t.functionGroups.add(new FunctionGroup("DateTime", "日期函数"));
        t.functionTypes.add(new FunctionType("IIF", "Common", "条件取值", "IIF(condition, a, b)", 1));
        t.functionTypes.add(new FunctionType("ISNULL", "Common", "为空取默认", "ISNULL(value, default)", 2));
        t.functionTypes.add(new FunctionType("ABS", "Math", "绝对值", "ABS(x)", 3));
        t.functionTypes.add(new FunctionType("ROUND", "Math", "四舍五入", "ROUND(x, n)", 4));
        t.functionTypes.add(new FunctionType("CONCAT", "String", "连接", "CONCAT(a, b)", 5));
        t.functionTypes.add(new FunctionType("SUBSTRING", "String", "截取", "SUBSTRING(s, start, length)", 6));
        t.functionTypes.add(new FunctionType("TODAY", "DateTime", "当前日期", "TODAY()", 7));
        t.functionTypes.add(new FunctionType("DATEADD", "DateTime", "日期加减", "DATEADD(date, days)", 8));
        return t;
    }

    /** The XML the expression editors read: one group element per group, with its functions inside. */
    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (FunctionGroup g : types.functionGroups) {
            xml.append("<FunctionGroup id=\"").append(esc(g.getId())).append("\" name=\"").append(esc(g.getName())).append("\">");
            for (FunctionType f : types.functionTypes) {
                if (g.getId() != null && g.getId().equals(f.getGroupId())) {
                    xml.append("<FunctionType id=\"").append(esc(f.getId())).append("\" name=\"").append(esc(f.getName()))
                            .append("\" syntax=\"").append(esc(f.getSyntax())).append("\"/>");
                }
            }
            xml.append("</FunctionGroup>");
        }
        return xml.append("</FunctionTypes>").toString();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
