/*
 * Saves files to disk and records each one as a SDeskAttachment or MediaDetails row, then answers
 * with an API response that describes them. Both handleAttachments entry points collect names and
 * bytes and hand them to store. store calls storeFile for each file, which writes the file and
 * builds its row; store then links record attachments in the entity's mapping table and writes all
 * rows with one update call. A row and its file are tied by FILEPATH: deleteAttachments and
 * readDescriptionAsAttachment find the file through it, and deleteStoredFile also removes the
 * folder it leaves empty.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import java.io.File;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attachments (SDeskAttachment) and media files (MediaDetails) stored under
 * "&lt;attachment home, or server home&gt;/fileAttachments/&lt;portal path&gt;{Attachments|Media}/
 * &lt;folder for id&gt;/&lt;id&gt;/&lt;file name&gt;".
 */
public class AttachmentUtil {

    private static final AttachmentUtil INSTANCE = new AttachmentUtil();
    /**
     * MEDIA is public so that callers can pass it to storeFile as the table.
     */
    private static final String ATTACHMENT = "SDeskAttachment";
    public static final String MEDIA = "MediaDetails";

    public static AttachmentUtil getInstance() {
        return INSTANCE;
    }

    /** Writes the content (UTF-8) to a new file of that name under "&lt;server home&gt;/temp". */
    public File createTempFile(String content, String fileName) throws Exception {
        // Each call gets its own random folder, so two temp files with the same name never
        // overwrite each other. The file keeps the sanitized name, which handleAttachments later
        // stores as FILENAME.
        File dir = new File(tempRoot(), UUID.randomUUID().toString());
        dir.mkdirs();
        File file = new File(dir, safeName(fileName));
        // content must be non-null; it is written as UTF-8, the charset
        // readDescriptionAsAttachment reads back with.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Stores each file of the map as an attachment of the entity; recordId (a Long, or null for
     * one not yet associated) is the record. Files made by createTempFile are removed after. The
     * result holds "attachment" (one file) or "attachments" (several) with their ids.
     * navigationInfo, fieldName and extra are not used.
     */
    public APIResult handleAttachments(HashMap<File, Long> files, Object recordId, Entity entity, Object navigationInfo, Long userId, Object fieldName, Object extra) throws Exception {
        // Each file is keyed by its bare name, so two files with the same name collapse into one
        // entry, and the bytes read last win.
        Map<String, byte[]> contents = new LinkedHashMap<>();
        for (File f : files.keySet()) {
            contents.put(f.getName(), Files.readAllBytes(f.toPath()));
        }
        // recordId must be a Long or null; any other type fails the cast before anything is
        // stored.
        APIResult result = store(ATTACHMENT, contents, userId, entity, (Long) recordId);
        // The trailing separator keeps a sibling such as "<home>/temp2/x" from matching the prefix
        // "<home>/temp".
        String temp = tempRoot().getCanonicalPath() + File.separator;
        for (File f : files.keySet()) {
            if (f.getCanonicalPath().startsWith(temp)) {
                // Besides the file, deleteStoredFile removes the random folder made by
                // createTempFile once it is empty.
                deleteStoredFile(f.getPath());
            }
        }
        return result;
    }

    /**
     * The upload operation: stores the files of the request (see getUploadedFiles). With the
     * "for" parameter they become media files for inline use, else attachments of the request's
     * record (or, without one, attachments the user has not yet associated).
     */
    public APIResult handleAttachments(APIRequest apiRequest, Entity entity) throws Exception {
        Map<String, byte[]> files = getUploadedFiles(apiRequest);
        // A request with no "files", or an empty list, is rejected before any file is written.
        if (files.isEmpty()) {
            throw new SDPAPIException(4012, "files");
        }
        // Only whether "for" is present counts, not its value; media are stored without a record
        // id.
        boolean media = apiRequest.inputData.getParams().containsKey("for");
        return store(media ? MEDIA : ATTACHMENT, files, apiRequest.userId, entity, media ? null : apiRequest.inputData.getEntityId());
    }

