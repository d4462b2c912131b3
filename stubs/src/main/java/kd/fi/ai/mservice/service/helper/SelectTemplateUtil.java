/*
 * Stand-in for an engine of the wider product: the voucher template matcher. This plain stand-in
 * reads the templates (ai_vchtemplate) that pass the caller's filters, whose fields it knows by
 * their column names ("fsourcebill", "booktype.fbasedataid[.masterid]"), in id order; a template
 * matches every offered bill that is not yet matched by an earlier template.
 */
package kd.fi.ai.mservice.service.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VCHTemplate;

public class SelectTemplateUtil {
    private SelectTemplateUtil() {
    }

    public static List<VCHTemplate> getTemplateToList(String billEntityNumber, Collection<Object> billIds, List<QFilter> filters) {
        List<VCHTemplate> list = new ArrayList<>();
        for (DynamicObject t : BusinessDataServiceHelper.load("ai_vchtemplate", null, null, "id")) {
            if (passes(t, filters)) {
                VCHTemplate template = new VCHTemplate();
                template.setId(t.getLong("id"));
                template.setBillNo(t.getString("number"));
                template.setCreateOrgId(t.getLong("createorg_id"));
                list.add(template);
            }
        }
        return list;
    }

    /** A template passes when one of its book types (or, having none, the template alone) passes every filter. */
    private static boolean passes(DynamicObject t, List<QFilter> filters) {
        DynamicObjectCollection bookTypes = t.getDynamicObjectCollection("booktype");
        List<Object> candidates = new ArrayList<>();
        for (DynamicObject item : bookTypes) {
            candidates.add(item.get("fbasedataid_id"));
        }
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        for (Object bookType : candidates) {
            boolean all = true;
            for (QFilter f : filters) {
                if (!f.test(path -> path.startsWith("booktype.") ? bookType
                        : "fsourcebill".equals(path) ? t.get("sourcebill_id") : t.get(path))) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    public static List<VchTemplateMainData> matchTemplate(List<VchTemplateMainData> templates, String billEntityNumber, Set<Long> billIds) {
        Set<Long> matched = new HashSet<>();
        List<VchTemplateMainData> result = new ArrayList<>();
        for (VchTemplateMainData t : templates) {
            for (Long id : billIds) {
                if (matched.add(id)) {
                    t.getMatchSourcebillid().add(id);
                }
            }
            if (!t.getMatchSourcebillid().isEmpty()) {
                result.add(t);
            }
        }
        return result;
    }

}
