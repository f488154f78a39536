/*
 * Rewrites the img src URLs of HTML content that end in "/media/<id>" and keeps the MediaDetails
 * rows in step, by claiming, copying or flagging them as deleted. rewrite is the shared loop: it
 * finds each quoted img src, loads the live media row and asks a SrcMapper for the new src.
 * handleHTMLContent and convertTemplateToAllowedValuesUrl supply those mappers. Signed tokens come
 * from token() with a key loaded once into the singleton, and canCopyInlineMedia checks them
 * before copyMedia duplicates a file. The remaining methods serve image fields: the primary flag,
 * association with the current request's record, mapping rows and removal.
 */
package com.calvodex.servicedesk.v3api.utils;

import static com.adventnet.servicedesk.kbase.util.AttachmentUtil.MEDIA;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Inline media of HTML fields and image fields. Media files are MediaDetails rows (stored by the
 * upload operation with a "for" parameter); an img tag refers to one through a URL ending in
 * "/media/&lt;MEDIAID&gt;", optionally with "?token=..." (see getImageToken).
 */
public class InlineImageUtil {

    private static final Logger LOGGER = Logger.getLogger(InlineImageUtil.class.getName());
    private static final InlineImageUtil INSTANCE = new InlineImageUtil();
    /**
     * Group 1 runs from "<img" (any case) up to the "=", group 2 is the opening quote and group 3
     * the src up to the same quote. For <img alt="a" src='/x/media/5'> the groups are `<img
     * alt="a" src=`, `'` and `/x/media/5`. The \2 backreference lets a double-quoted src hold
     * single quotes, and an unquoted src is never matched, so it stays untouched.
     */
    private static final Pattern IMG_SRC = Pattern.compile("(?i)(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)\\2");
    /**
     * Anchored at the end: "/api/v3/requests/7/media/42?token=abc" gives id 42 and query
     * "token=abc". "/media/42#x" does not match, because the query part excludes '#' and nothing
     * may follow it.
     */
    private static final Pattern MEDIA_URL = Pattern.compile("/media/(\\d+)(?:\\?([^#\"']*))?$");
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    private static final long TOKEN_VALIDITY = 24L * 60 * 60 * 1000;
    /**
     * Filled lazily by getTokenKey and shared by every caller through INSTANCE.
     */
    private byte[] tokenKey;

