/*
 * Turns a list query into a downloadable CSV file. export checks the input and picks the plain
 * columns the query's tables hold. It runs the query once without range and writes a header and
 * then one line per base-table row, reading other tables' columns from rows that share the
 * identifier. The file goes under the user's export folder, and the returned FileResponse lets the
 * servlet stream it.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes the records of a list query to "&lt;server home&gt;/exports/&lt;user&gt;/&lt;entity&gt;_&lt;time&gt;.csv":
 * every record matching the list's criteria, in its order, without its paging. Input "format"
 * may only be "csv"; "fields" (names) limits the columns.
 */
public class ExportUtil {

    public static FileResponse export(Entity entity, SelectQuery query, Long userId, JSONObject exportInput) throws Exception {
        // A null input or a missing format means CSV, and the check ignores case, so "CSV" passes;
        // any other format gives 4001.
        if (exportInput != null && !"csv".equalsIgnoreCase(exportInput.optString("format", "csv"))) {
            throw new SDPAPIException(4001, "format");
        }
        // Names in "fields" that match no field are ignored. An empty array matches none, so the
        // file then has only an empty header line and blank record lines.
        JSONArray wanted = exportInput == null ? null : exportInput.optJSONArray("fields");
        List<String> tables = new ArrayList<>();
        // Table names are lowercased here and at the check below so that the comparison ignores
        // case.
        query.getTableList().forEach(t -> tables.add(t.getTableName().toLowerCase()));
        List<Field> fields = new ArrayList<>();
        for (Field f : EntityFields.getFields(entity)) {
            // Only single-valued, stored, unencrypted, non-internal columns of tables already in
            // the query can be exported.
            boolean plain = !f.isCollection() && !f.isDummyColumn() && !f.isEncrypted() && !f.isInternal()
                    && f.getColumnName() != null && tables.contains(f.getTableName().toLowerCase());
            if (plain && (wanted == null || wanted.toList().contains(f.getName()))) {
                fields.add(f);
            }
        }
        Field idField = entity.getIdentifierField();
        String base = idField.getTableName();
        query.setRange(null);
        DataObject d = DataAccessUtil.getInstance().get(query);
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            csv.append(i > 0 ? "," : "").append(csvValue(fields.get(i).getName()));
        }
        // Every line ends in CRLF, as the CSV convention expects.
        csv.append("\r\n");
        Iterator<Row> rows = d.getRows(base);
        while (rows.hasNext()) {
            Row row = rows.next();
            // Other tables' values are found through the row whose column named like the
            // identifier column equals this record's id.
            Criteria sameRecord = new Criteria(Column.getColumn(base, idField.getColumnName()), row.get(idField.getColumnName()), 0);
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                Row r = f.getTableName().equalsIgnoreCase(base) ? row : d.getRow(f.getTableName(), sameRecord);
                // A record with no row in a joined table, or a null value, gives an empty cell.
                Object value = r == null ? null : r.get(f.getColumnName());
                csv.append(i > 0 ? "," : "").append(csvValue(value == null ? "" : value.toString()));
            }
            csv.append("\r\n");
        }
        // A null user writes into folder "0".
        File dir = new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "exports" + File.separator + (userId == null ? 0 : userId));
        dir.mkdirs();
        // The name combines the entity name with the time down to milliseconds, in the form
        // yyyyMMdd_HHmmss_SSS.
        String name = entity.getName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".csv";
        File file = new File(dir, name);
        // Written as UTF-8 without a byte order mark.
        Files.write(file.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
        return new FileResponse(file, name, "text/csv");
    }

    /** Quotes a value holding a comma, quote or line break, doubling its quotes. */
    static String csvValue(String value) {
        // For example a"b,c becomes "a""b,c"; a value without these characters is returned
        // unchanged.
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
