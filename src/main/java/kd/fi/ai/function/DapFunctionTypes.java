/*
 * The functions voucher template formulas may call: the platform's common functions plus those
 * of voucher building, for bill sources ("type") or for event sources ("event").
 */
package kd.fi.ai.function;

import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;

public class DapFunctionTypes {
    private static final String GROUP = "Dap";

    public static FunctionTypes get(String kind) {
        FunctionTypes types = FunctionTypes.get();
        int index = types.getFunctionTypes().size();
        types.getFunctionGroups().add(new FunctionGroup(GROUP, "event".equals(kind) ? "事件函数" : "凭证模板函数"));
        types.getFunctionTypes().add(new FunctionType("GETMAPVALUE", GROUP, "映射取值", "GETMAPVALUE(mappingtype, value)", ++index));
        if ("event".equals(kind)) {
            types.getFunctionTypes().add(new FunctionType("GETEVENTVALUE", GROUP, "事件字段取值", "GETEVENTVALUE(field)", ++index));
        } else {
            types.getFunctionTypes().add(new FunctionType("GETBASEDATA", GROUP, "按编码取基础资料", "GETBASEDATA(entity, number)", ++index));
        }
        return types;
    }
}
