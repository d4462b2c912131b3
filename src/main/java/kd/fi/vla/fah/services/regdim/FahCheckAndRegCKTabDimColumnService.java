/*
 * Registers the catalogue's dimensions in the universal journal stores: every dimension with a
 * wide-table column gets that column in t_fah_uj_main of each given database system where it is
 * missing. A dimension without a column name cannot be registered and is reported.
 */
package kd.fi.vla.fah.services.regdim;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.dao.service.AbstractDimVlaDataQueryDaoService;
import kd.fi.vla.fah.dao.service.FahDimVlaDataQueryDaoServiceFactory;

public class FahCheckAndRegCKTabDimColumnService {
    private static final Log LOG = LogFactory.getLog(FahCheckAndRegCKTabDimColumnService.class);
    private static final FahCheckAndRegCKTabDimColumnService INSTANCE = new FahCheckAndRegCKTabDimColumnService();

    public static FahCheckAndRegCKTabDimColumnService getInstance() {
        return INSTANCE;
    }

    /** Adds the missing columns; returns the problems found, one per line, or null when there are none. */
    public String batchCheckAndRegCKTabDimColumns(long requestTime, List<Long> databaseSystemIds) {
        List<String> problems = new ArrayList<>();
        List<DynamicObject> dims = new ArrayList<>();
        for (DynamicObject d : QueryServiceHelper.query("fah_ck_fulldimdata", "id,srcdimname,ujcolumn", null, "id")) {
            if (StringUtils.isBlank(d.getString("ujcolumn"))) {
                problems.add(String.format(ResManager.loadKDString("维度“%1$s”未设置大宽表列名，无法注册。", "FahCheckAndRegCKTabDimColumnService_0",
                        "fi-ai-business"), d.getString("srcdimname")));
            } else {
                dims.add(d);
            }
        }
        for (Long systemId : databaseSystemIds) {
            AbstractDimVlaDataQueryDaoService dao = FahDimVlaDataQueryDaoServiceFactory.getDaoService(systemId);
            List<String> columns = Arrays.asList(dao.getColumns("t_fah_uj_main"));
            for (DynamicObject d : dims) {
                String column = d.getString("ujcolumn").toLowerCase(Locale.ROOT);
                if (!columns.contains(column)) {
                    dao.execute(dao.addDimColumnSql("t_fah_uj_main", column), null);
                    LOG.info("registered dimension column {} in system {} at {}", column, systemId, requestTime);
                }
            }
        }
        return problems.isEmpty() ? null : String.join("\n", problems);
    }
}
