/*
 * Writes a value mapping to an Excel file: one sheet named after the mapping's number, a header
 * row with the value columns' names and, for an export, one row per mapping value (a template
 * has the header only). The file goes to the temp file cache; its download URL is returned.
 */
package kd.fi.v2.fah.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FahFlexExportUtil {
    private static final List<String> VALUE_COLUMNS = Arrays.asList("srcvalue", "targetvalue");

    public static String export(Long id, String billFormId, boolean isExport) {
        DynamicObject mapping = BusinessDataServiceHelper.loadSingle(id, billFormId);
        IDataEntityType rowType = mapping.getDynamicObjectCollection("entryentity").getDynamicObjectType();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet(mapping.getString("number"));
            Row header = sheet.createRow(0);
            for (int c = 0; c < VALUE_COLUMNS.size(); c++) {
                Object prop = rowType.getProperties().get(VALUE_COLUMNS.get(c));
                header.createCell(c).setCellValue(prop instanceof FieldProp && ((FieldProp) prop).getDisplayName() != null
                        ? ((FieldProp) prop).getDisplayName().toString() : VALUE_COLUMNS.get(c));
            }
            if (isExport) {
                int r = 1;
                for (DynamicObject value : mapping.getDynamicObjectCollection("entryentity")) {
                    Row row = sheet.createRow(r++);
                    for (int c = 0; c < VALUE_COLUMNS.size(); c++) {
                        row.createCell(c).setCellValue(value.getString(VALUE_COLUMNS.get(c)));
                    }
                }
            }
            workbook.write(out);
            String fileName = mapping.getString("number") + (isExport ? "" : "_template") + ".xlsx";
            return CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, new ByteArrayInputStream(out.toByteArray()), 7200);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