    public static InlineImageUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Walks the img tags of the content. Media the user uploaded that nobody owns yet are
     * associated with this record and field; media of another record are copied to this record
     * when canCopyInlineMedia allows it. Such a src becomes "&lt;path&gt;/media/&lt;id&gt;". Media of
     * this record and field that the content no longer shows are marked deleted. The result is
     * also stored in the field's column when dobj holds the content as given.
     */
    public static String handleHTMLContent(DataObject dobj, Entity entity, Long entityId, Field field, long userId, String content, String path) throws Exception {
        InlineImageUtil util = getInstance();
        // Collects the ids the new content still shows for this record; after the rewrite it
        // decides which of the record's media rows count as dropped.
        Set<Long> shown = new HashSet<>();
        String result = util.rewrite(content, (src, media, query) -> {
            Long target = media.getLong("MEDIAID");
            // Media already owned by this record are kept. Their src is still rebuilt below as
            // path/media/id, which drops any token query.
            if (util.isOwnedBy(media, entity.getName(), entityId)) {
                shown.add(target);
            } else if (!Boolean.TRUE.equals(media.getBoolean("ISASSOCIATED")) && Long.valueOf(userId).equals(media.getLong("CREATEDBY"))) {
                UpdateQuery uq = new UpdateQueryImpl(MEDIA);
                uq.setCriteria(idCriteria(List.of(target)));
                uq.setUpdateColumn("ENTITYNAME", entity.getName());
                uq.setUpdateColumn("ENTITYID", entityId);
                uq.setUpdateColumn("FIELDNAME", field.getName());
                uq.setUpdateColumn("ISASSOCIATED", true);
                DataAccessUtil.getInstance().update(uq);
                shown.add(target);
            } else {
                // canCopyInlineMedia looks tokens up by src, so a one-entry map from this exact
                // src to its "token" query value is enough.
                Map<String, String> srcVsToken = new HashMap<>();
                srcVsToken.put(src, queryParam(query, "token"));
                // target becomes null when copying is refused, or when copyMedia finds no file; in
                // that case the mapper returns null and the src is left as written.
                target = util.canCopyInlineMedia(src, path, target, srcVsToken, null, userId) ? util.copyMedia(media, entity.getName(), entityId, field.getName(), userId) : null;
                shown.add(target);
            }
            // For example, path "/api/v3/requests/7" and id 42 give "/api/v3/requests/7/media/42".
            return target == null ? null : path + "/media/" + target;
        });
        // Only rows of this record and this same field that the content no longer shows are
        // dropped; media of the record's other fields are left alone.
        List<Long> dropped = new ArrayList<>();
        Iterator<Row> it = DataAccessUtil.getInstance().get(MEDIA, ownerCriteria(entity.getName(), entityId)).getRows(MEDIA);
        while (it.hasNext()) {
            Row r = it.next();
            if (field.getName().equals(r.getString("FIELDNAME")) && !shown.contains(r.getLong("MEDIAID"))) {
                dropped.add(r.getLong("MEDIAID"));
            }
        }
        // Passing null when nothing was dropped makes setColumn skip the update rather than run an
        // IN over an empty list.
        util.setColumn(dropped.isEmpty() ? null : idCriteria(dropped), "ISDELETED", true);
        Row row = field.getTableName() != null && dobj.containsTable(field.getTableName()) ? dobj.getFirstRow(field.getTableName()) : null;
        // The result is written back only if the rewrite changed something and the row still holds
        // exactly the incoming content, so a row carrying other text is not overwritten.
        if (row != null && !result.equals(content) && content.equals(row.get(field.getColumnName()))) {
            row.set(field.getColumnName(), result);
            dobj.updateRow(row);
            DataAccessUtil.getInstance().update(dobj);
        }
        return result;
    }

    /**
     * rewrite calls this only for img tags whose src ends in a media URL of an existing
     * MediaDetails row not flagged ISDELETED; query is the text after '?', or null.
     */
    private interface SrcMapper {
        /** The new src for an img showing this live media file, or null to keep it. */
        String map(String src, Row media, String query) throws Exception;
    }

