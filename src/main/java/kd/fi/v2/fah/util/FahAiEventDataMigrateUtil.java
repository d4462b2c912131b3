/*
 * Imports external data (ai_event records) from Excel files. Each sheet holds the records of
 * one external data model: the sheet name is the model's (ai_eventclass) number, the first row
 * names the ai_event fields of the columns ("org" by org number), and every further row is one
 * record. A row is rejected when its number is empty, already used for the model (in the store
 * or earlier in the file) or its org number is unknown. Every row gets an import log
 * (fah_extdata_import_log): success with the id of the saved record, or failure with the reason.
 */
package kd.fi.v2.fah.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FahAiEventDataMigrateUtil {
    private static final String STATUS_SUCCESS = "1";
    private static final String STATUS_FAILED = "2";

    /** Imports each file in turn; a file that cannot be read fails on its own and the others still run. */
    public static List<FileImportResult> importExcelFiles(String[] fileUrls, String[] fileNames) {
        List<FileImportResult> results = new ArrayList<>();
        for (int i = 0; i < fileUrls.length; i++) {
            String name = fileNames != null && i < fileNames.length ? fileNames[i] : fileUrls[i];
            FileImportResult result = new FileImportResult(name);
            try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrls[i]);
                 Workbook workbook = WorkbookFactory.create(in)) {
                for (Sheet sheet : workbook) {
                    importSheet(sheet, name, result);
                }
            } catch (Exception e) {
                result.setErrorMsg(e.getMessage());
                saveLog(name, null, 0, null, STATUS_FAILED, e.getMessage());
            }
            results.add(result);
        }
        return results;
    }

    private static void importSheet(Sheet sheet, String fileName, FileImportResult result) {
        DynamicObject model = QueryServiceHelper.queryOne("ai_eventclass", "id",
                new QFilter[]{new QFilter("number", "=", sheet.getSheetName())});
        DataFormatter formatter = new DataFormatter();
        List<String> columns = new ArrayList<>();
        if (sheet.getRow(0) != null) {
            for (Cell cell : sheet.getRow(0)) {
                columns.add(formatter.formatCellValue(cell).trim());
            }
        }
        Set<String> numbers = new HashSet<>();
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            if (sheet.getRow(r) == null) {
                continue;
            }
            DynamicObject event = BusinessDataServiceHelper.newDynamicObject("ai_event");
            String error = model == null ? String.format(ResManager.loadKDString("外部数据模型“%1$s”不存在。",
                    "FahAiEventDataMigrateUtil_0", "fi-ai-formplugin"), sheet.getSheetName()) : null;
            for (int c = 0; c < columns.size() && error == null; c++) {
                String value = formatter.formatCellValue(sheet.getRow(r).getCell(c)).trim();
                error = setValue(event, columns.get(c), value);
            }
            String number = event.getString("number");
            if (error == null && (number == null || number.isEmpty())) {
                error = ResManager.loadKDString("编码不能为空。", "FahAiEventDataMigrateUtil_1", "fi-ai-formplugin");
            } else if (error == null && (!numbers.add(number) || QueryServiceHelper.exists("ai_event", new QFilter[]{
                    new QFilter("eventclass", "=", model.getLong("id")), new QFilter("number", "=", number)}))) {
                error = String.format(ResManager.loadKDString("编码“%1$s”已存在。", "FahAiEventDataMigrateUtil_2",
                        "fi-ai-formplugin"), number);
            }
            if (error != null) {
                result.addFailure();
                saveLog(fileName, sheet.getSheetName(), r + 1, null, STATUS_FAILED, error);
                continue;
            }
            event.set("eventclass_id", model.getLong("id"));
            event.set("status", "1");
            SaveServiceHelper.save(new DynamicObject[]{event});
            result.addSuccess();
            saveLog(fileName, sheet.getSheetName(), r + 1, event.getPkValue(), STATUS_SUCCESS, null);
        }
    }

    /** Sets one column's value on the record; returns why it cannot be set, or null. */
    private static String setValue(DynamicObject event, String column, String value) {
        if (!event.getDataEntityType().getProperties().containsKey(column)) {
            return String.format(ResManager.loadKDString("列“%1$s”不是外部数据的字段。", "FahAiEventDataMigrateUtil_3",
                    "fi-ai-formplugin"), column);
        }
        if (value.isEmpty()) {
            return null;
        }
        if ("org".equals(column)) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", value)});
            if (org == null) {
                return String.format(ResManager.loadKDString("组织“%1$s”不存在。", "FahAiEventDataMigrateUtil_4",
                        "fi-ai-formplugin"), value);
            }
            event.set("org_id", org.getLong("id"));
            return null;
        }
        try {
            event.set(column, value);
        } catch (IllegalArgumentException e) {
            return String.format(ResManager.loadKDString("“%1$s”的值“%2$s”无效。", "FahAiEventDataMigrateUtil_5",
                    "fi-ai-formplugin"), column, value);
        }
        return null;
    }

    private static void saveLog(String fileName, String sheet, int rowNo, Object dataId, String status, String message) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fah_extdata_import_log");
        log.set("filename", fileName);
        log.set("sheetname", sheet);
        log.set("rowno", rowNo);
        log.set("dataid", dataId == null ? "0" : dataId.toString());
        log.set("status", status);
        log.set("message", message);
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    /** Lets the user pick the model whose import template to download; the pick comes back as "downloadtemplate". */
    public static void downLoadTemplate(kd.bos.form.plugin.IFormPlugin plugin, kd.bos.form.IFormView view) {
        kd.bos.list.ListShowParameter picker = new kd.bos.list.ListShowParameter();
        picker.setBillFormId("ai_eventclass");
        picker.setLookUp(true);
        picker.setMultiSelect(false);
        picker.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
        picker.setCloseCallBack(new kd.bos.form.CloseCallBack(plugin, "downloadtemplate"));
        view.showForm(picker);
    }

    /**
     * Downloads the import template of a model: a workbook with one sheet named by the model's
     * number whose first row names the record fields a user fills in (all but those the import sets).
     */
    public static void downLoadTemplate(Long eventClassId, kd.bos.form.IFormView view) {
        DynamicObject model = QueryServiceHelper.queryOne("ai_eventclass", "number", new QFilter[]{new QFilter("id", "=", eventClassId)});
        if (model == null) {
            view.showErrorNotification(ResManager.loadKDString("外部数据模型不存在。", "FahAiEventDataMigrateUtil_6", "fi-ai-formplugin"));
            return;
        }
        Set<String> setByImport = new HashSet<>(java.util.Arrays.asList("id", "eventclass", "status", "paging", "hasvoucher"));
        try (Workbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
            org.apache.poi.ss.usermodel.Row header = workbook.createSheet(model.getString("number")).createRow(0);
            int c = 0;
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : kd.bos.entity.EntityMetadataCache.getDataEntityType("ai_event").getProperties()) {
                if (!setByImport.contains(p.getName())) {
                    header.createCell(c++).setCellValue(p.getName());
                }
            }
            workbook.write(out);
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(model.getString("number") + ".xlsx",
                    new java.io.ByteArrayInputStream(out.toByteArray()), 5000);
            view.download(url);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