    /** The files sent with a request: its input's "files", [{"name", "content" (base64)}]. */
    public Map<String, byte[]> getUploadedFiles(APIRequest apiRequest) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        JSONObject input = apiRequest.inputData.getInputJSON();
        // If the input or its "files" array is missing, the result is an empty map. An entry
        // without name or content makes getString throw, and content that is not valid base64
        // makes the decoder throw; a repeated name keeps the last content.
        JSONArray list = input == null ? null : input.optJSONArray("files");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject f = list.getJSONObject(i);
            files.put(f.getString("name"), Base64.getDecoder().decode(f.getString("content")));
        }
        return files;
    }

    /**
     * Stores the files; attachments of a record also get a row in the table of the entity's
     * "attachments" field when that is a mapping table of its own.
     */
    private APIResult store(String table, Map<String, byte[]> files, Long userId, Entity entity, Long recordId) throws Exception {
        // The mapping table is used only for attachments of a known record, and only when the
        // "attachments" field lives in a table other than SDeskAttachment (compared ignoring
        // case). Otherwise the row's own ENTITYID carries the link.
        Field mapped = table.equals(ATTACHMENT) && recordId != null ? entity.getFieldByName("attachments") : null;
        mapped = mapped != null && mapped.getTableName() != null && !ATTACHMENT.equalsIgnoreCase(mapped.getTableName()) ? mapped : null;
        DataObject d = DataAccessUtil.getInstance().constructDataObject();
        JSONArray stored = new JSONArray();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            // Each file reaches the disk here, but its row is only held in memory until the single
            // update after the loop.
            Row row = storeFile(table, f.getValue(), f.getKey(), userId, entity.getName(), recordId);
            d.addRow(row);
            if (mapped != null) {
                InlineImageUtil.getInstance().populateMappingTable(d, entity, recordId, row.getLong("ATTACHMENTID"), "attachments");
            }
            // The id column differs by table, so one JSON shape serves both kinds.
            Long id = row.getLong(table.equals(MEDIA) ? "MEDIAID" : "ATTACHMENTID");
            JSONObject json = new JSONObject().put("id", id).put("name", row.getString("FILENAME"))
                    .put("size", row.getLong("FILESIZE")).put("content_type", row.getString("CONTENTTYPE"));
            // Media entries also get a content_url made from the id, for example "/api/v3/media/5"
            // for id 5.
            stored.put(table.equals(MEDIA) ? json.put("content_url", "/api/v3/media/" + id) : json);
        }
        DataAccessUtil.getInstance().update(d);
        // Media always answer as "media". Attachments answer as "attachment" for exactly one file
        // and as "attachments" otherwise; data is a single object for one file and an array for
        // several.
        String name = table.equals(MEDIA) ? "media" : stored.length() == 1 ? "attachment" : "attachments";
        // An anonymous subclass sets the inherited data field in an instance initializer, because
        // data is assigned there and not passed to a constructor.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(name) {
            {
                data = stored.length() == 1 ? stored.getJSONObject(0) : stored;
            }
        };
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }

    /**
     * Writes the content under the storage folder of a new row of the table (SDeskAttachment or
     * MediaDetails) and returns that row, not yet written to the database.
     */
    public Row storeFile(String table, byte[] content, String fileName, Long userId, String entityName, Long recordId) throws Exception {
        Row row = new Row(table);
        boolean media = table.equals(MEDIA);
        // The id is read from the new Row before any value is set, and it names both the range
        // folder and the id folder.
        Long id = row.getLong(media ? "MEDIAID" : "ATTACHMENTID");
        String name = safeName(fileName);
        // Example: id 1234 and name "report.pdf" give ".../fileAttachments/<portal
        // path>Attachments/1000-1999/1234/report.pdf". The portal path is joined to "Attachments"
        // with no separator added.
        File dir = new File(storageRoot(), "fileAttachments" + File.separator + ServiceDeskUtil.getInstance().getPortalBasedPath()
                + (media ? "Media" : "Attachments") + File.separator + getFolderNameForID(id) + File.separator + id);
        dir.mkdirs();
        File file = new File(dir, name);
        // Files.write replaces any file of the same name already in that folder.
        Files.write(file.toPath(), content);
        // The type is guessed from the file name's extension alone; an unknown extension gives
        // application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(name);
        row.set("FILENAME", name);
        row.set("FILEPATH", file.getAbsolutePath());
        row.set("FILESIZE", (long) content.length);
        row.set("CONTENTTYPE", type == null ? "application/octet-stream" : type);
        row.set("CREATEDBY", userId);
        row.set("CREATEDTIME", System.currentTimeMillis());
        row.set("ENTITYNAME", entityName);
        row.set("ENTITYID", recordId);
        // The two tables name the associated flag differently; it is true only when a record id is
        // given.
        row.set(media ? "ISASSOCIATED" : "IS_ENTITY_ASSOCIATED", recordId != null);
        return row;
    }

    /**
     * Attachments of this entity the user uploaded that belong to no record yet: not marked
     * associated and, when the entity's "attachments" field has its own table, not in it.
     */
    public long countUnassociatedAttachments(Long userId, Entity entity, NavigationInfo navigationInfo) throws Exception {
        Criteria c = new Criteria(Column.getColumn(ATTACHMENT, "CREATEDBY"), userId, 0)
                .and(new Criteria(Column.getColumn(ATTACHMENT, "IS_ENTITY_ASSOCIATED"), false, 0))
                .and(new Criteria(Column.getColumn(ATTACHMENT, "ENTITYNAME"), entity.getName(), 0, false));
        Field field = entity.getFieldByName("attachments");
        // This is the same mapping-table test that store applies, so attachments store linked
        // through that table are not counted.
        if (field != null && field.getTableName() != null && !ATTACHMENT.equalsIgnoreCase(field.getTableName())) {
            SelectQuery used = new SelectQueryImpl(Table.getTable(field.getTableName()));
            used.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
            // Compares ATTACHMENTID with the ids the subquery selects from the mapping table's
            // column.
            c = c.and(new Criteria(Column.getColumn(ATTACHMENT, "ATTACHMENTID"), new DerivedColumn("used", used), 9));
        }
        long count = 0;
        // Counts by walking the returned rows, which are fully loaded; the loop's update step only
        // advances the iterator.
        for (Iterator<?> it = DataAccessUtil.getInstance().get(ATTACHMENT, c).getRows(ATTACHMENT); it.hasNext(); it.next()) {
            count++;
        }
        return count;
    }

    /** Removes the attachment's file and row. */
    public void deleteAttachments(Long attachmentId) throws Exception {
        // An id that matches no row does nothing.
        Row row = getAttachmentRow(attachmentId);
        if (row != null) {
            // The file is removed before the row is deleted.
            deleteStoredFile(row.getString("FILEPATH"));
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn(ATTACHMENT, "ATTACHMENTID"), attachmentId, 0));
        }
    }

    /** Ids are kept 1000 to a folder: 0-999, 1000-1999, ... */
    public String getFolderNameForID(Long id) {
        // Example: id 1234 gives low 1000 and the folder "1000-1999"; a null id gives "0-999".
        long low = id == null ? 0 : (id / 1000) * 1000;
        return low + "-" + (low + 999);
    }

    /** The content of the attachment holding a long description, "" for none. */
    public String readDescriptionAsAttachment(Long attachmentId) throws Exception {
        // A null id, a missing row or a missing file each give "".
        Row row = attachmentId == null ? null : getAttachmentRow(attachmentId);
        File file = row == null ? null : new File(row.getString("FILEPATH"));
        return file != null && file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** Deletes the stored file and its folder when that becomes empty. */
    public static void deleteStoredFile(String path) {
        if (path != null) {
            File file = new File(path);
            // The result of delete is ignored, so a file that is already gone raises no error.
            file.delete();
            File dir = file.getParentFile();
            // list() returns null when the parent is missing or not a folder. Only the folder
            // directly above the file is checked, so the range folder above it stays.
            String[] left = dir == null ? null : dir.list();
            if (left != null && left.length == 0) {
                dir.delete();
            }
        }
    }

    private Row getAttachmentRow(Long id) throws Exception {
        // Callers treat a null result as meaning no such attachment.
        return DataAccessUtil.getInstance().get(ATTACHMENT, new Criteria(Column.getColumn(ATTACHMENT, "ATTACHMENTID"), id, 0)).getRow(ATTACHMENT);
    }

    private File storageRoot() throws Exception {
        String path = ServiceDeskUtil.getInstance().getAttachmentPath();
        // The configured attachment path is used only when it is set and exists; otherwise files
        // go under the server home.
        return path != null && new File(path).exists() ? new File(path) : new File(ServiceDeskUtil.getInstance().getServerHomeDir());
    }

    private File tempRoot() throws Exception {
        return new File(ServiceDeskUtil.getInstance().getServerHomeDir(), "temp");
    }

    private static String safeName(String name) {
        // Backslashes become slashes first, so getName drops folder parts in either style, and
        // "C:\\x\\a.txt" becomes "a.txt". Reserved and control characters then become "_", so
        // "a:b?.txt" becomes "a_b_.txt". A null name throws.
        String n = new File(name.replace('\\', '/')).getName().replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        return n.isEmpty() || n.equals(".") || n.equals("..") ? "file" : n;
    }
}
