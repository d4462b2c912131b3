/*
 * The initial-balance import. The template workbook has the columns organisation number, book
 * type number, account number, debit and credit, then one column per registered dimension (headed
 * by the dimension's name, holding the number of its value). Importing checks each row, keeps the
 * rows that pass in t_fah_uj_initbalance (with their dimension values) under the import's log
 * number, and reports every row it rejects with its row number and reason.
 */
package kd.fi.vla.fah.services;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FAHCommonConstant;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.utils.StringUtils;
import kd.fi.vla.fah.common.FahInitBalanceResult;
import kd.fi.vla.fah.dao.FahInitBalanceDao;

public class FahInitBalanceService {
    /**
     * The five fixed template columns, in order. Their count (5) is where dimension columns start,
     * both when the template is written and when the header row is read. Adding or reordering an
     * entry also moves the amount cells, which the import reads at indexes 3 and 4.
     */
    private static final String[] HEADERS = {"组织编码", "账簿类型编码", "科目编码", "借方金额", "贷方金额"};

    private FahInitBalanceService() {
    }

    /**
     * Dimensions are listed in id order and kept only if they have a wide-table column name. This
     * one list gives the template its extra headers and gives the import its header names to
     * match. A template made before the catalogue changed can therefore carry headers that no
     * longer match.
     */
    private static List<DynamicObject> registeredDims() {
        List<DynamicObject> dims = new ArrayList<>();
        for (DynamicObject d : QueryServiceHelper.query("fah_ck_fulldimdata", "id,srcdimname,dimdatatype,refbaseprop.id,ujcolumn", null, "id")) {
            if (StringUtils.isNotBlank(d.getString("ujcolumn"))) {
                dims.add(d);
            }
        }
        return dims;
    }

    /** Writes the template workbook to the temporary file cache and returns its download url. */
    public static String generateExcelUrl() {
        // Try-with-resources closes the workbook and the byte stream even when writing fails; the
        // IOException is rethrown unchecked.
        try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Row header = wb.createSheet("initbalance").createRow(0);
            int col = 0;
            for (String h : HEADERS) {
                header.createCell(col++).setCellValue(h);
            }
            for (DynamicObject d : registeredDims()) {
                header.createCell(col++).setCellValue(d.getString("srcdimname"));
            }
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl("fah_initbalance_template.xlsx", new ByteArrayInputStream(out.toByteArray()), 7200);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Numeric cells go through BigDecimal with trailing zeros stripped, so a code typed as a
     * number, stored as 1001.0, comes back as "1001" and can match a number. A missing cell gives
     * "" and any other cell gives its trimmed toString.
     */
    private static String text(Row row, int col) {
        Cell c = row.getCell(col);
        if (c == null) {
            return "";
        }
        if (c.getCellType() == CellType.NUMERIC) {
            BigDecimal v = BigDecimal.valueOf(c.getNumericCellValue());
            return v.stripTrailingZeros().toPlainString();
        }
        return c.toString().trim();
    }

    /**
     * Returns the id of the entity row whose number equals the given text, or null when no row is
     * found.
     */
    private static Long idOf(String entity, String number) {
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter[]{new QFilter("number", "=", number)});
        return found == null ? null : found.getLong("id");
    }

    /** The account of this number in the account table of the org's book of this type (in any table when there is no such book). */
    private static Long accountOf(Long org, Long bookType, String number) {
        // The account number is always matched. It is narrowed to the book's account table only
        // when a book of that org and type exists, so an unresolved org or book type falls back to
        // the number alone.
        QFilter filter = new QFilter("number", "=", number);
        DynamicObject book = QueryServiceHelper.queryOne("gl_accountbook", "accounttable.id",
                new QFilter[]{new QFilter("org", "=", org), new QFilter("bookstype", "=", bookType)});
        if (book != null) {
            filter.and(new QFilter("accounttable", "=", book.getLong("accounttable.id")));
        }
        DynamicObject found = QueryServiceHelper.queryOne("bd_accountview", "id", new QFilter[]{filter});
        return found == null ? null : found.getLong("id");
    }

