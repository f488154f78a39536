/*
 * Imports CSV rows as new records. handleImport reads the first uploaded file and maps the header
 * names to fields. It then builds one ADD request per row, runs it through the entity's handler,
 * and collects the added ids and per-row failures. parseCSV does the splitting and findField
 * matches the headers. ModuleImport gates the import wizard on the ImportPermission rows that
 * userAllowedEntities reads.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Import of records from an uploaded CSV file (first line: field names or display names), each
 * row added through the entity's handler. Who may import what comes from ImportPermission.
 */
public class ImportUtil {

    private static final ImportUtil INSTANCE = new ImportUtil();
    private static final String PERMISSION = "ImportPermission";

    public static ImportUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns a new ModuleImport on each call; it remembers only the module.
     */
    public static ModuleImport getModuleInstance(String module) {
        return new ModuleImport(module);
    }

    /**
     * Adds one record per CSV row; a row that has the wrong number of values or that the add
     * refuses is reported in "failed_rows" (its record number, the header being 1, with the
     * status code and message) and does not stop the others.
     */
    public JSONObject handleImport(APIRequest apiRequest) throws Exception {
        Entity entity = apiRequest.entity;
        // Only one file is used, the first value of the returned map.
        Map<String, byte[]> files = AttachmentUtil.getInstance().getUploadedFiles(apiRequest);
        if (files.isEmpty()) {
            throw new SDPAPIException(4012, "files");
        }
        List<List<String>> lines = parseCSV(new String(files.values().iterator().next(), StandardCharsets.UTF_8));
        if (lines.isEmpty()) {
            throw new SDPAPIException(4001, "files");
        }
        List<Field> columns = new ArrayList<>();
        // Every header is resolved before any row is added, so a single unknown header fails the
        // whole import with 4001 and that name.
        for (String name : lines.get(0)) {
            columns.add(findField(entity, name.trim()));
        }
        JSONArray ids = new JSONArray();
        JSONArray failed = new JSONArray();
        int total = 0;
        // A reported row number is the record index plus one, so the first data record is 2 and
        // the header is 1.
        for (int line = 1; line < lines.size(); line++) {
            List<String> values = lines.get(line);
            // A record holding only blank text parses to one value and is skipped without counting
            // in total_records; a trailing line break produces such a record.
            if (values.size() == 1 && values.get(0).trim().isEmpty()) {
                continue;
            }
            total++;
            // With three headers, the record "x,y" is reported as "expected 3 values, found 2".
            if (values.size() != columns.size()) {
                failed.put(new JSONObject().put("row", line + 1).put("status_code", 4001).put("message", "expected " + columns.size() + " values, found " + values.size()));
                continue;
            }
            JSONObject record = new JSONObject();
            for (int i = 0; i < columns.size(); i++) {
                String v = values.get(i).trim();
                Field f = columns.get(i);
                // Empty cells and identifier columns (null field) are left out of the record
                // instead of being sent as empty values.
                if (f != null && !v.isEmpty()) {
                    // Reference fields accept an id or a name: "12" becomes {"id":12}, while
                    // "Admin" or "-1" becomes {"name":...}. Plain fields keep the trimmed text.
                    record.put(f.getName(), f.getRefEntityName() == null ? v
                            : v.matches("\\d+") ? new JSONObject().put("id", Long.parseLong(v)) : new JSONObject().put("name", v));
                }
            }
            // Each row's record is wrapped under the entity's name and handled as a separate ADD
            // request.
            InputData input = new InputData(entity, null, new JSONObject().put(entity.getName(), record), new HashMap<>(), null);
            APIRequest add = APIRequest.getInstance(input, apiRequest.navigationInfo, false, EntityOperation.ADD);
            // Copies the caller's userId onto each row request before the handler runs.
            add.userId = apiRequest.userId;
            entity.getHandlerInstance().handleAPICall(add);
            EntityOrRelationshipResponse er = add.result.er;
            // Only a SUCCESS final status counts as added, and only then is the bean's id
            // recorded.
            if (er.getFinalStatus() == MessageType.SUCCESS) {
                ids.put(((EntityBeanObject) er.getData()).getId());
            } else {
                // Only the first message is reported. No message list gives status 4000 and an
                // empty message. A field name is appended in parentheses, as in "Invalid value
                // (priority)".
                JSONArray messages = er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").optJSONArray("messages");
                JSONObject m = messages == null || messages.isEmpty() ? new JSONObject() : messages.getJSONObject(0);
                failed.put(new JSONObject().put("row", line + 1).put("status_code", m.optInt("status_code", 4000))
                        .put("message", m.optString("message") + (m.has("field") ? " (" + m.get("field") + ")" : "")));
            }
        }
        // total_records counts the non-blank records, so it equals added_records plus
        // failed_records.
        return new JSONObject().put("entity", entity.getName()).put("total_records", total).put("added_records", ids.length())
                .put("failed_records", failed.length()).put("added_ids", ids).put("failed_rows", failed);
    }

