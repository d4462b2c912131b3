/* Stand-in for the host platform: the catalogue of formula functions and their groups, read from functiontypes.json; every
 * get() returns a fresh copy the caller may change. */
package kd.bos.entity.function;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionTypes {
    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        try (InputStream in = FunctionTypes.class.getClassLoader().getResourceAsStream("functiontypes.json")) {
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
            JSONObject json = JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            for (Object o : json.getJSONArray("groups")) {
                JSONObject g = (JSONObject) o;
                types.functionGroups.add(new FunctionGroup(g.getString("id"), new LocaleString(g.getString("name")), g.getIntValue("seq")));
            }
            for (Object o : json.getJSONArray("functions")) {
                JSONObject f = (JSONObject) o;
                types.functionTypes.add(new FunctionType(f.getString("id"), new LocaleString(f.getString("name")),
                        f.getString("group"), f.getIntValue("seq")));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return types;
    }

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    /** The functions of the catalogue; those of groups removed from getFunctionGroups() are left out. */
    public List<FunctionType> getFunctionTypes() {
        List<FunctionType> kept = new ArrayList<>();
        for (FunctionType f : functionTypes) {
            for (FunctionGroup g : functionGroups) {
                if (g.getId().equals(f.getGroupId())) {
                    kept.add(f);
                }
            }
        }
        functionTypes.retainAll(kept);
        return functionTypes;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (FunctionGroup g : types.getFunctionGroups()) {
            xml.append("<FunctionGroup Id=\"").append(g.getId()).append("\" Name=\"").append(g.getName()).append("\"/>");
        }
        for (FunctionType f : types.getFunctionTypes()) {
            xml.append("<FunctionType Id=\"").append(f.getId()).append("\" GroupId=\"").append(f.getGroupId()).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