    /** Imports the workbook's first sheet into the result's log number; the result gets the count, status and rejections. */
    public static void importInitBalanceData(Workbook workbook, String taskTag, FahInitBalanceResult result) {
        if (workbook == null) {
            throw new KDBizException(ResManager.loadKDString("文件格式错误，必须为xls或xlsx文件。", "FahInitBalanceService_0", "fi-ai-business"));
        }
        Sheet sheet = workbook.getSheetAt(0);
        Row header = sheet.getRow(0);
        // Maps a column index to its dimension. If two dimensions share a name, put keeps the
        // later one in id order. Headers that match no dimension are ignored, and a missing header
        // row gives no dimension columns.
        Map<Integer, DynamicObject> dimColumns = new LinkedHashMap<>();
        List<DynamicObject> dims = registeredDims();
        // getLastCellNum is one past the last cell index, so `<` still reaches the final header.
        for (int col = HEADERS.length; header != null && col < header.getLastCellNum(); col++) {
            for (DynamicObject d : dims) {
                if (d.getString("srcdimname").equals(text(header, col))) {
                    dimColumns.put(col, d);
                }
            }
        }
        int imported = 0;
        // Row 0 is the header, and getLastRowNum is inclusive. A row with both organisation and
        // account empty is skipped silently: it is neither counted nor reported.
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null || text(row, 0).isEmpty() && text(row, 2).isEmpty()) {
                continue;
            }
            List<String> errors = new ArrayList<>();
            // Every lookup runs before any check, so a row reports all of its problems at once;
            // accountOf runs even when org or bookType is null.
            Long org = idOf("bos_org", text(row, 0));
            Long bookType = idOf("bd_accountbookstype", text(row, 1));
            Long account = accountOf(org, bookType, text(row, 2));
            if (org == null) {
                errors.add(String.format(ResManager.loadKDString("组织编码“%1$s”不存在", "FahInitBalanceService_1", "fi-ai-business"), text(row, 0)));
            }
            if (bookType == null) {
                errors.add(String.format(ResManager.loadKDString("账簿类型编码“%1$s”不存在", "FahInitBalanceService_2", "fi-ai-business"), text(row, 1)));
            }
            if (account == null) {
                errors.add(String.format(ResManager.loadKDString("科目编码“%1$s”不存在", "FahInitBalanceService_3", "fi-ai-business"), text(row, 2)));
            }
            // Index 0 holds the debit (column 3) and index 1 the credit (column 4). An empty cell
            // counts as zero. Text such as "12a" adds an error and leaves that element null, but
            // the row is then rejected, so the null is never inserted.
            BigDecimal[] amounts = new BigDecimal[2];
            for (int i = 0; i < 2; i++) {
                String v = text(row, 3 + i);
                try {
                    amounts[i] = v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
                } catch (NumberFormatException e) {
                    errors.add(String.format(ResManager.loadKDString("金额“%1$s”不是数字", "FahInitBalanceService_4", "fi-ai-business"), v));
                }
            }
            // Maps a dimension id to a value id. An empty cell leaves that dimension without a
            // value. Values are looked up in assistant data for assistant-property dimensions, and
            // otherwise in the dimension's referenced base entity.
            Map<Long, Long> dimValues = new LinkedHashMap<>();
            for (Map.Entry<Integer, DynamicObject> dc : dimColumns.entrySet()) {
                String number = text(row, dc.getKey());
                if (number.isEmpty()) {
                    continue;
                }
                DynamicObject d = dc.getValue();
                String entity = DataValueTypeEnum.AssistProp == DataValueTypeEnum.getEnum(d.getString("dimdatatype"))
                        ? "bos_assistantdata_detail" : d.getString("refbaseprop.id");
                Long value = idOf(entity, number);
                if (value == null) {
                    errors.add(String.format(ResManager.loadKDString("维度“%1$s”的值“%2$s”不存在", "FahInitBalanceService_5", "fi-ai-business"),
                            d.getString("srcdimname"), number));
                } else {
                    dimValues.put(d.getLong("id"), value);
                }
            }
            // The end-of-initialisation check runs only when both the org and the book type
            // resolved.
            if (org != null && bookType != null && FahInitBalanceDao.hasEndInit(org, bookType)) {
                errors.add(ResManager.loadKDString("账簿已结束初始化，不能导入", "FahInitBalanceService_6", "fi-ai-business"));
            }
            // Rows are numbered for the user from one: loop index 4 is reported as row 5. Its
            // errors are joined with "；", and the rejected row is not written.
            if (!errors.isEmpty()) {
                result.getDetailMessageCol().add(String.format(ResManager.loadKDString("第%1$s行：%2$s。", "FahInitBalanceService_7", "fi-ai-business"),
                        r + 1, String.join("；", errors)));
                continue;
            }
            // One new id links the balance row with its dimension rows. Each accepted row is
            // inserted as soon as it passes, so rows written earlier stay when later rows are
            // rejected.
            long id = DB.genLongId("t_fah_uj_initbalance");
            DB.execute(FAHCommonConstant.AI, "insert into t_fah_uj_initbalance (fid, fimportno, forgid, fbooktypeid, faccountid, fdebit, fcredit,"
                    + " fstatus) values (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{id, result.getLogNo(), org, bookType, account, amounts[0], amounts[1], "0"});
            for (Map.Entry<Long, Long> v : dimValues.entrySet()) {
                DB.execute(FAHCommonConstant.AI, "insert into t_fah_uj_initbal_dim (fid, fdimid, fvalueid) values (?, ?, ?)",
                        new Object[]{id, v.getKey(), v.getValue()});
            }
            imported++;
        }
        result.setImportCount(imported);
        // The status is "1" when the message collection is empty and "2" otherwise. It reads the
        // whole collection, so messages put there before this call also give "2". The import count
        // covers inserted rows only.
        result.setStatus(result.getDetailMessageCol().isEmpty() ? "1" : "2");
    }
}