    /**
     * Entities the logged-in user may import through the module: entity name to its parent
     * entity ("" for none).
     */
    public Map<String, Object> userAllowedEntities(String module) throws Exception {
        // Rows for the module (ignoring case) with no USERID apply to every user; rows with the
        // logged-in user's id apply to that user alone.
        Criteria c = new Criteria(Column.getColumn(PERMISSION, "MODULE"), module, 0, false).and(new Criteria(Column.getColumn(PERMISSION, "USERID"), null, 0)
                .or(new Criteria(Column.getColumn(PERMISSION, "USERID"), APIContext.getLoggedInUserId(), 0)));
        Map<String, Object> allowed = new LinkedHashMap<>();
        for (Iterator<Row> it = DataAccessUtil.getInstance().get(PERMISSION, c).getRows(PERMISSION); it.hasNext(); ) {
            Row r = it.next();
            // When an entity name repeats, the parent from the last row read is kept.
            allowed.put(r.getString("ENTITYNAME"), r.getString("PARENTENTITY") == null ? "" : r.getString("PARENTENTITY"));
        }
        return allowed;
    }

    /** The field named so (or so displayed); the identifier field gives null (column ignored). */
    private static Field findField(Entity entity, String name) throws SDPAPIException {
        // The field name is tried first. Display values are tried only when it fails, and the
        // first field whose display value matches, ignoring case, is kept.
        Field field = entity.getFieldByName(name);
        for (Field f : EntityFields.getFields(entity)) {
            field = field == null && name.equalsIgnoreCase(f.getDisplayValue()) ? f : field;
        }
        if (field == null) {
            throw new SDPAPIException(4001, name);
        }
        // Returning null for the identifier lets its column be present in the file without ever
        // being sent on add.
        return field.equals(entity.getIdentifierField()) ? null : field;
    }

    /** Lines of values; quoted values may hold commas, doubled quotes and line breaks. */
    static List<List<String>> parseCSV(String text) {
        List<List<String>> lines = new ArrayList<>();
        List<String> line = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        // The loop runs one step past the end and treats that step as a line break, so the last
        // record is always closed, even for empty text, which gives one record with one empty
        // value.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            // When c is a quote, pair means the next character is also a quote; otherwise pair
            // means the next character is "\n". This detects "" inside quotes and the "\r\n" pair.
            boolean pair = i + 1 < text.length() && text.charAt(i + 1) == (c == '"' ? '"' : '\n');
            // Inside quotes, "" gives one quote and skips the second, so "a""b" reads as a"b.
            if (quoted && c == '"' && pair) {
                value.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (quoted || (c != ',' && c != '\n' && c != '\r')) {
                value.append(c);
            } else {
                line.add(value.toString());
                value.setLength(0);
                // A comma ends only the value, while "\n", "\r" or the end of text ends the
                // record; "\r\n" is consumed as one break.
                if (c != ',') {
                    i += c == '\r' && pair ? 1 : 0;
                    lines.add(line);
                    line = new ArrayList<>();
                }
            }
        }
        return lines;
    }

    public static class ModuleImport {
        private final String module;

        ModuleImport(String module) {
            this.module = module;
        }

        /**
         * The wizard is open when the module has a permission for the user under this parent
         * entity (an empty name: none), and a parent entity comes with the id of an existing
         * record of it.
         */
        public boolean isAuthorizedToViewImportWizard(String parentEntity, long parentEntityId) throws Exception {
            String parent = parentEntity == null ? "" : parentEntity;
            // The user needs a permission row whose parent entity equals the given one, with ""
            // standing for none; any entity of the module qualifies.
            boolean permitted = getInstance().userAllowedEntities(module).containsValue(parent);
            // Without a parent entity, the permission alone decides.
            if (!permitted || parent.isEmpty()) {
                return permitted;
            }
            Entity e = Entity.getByName(parent);
            Field id = e == null ? null : e.getIdentifierField();
            // A parent needs a known entity with an identifier field, a positive id and an
            // existing row in the identifier's table; 0 or a negative id always fails.
            return id != null && parentEntityId > 0 && !DataAccessUtil.getInstance().get(id.getTableName(),
                    new Criteria(Column.getColumn(id.getTableName(), id.getColumnName()), parentEntityId, 0)).isEmpty();
        }
    }
}
