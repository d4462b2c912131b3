/*
 * Turns a field path picked in a bill field tree into its readable name: the captions of the
 * entry (for an entry field) and of each field along the path, joined by dots, such as
 * "Entry.Material.Name". A reference field's id reads as its number and name; a path that starts
 * with a further entity of the tree is resolved in that entity.
 */
package kd.fi.v2.fah.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.model.common.PairTuple;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.datasource.FahQueryEntitySrcType;
import kd.fi.v2.fah.dvf.params.DVFEntityFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFFieldFilterInfo;
import kd.fi.v2.fah.dvf.params.DVFPropWinInputParam;
import kd.fi.v2.fah.utils.meta.FahEntityMetaHelper;

public class TreeBuildUtils2 {

    private TreeBuildUtils2() {
    }

    /** The path with its readable name; an empty path or no parameter gives an empty name. */
    public static PairTuple<String, String> getTransLongName(String path, DVFPropWinInputParam param) {
        if (StringUtils.isEmpty(path) || param == null || param.getMainEntityInfo() == null) {
            return new PairTuple<>(path, "");
        }
        Long refFldCfgId = ObjectConverterFactory.getLong(path);
        if (refFldCfgId != null && StringUtils.isNumeric(path)) {
            DynamicObject ref = QueryServiceHelper.queryOne("fah_dvf_ref_expr", "number,name",
                    new QFilter[]{new QFilter("exprdvfcfgid", "=", refFldCfgId)});
            return new PairTuple<>(path, ref == null ? "" : ref.getString("number") + "." + ref.getString("name"));
        }
        String first = path.split("\\.")[0];
        List<PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo>> exts = param.getExtEntities();
        for (PairTuple<DVFEntityFilterInfo, DVFFieldFilterInfo> ext : exts) {
            if (first.equals(ext.getKey().getEntityType()) && path.length() > first.length()) {
                return new PairTuple<>(path, longName(first, path.substring(first.length() + 1)));
            }
        }
        return new PairTuple<>(path, longName(param.getMainEntityInfo().getEntityType(), path));
    }

    static String longName(String entity, String path) {
        MainEntityType type = FahQueryEntitySrcType.getMainEntityType(entity);
        if (type == null) {
            return "";
        }
        StringBuilder name = new StringBuilder();
        IDataEntityProperty first = type.findProperty(path.split("\\.")[0]);
        if (first != null && first.getParent() instanceof EntryType) {
            name.append(first.getParent().getDisplayName().getLocaleValue()).append('.');
        } else if (type.getAllEntities().get(path.split("\\.")[0]) instanceof EntryType) {
            name.append(type.getAllEntities().get(path.split("\\.")[0]).getDisplayName().getLocaleValue()).append('.');
        }
        FahEntityMetaHelper.findField(type, path, p -> name.append(p.getDisplayName() == null ? p.getName()
                : p.getDisplayName().getLocaleValue()).append('.'));
        if (name.length() > 0 && name.charAt(name.length() - 1) == '.') {
            name.deleteCharAt(name.length() - 1);
        }
        return name.toString();
    }
}