    private String rewrite(String content, SrcMapper mapper) throws Exception {
        Matcher m = IMG_SRC.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String src = m.group(3);
            Matcher mm = MEDIA_URL.matcher(src);
            // A digit run too long for a long makes Long.parseLong throw, which ends the whole
            // rewrite with that exception.
            Row media = mm.find() ? getMediaRow(Long.parseLong(mm.group(1))) : null;
            // Unknown ids, deleted media and non-media URLs never reach the mapper, so their src
            // stays as it is.
            String newSrc = media == null || Boolean.TRUE.equals(media.getBoolean("ISDELETED")) ? null : mapper.map(src, media, mm.group(2));
            // quoteReplacement keeps a '$' or '\' in the src from being read as a group reference,
            // and the original quote character is reused on both sides.
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + m.group(2) + (newSrc == null ? src : newSrc) + m.group(2)));
        }
        return m.appendTail(sb).toString();
    }

    /**
     * "&lt;expiry millis&gt;-&lt;hex HMAC-SHA256 of entity, id, user and expiry&gt;", valid for a day.
     * A null user gives a token any user may present.
     */
    public String getImageToken(String entityName, Long entityId, Long userId) {
        // The expiry is absolute, now plus one day, and is part of the signed data. The result is
        // null whenever token() cannot build the MAC.
        return token(entityName, entityId, userId, System.currentTimeMillis() + TOKEN_VALIDITY);
    }

    /**
     * True when the token was issued for this record, for this user or for any user, and has
     * not expired.
     */
    public boolean isValidImageToken(String token, String entityName, Long entityId, Long userId) {
        // At most 18 digits keeps Long.parseLong below its limit, since the largest long has 19
        // digits. The 64 lowercase hex characters are the 32 MAC bytes exactly as token() writes
        // them with %02x.
        if (token == null || entityName == null || !token.matches("\\d{1,18}-[0-9a-f]{64}")) {
            return false;
        }
        // The expiry is read from the token itself, but because it is inside the MAC, altering it
        // breaks the comparison below.
        long expiry = Long.parseLong(token.substring(0, token.indexOf('-')));
        if (expiry < System.currentTimeMillis()) {
            return false;
        }
        byte[] given = token.getBytes(StandardCharsets.UTF_8);
        // The any-user token is tried first and then the user-specific one. MessageDigest.isEqual
        // compares without stopping at the first differing byte. With a null userId only the
        // any-user form can match.
        return MessageDigest.isEqual(given, token(entityName, entityId, null, expiry).getBytes(StandardCharsets.UTF_8))
                || userId != null && MessageDigest.isEqual(given, token(entityName, entityId, userId, expiry).getBytes(StandardCharsets.UTF_8));
    }

    String token(String entityName, Long entityId, Long userId, long expiry) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(getTokenKey(), "HmacSHA256"));
            // Entity name, id, user and expiry are joined with '|' separators. Entity "Request",
            // id 7, user 3 and expiry 1000 give "request|7|3|1000", and with no user
            // "request|7||1000". The lowercasing makes the entity name's case irrelevant to
            // validation.
            String data = entityName.toLowerCase() + "|" + entityId + "|" + (userId == null ? "" : userId) + "|" + expiry;
            StringBuilder sb = new StringBuilder().append(expiry).append('-');
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot create image token", e);
            return null;
        }
    }

    /** The HMAC key, kept in conf/security/imagetoken.key under the server home (created once). */
    private synchronized byte[] getTokenKey() throws Exception {
        // The method is synchronized, so concurrent first calls load the key once.
        if (tokenKey == null) {
            tokenKey = SecurityUtil.getSecretKey("imagetoken.key");
        }
        return tokenKey;
    }

    /**
     * Inline media URLs of a template's HTML become "&lt;reqPath&gt;/media/&lt;id&gt;?token=..." with a
     * token of the record owning the media, so that the content can be copied into a new record.
     */
    public String convertTemplateToAllowedValuesUrl(String content, String reqPath) throws Exception {
        // Unowned media keep their src because there is no record to sign for. When reqPath is
        // null, the base is the src up to its last "/media/", so "/a/templates/4/media/42?x=1"
        // becomes "/a/templates/4/media/42?token=..." and any old query is dropped. The token is
        // issued for any user.
        return content == null ? null : rewrite(content, (src, media, query) -> !Boolean.TRUE.equals(media.getBoolean("ISASSOCIATED")) ? null
                : (reqPath != null ? reqPath : src.substring(0, src.lastIndexOf("/media/"))) + "/media/" + media.getLong("MEDIAID")
                + "?token=" + getImageToken(media.getString("ENTITYNAME"), media.getLong("ENTITYID"), null));
    }

    /**
     * A live media file may be copied by the user who uploaded it while nobody owns it, or, when
     * it belongs to a record (the one of mediaNavigationInfo, when given) and the image URL is not
     * already under the destination path, with a valid token for that record.
     */
    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
        // A null id, an unknown id or a row flagged ISDELETED is never copyable.
        Row media = mediaId == null ? null : getMediaRow(mediaId);
        if (media == null || Boolean.TRUE.equals(media.getBoolean("ISDELETED"))) {
            return false;
        }
        if (!Boolean.TRUE.equals(media.getBoolean("ISASSOCIATED"))) {
            // For unowned media only CREATEDBY matters; no token is consulted.
            return userId != null && userId.equals(media.getLong("CREATEDBY"));
        }
        // A URL already under the destination, such as "/api/v3/requests/7/media/42" for
        // destination "/api/v3/requests/7", is refused. handleHTMLContent then keeps that src
        // unchanged.
        if (destinationReqPath != null && imageUrl != null && imageUrl.startsWith(destinationReqPath + "/media/")) {
            return false;
        }
        String owner = media.getString("ENTITYNAME");
        Long ownerId = media.getLong("ENTITYID");
        // Given a parent, the owner must match it: entity name ignoring case and the same id.
        if (mediaNavigationInfo != null && mediaNavigationInfo.getParentEntity() != null
                && (!mediaNavigationInfo.getParentEntity().getName().equalsIgnoreCase(owner) || !ownerId.equals(mediaNavigationInfo.getParentId()))) {
            return false;
        }
        // The token is found by the exact src string; no map or no entry gives null, and null
        // fails validation.
        return isValidImageToken(imgSrcVsToken == null ? null : imgSrcVsToken.get(imageUrl), owner, ownerId, userId);
    }

    /** Removes the media files and MediaDetails rows of the record. */
    public void deleteHTMLContent(NavigationInfo navigationInfo, Entity entity, Long entityId) throws Exception {
        // Stored files are removed first, while the rows still give their FILEPATH, and then the
        // rows go under the same owner criteria.
        Iterator<Row> it = DataAccessUtil.getInstance().get(MEDIA, ownerCriteria(entity.getName(), entityId)).getRows(MEDIA);
        while (it.hasNext()) {
            AttachmentUtil.deleteStoredFile(it.next().getString("FILEPATH"));
        }
        DataAccessUtil.getInstance().delete(ownerCriteria(entity.getName(), entityId));
    }

    /** Fields of the entity that refer to the media entity. */
    public List<Field> getImageTypeFields(Entity entity) throws Exception {
        Entity media = Entity.getByName("media");
        // If no "media" entity exists, the filter keeps nothing and the list is empty.
        return EntityFields.getFields(entity).stream().filter(f -> media != null && media.equals(f.getRefEntity())).collect(Collectors.toList());
    }

    /**
     * For each image field given in the input, the image sent with "is_primary": true (else the
     * first) is marked ISPRIMARY and the others are not.
     */
    public void handlePrimaryImages(APIRequest apiRequest, DataObject dobj) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        if (input == null) {
            return;
        }
        // The input may wrap the fields in an object named after the entity, e.g. {"request":
        // {...}}, or hold them at top level.
        JSONObject data = input.optJSONObject(apiRequest.entity.getName()) != null ? input.optJSONObject(apiRequest.entity.getName()) : input;
        for (Field field : getImageTypeFields(apiRequest.entity)) {
            JSONArray images = data.optJSONArray(field.getName());
            // Image fields absent from the input keep their current flags.
            if (images == null || images.isEmpty()) {
                continue;
            }
            List<Long> ids = new ArrayList<>();
            Long primary = null;
            for (int i = 0; i < images.length(); i++) {
                JSONObject img = images.getJSONObject(i);
                ids.add(img.getLong("id"));
                // Each element must be an object with "id", or the JSON getters throw. The first
                // element marked primary wins.
                if (primary == null && img.optBoolean("is_primary")) {
                    primary = img.getLong("id");
                }
            }
            // Only the ids sent are cleared, and the clear must come before the set. Ids [5, 6, 7]
            // with 7 primary clear all three and then set 7; with none marked, 5 is set.
            setColumn(idCriteria(ids), "ISPRIMARY", false);
            setColumn(idCriteria(List.of(primary == null ? ids.get(0) : primary)), "ISPRIMARY", true);
        }
    }

    /** Associates the media with the record of the current request, as handleHTMLContent does. */
    public void markAsAssociated(List<Long> mediaIds) throws Exception {
        // The record comes from the current thread's APIRequest. Unlike the claim in
        // handleHTMLContent, FIELDNAME is not set.
        APIRequest request = APIContext.getAPIRequest();
        UpdateQuery uq = new UpdateQueryImpl(MEDIA);
        uq.setCriteria(idCriteria(mediaIds));
        uq.setUpdateColumn("ENTITYNAME", request.entity.getName());
        uq.setUpdateColumn("ENTITYID", request.inputData.getCurrentEntityID());
        uq.setUpdateColumn("ISASSOCIATED", true);
        DataAccessUtil.getInstance().update(uq);
    }

    public void markAssociatedFilesAsDeleted(Long entityId, Entity entity) throws Exception {
        // Only the flag is set; rows and stored files stay, unlike deleteHTMLContent.
        setColumn(ownerCriteria(entity.getName(), entityId), "ISDELETED", true);
    }

    /**
     * Adds to dobj a row of the table of the entity's field fieldName joining the record (the
     * identifier column, or the local column of the table's foreign key to the identifier table)
     * to the media id (the field's column).
     */
    public void populateMappingTable(DataObject dobj, Entity entity, Long entityId, long mediaId, String fieldName) throws Exception {
        Field field = entity.getFieldByName(fieldName);
        Field idField = entity.getIdentifierField();
        String table = field.getTableName();
        String entityCol = idField.getColumnName();
        // Row column names may come back in another case (PersistenceTest finds "name"), hence
        // equalsIgnoreCase. When the table lacks the identifier column, only the first column of
        // the foreign key to the identifier's table is used.
        if (new Row(table).getColumns().stream().noneMatch(entityCol::equalsIgnoreCase)) {
            entityCol = QueryConstructor.getSuitableFK(table, idField.getTableName()).getForeignKeyColumns().get(0).toJSON().getString("localcolumnname");
        }
        Row row = new Row(table);
        row.set(entityCol, entityId);
        row.set(field.getColumnName(), mediaId);
        // The row is only added to dobj; the caller's later update persists it.
        dobj.addRow(row);
    }

    Row getMediaRow(long mediaId) throws Exception {
        // Callers treat a null result as no such media.
        return DataAccessUtil.getInstance().get(MEDIA, new Criteria(Column.getColumn(MEDIA, "MEDIAID"), mediaId, 0)).getRow(MEDIA);
    }

    private static Criteria ownerCriteria(String entityName, Long entityId) {
        // The entity name matches ignoring case, which the false flag gives, as PersistenceTest's
        // "ALPHA" case shows; the id must match exactly.
        return new Criteria(Column.getColumn(MEDIA, "ENTITYNAME"), entityName, 0, false)
                .and(new Criteria(Column.getColumn(MEDIA, "ENTITYID"), entityId, 0));
    }

    private boolean isOwnedBy(Row media, String entityName, Long entityId) {
        // A null entityId is never an owner, so such a record always goes to the claim or copy
        // branches.
        return entityName.equalsIgnoreCase(media.getString("ENTITYNAME")) && entityId != null && entityId.equals(media.getLong("ENTITYID"));
    }

    /** Copies the file into a new MediaDetails row owned by the record; returns its id. */
    private Long copyMedia(Row media, String entityName, Long entityId, String fieldName, long userId) throws Exception {
        File source = new File(media.getString("FILEPATH"));
        // With no file on disk the copy gives null, and the caller keeps the original src.
        if (!source.isFile()) {
            return null;
        }
        Row copy = AttachmentUtil.getInstance().storeFile(MEDIA, Files.readAllBytes(source.toPath()), media.getString("FILENAME"), userId, entityName, entityId);
        // storeFile makes the row, and FIELDNAME is added before saving so that
        // handleHTMLContent's dropped-media scan sees this field.
        copy.set("FIELDNAME", fieldName);
        DataObject d = DataAccessUtil.getInstance().constructDataObject();
        d.addRow(copy);
        DataAccessUtil.getInstance().update(d);
        return copy.getLong("MEDIAID");
    }

    private static Criteria idCriteria(List<Long> mediaIds) {
        // Comparator 8 is the one PersistenceTest exercises as a match against every value of the
        // array.
        return new Criteria(Column.getColumn(MEDIA, "MEDIAID"), mediaIds.toArray(), 8);
    }

    /** Sets the column of the MediaDetails rows matching the criteria (none for null). */
    private void setColumn(Criteria criteria, String column, Object value) throws Exception {
        // A null criteria means nothing to update, and no query is run.
        if (criteria != null) {
            UpdateQuery uq = new UpdateQueryImpl(MEDIA);
            uq.setCriteria(criteria);
            uq.setUpdateColumn(column, value);
            DataAccessUtil.getInstance().update(uq);
        }
    }

    private static String queryParam(String query, String name) {
        if (query != null) {
            for (String part : query.split("&")) {
                // "a=1&token=xyz" gives "xyz". The '=' must follow the name, so "tokens=..." does
                // not match. The first hit wins and there is no URL decoding.
                if (part.startsWith(name + "=")) {
                    return part.substring(name.length() + 1);
                }
            }
        }
        return null;
    }
}
