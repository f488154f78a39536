/*
 * Drives the solution entity's API handler in process to check uploads, long descriptions kept as
 * attachments, inline and field images, image tokens and CSV export. Each request is built as an
 * APIRequest, passed to the entity's handler, and then read back from result.er, which holds the
 * first error code and the data. The effects are then checked directly in the database with row
 * lookups. Every test except the token test first sets a logged-in user through APIContext. The
 * AfterEach method resets APIContext after each test. The one test that lowers DESCRIPTION_SIZE
 * puts it back to 65535 in a finally block.
 */
package com.calvodex.servicedesk.v3api.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class HtmlAttachmentFlowTest {

    /**
     * Runs after every test, whether it passes or fails, so the APIContext that a test fills
     * through setLoggedInUserId is reset before the next test.
     */
    @AfterEach
    void clear() {
        APIContext.clear();
    }

    /**
     * The record id is null for adds and for collection calls such as upload or export. forParam
     * is sent as the "for" parameter only when it is non-null. The request object itself is
     * returned so that callers can read r.result.
     */
    static APIRequest call(Long id, EntityOperation op, String operation, JSONObject input, String forParam) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        if (forParam != null) {
            params.put("for", forParam);
        }
        APIRequest r = APIRequest.getInstance(new InputData(Entity.getByName("solution"), id, input, params, null), null, false, op);
        // Null for plain add, update, get and delete. Otherwise it names a sub-operation of the
        // entity, such as upload, export or get_history_attachments.
        r.convenienceOperationName = operation;
        Entity.getByName("solution").getHandlerInstance().handleAPICall(r);
        return r;
    }

    /** Error code negated, else the number of files stored or the id of the one stored. */
    static int upload(String forParam, String... names) throws Exception {
        JSONArray a = new JSONArray();
        for (String n : names) {
            // Each file's content is the base64 of "data of " plus its name. For example, pic.png
            // is stored as the bytes of "data of pic.png", which the copy test reads back from
            // disk.
            a.put(new JSONObject().put("name", n).put("content", Base64.getEncoder().encodeToString(("data of " + n).getBytes())));
        }
        APIRequest r = call(null, EntityOperation.ADD, "upload", new JSONObject().put("files", a), forParam);
        int code = r.result.er.getMessages().getFirstErrorCode();
        Object data = r.result.er.getData();
        // Worked cases: error 4018 gives -4018; an array of two stored files gives 2; a single
        // stored object gives its id. The single-object case is why upload of one name can be used
        // as a media or attachment id.
        return code != 0 ? -code : data instanceof JSONArray ? ((JSONArray) data).length() : ((JSONObject) data).getInt("id");
    }

    static JSONObject add(String title, String description, JSONArray attachments) throws Exception {
        // attachments lists objects holding an id, as returned by upload, that should be linked to
        // the new solution.
        JSONObject s = new JSONObject().put("title", title).put("description", description).put("attachments", attachments);
        APIRequest r = call(null, EntityOperation.ADD, null, new JSONObject().put("solution", s), null);
        // Every add made through this helper must succeed. The returned JSON carries the new id
        // and the description as the handler stored it, which may be rewritten.
        assertEquals(0, r.result.er.getMessages().getFirstErrorCode());
        return (JSONObject) r.result.er.getData();
    }

    static void update(long id, String description) throws Exception {
        // The result is not checked here; callers verify the effect by reading rows.
        call(id, EntityOperation.UPDATE, null, new JSONObject().put("solution", new JSONObject().put("description", description)), null);
    }

    static Row row(String table, String column, Object value) throws Exception {
        // The tests rely on this returning null when no row matches, and use that to show a row
        // was removed.
        return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, 0)).getRow(table);
    }

    @Test
    void uploadsForNewRecordsStopAtTheFieldLimit() throws Exception {
        APIContext.setLoggedInUserId(7001L);
        // Two files in one upload give an array, so the count 2 is returned.
        assertEquals(2, upload(null, "a.txt", "b.txt"));
        long third = upload(null, "c.txt");
        // Per these assertions, three pending uploads for the attachments field are the limit: a,
        // b and c fill it, so d is refused with 4018.
        assertEquals(-4018, upload(null, "d.txt"));
        // Linking c to a record leaves only a and b pending, so e is accepted next and the count
        // is back at three.
        add("With attachment", null, new JSONArray().put(new JSONObject().put("id", third)));
        assertTrue(upload(null, "e.txt") > 0);
        // An upload for the description field is accepted even with three attachments pending, so
        // it is not counted against that limit. g is then refused because a, b and e are still
        // pending.
        assertTrue(upload("description", "f.png") > 0);
        assertEquals(-4018, upload(null, "g.txt"));
    }

    @Test
    void longDescriptionGoesToAnAttachmentAndBack() throws Exception {
        APIContext.setLoggedInUserId(2L);
        // Lowering the limit to 40 makes the 20-word description overflow it.
        GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DESCRIPTION_SIZE", "Request", "40");
        try {
            String html = "<p>" + "word ".repeat(20) + "<b>end</b></p>";
            long id = add("Long one", html, new JSONArray()).getLong("id");
            Long attId = row("Solution", "SOLUTIONID", id).getLong("DESCRIPTIONATTACHMENTID");
            // The tags are dropped and the text is cut to 40 characters, so exactly eight "word "
            // pieces (8 × 5 = 40) stay inline, while the full HTML goes to the linked attachment.
            assertEquals("word ".repeat(8), row("Solution", "SOLUTIONID", id).getString("DESCRIPTION"));
            assertEquals(html, AttachmentUtil.getInstance().readDescriptionAsAttachment(attId));
            // The file path is read now because the attachment row is gone after the update, yet
            // the file's removal is checked below.
            File file = new File(row("SDeskAttachment", "ATTACHMENTID", attId).getString("FILEPATH"));
            // A GET reassembles the full HTML from the attachment, not the 40-character cut.
            assertEquals(html, ((JSONObject) call(id, EntityOperation.GET, null, null, null).result.er.getData()).getString("description"));

            // "<p>short</p>" fits within 40 characters, so it is stored inline. The attachment
            // link, its SDeskAttachment row and its file must all go.
            update(id, "<p>short</p>");
            assertNull(row("Solution", "SOLUTIONID", id).getLong("DESCRIPTIONATTACHMENTID"));
            assertEquals("<p>short</p>", row("Solution", "SOLUTIONID", id).getString("DESCRIPTION"));
            assertNull(row("SDeskAttachment", "ATTACHMENTID", attId));
            assertFalse(file.exists());
            // The history diff row is found through "*_CURRENT.html" in CURRENT_VALUE. Its
            // HISTORYID feeds get_history_attachments, which must still return the long HTML as
            // old_val even though the description attachment was deleted.
            Row h = DataAccessUtil.getInstance().get("SolutionHistoryDiff", new Criteria(Column.getColumn("SolutionHistoryDiff", "CURRENT_VALUE"), "*_CURRENT.html", 2)).getRow("SolutionHistoryDiff");
            JSONObject old = (JSONObject) call(id, EntityOperation.GET, "get_history_attachments", new JSONObject().put("id", h.getLong("HISTORYID")), null).result.er.getData();
            assertEquals(html, old.getString("old_val"));
            assertEquals("<p>short</p>", old.getString("new_val"));
        } finally {
            // Runs even when an assertion fails, so later tests keep the 65535 limit.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DESCRIPTION_SIZE", "Request", "65535");
        }
    }

    @Test
    void inlineImagesAreTakenCopiedWithTokenAndDropped() throws Exception {
        APIContext.setLoggedInUserId(7003L);
        long media = upload("description", "pic.png");
        // Only the src is rewritten; the alt attribute and its single quotes stay as written.
        JSONObject first = add("Pictured", "<p>see <img alt='x' src=\"/api/v3/media/" + media + "\"></p>", new JSONArray());
        long id = first.getLong("id");
        // The handler rewrites the unlinked media URL to one under the new solution:
        // /api/v3/media/<m> becomes /api/v3/solutions/<id>/media/<m>.
        String src = "/api/v3/solutions/" + id + "/media/" + media;
        assertEquals("<p>see <img alt='x' src=\"" + src + "\"></p>", first.getString("description"));
        assertEquals(first.getString("description"), row("Solution", "SOLUTIONID", id).getString("DESCRIPTION"));
        // Adding the solution also links the media row to it through ENTITYID.
        assertEquals(id, row("MediaDetails", "MEDIAID", media).getLong("ENTITYID"));

        // Pointing at another record's image without a token leaves the HTML unchanged.
        assertEquals("<img src=\"" + src + "\">", add("No token", "<img src=\"" + src + "\">", new JSONArray()).getString("description"));
        // A token built with a null user is accepted for any user, as the token test shows.
        String token = InlineImageUtil.getInstance().getImageToken("solution", id, null);
        // With a valid token, the referenced image is copied for the new record: it gets a
        // different MEDIAID but the same bytes.
        long copy = add("Copy", "<img src=\"" + src + "?token=" + token + "\">", new JSONArray()).getLong("id");
        Row copied = row("MediaDetails", "ENTITYID", copy);
        assertNotEquals(media, copied.getLong("MEDIAID"));
        assertEquals("data of pic.png", Files.readString(new File(copied.getString("FILEPATH")).toPath()));

        // Removing the img tag from the description marks the media deleted rather than removing
        // its row, since the row is still read afterwards.
        update(id, "<p>no picture</p>");
        assertTrue(row("MediaDetails", "MEDIAID", media).getBoolean("ISDELETED"));
    }

    @Test
    void imageFieldChangesReachTheMediaAndDeleteThemWithTheRecord() throws Exception {
        APIContext.setLoggedInUserId(7006L);
        // Uploads for the "images" field, one file each, so each call returns a media id.
        long four = upload("images", "four.png"), five = upload("images", "five.png");
        JSONObject s = new JSONObject().put("title", "Imaged").put("images", new JSONArray().put(new JSONObject().put("id", four)));
        long id = ((JSONObject) call(null, EntityOperation.ADD, null, new JSONObject().put("solution", s), null).result.er.getData()).getLong("id");
        s = new JSONObject().put("images", new JSONArray().put(new JSONObject().put("id", five)));
        call(id, EntityOperation.UPDATE, null, new JSONObject().put("solution", s), null);
        // Replacing the images list with [five] marks four deleted and five associated.
        assertTrue(row("MediaDetails", "MEDIAID", four).getBoolean("ISDELETED") && row("MediaDetails", "MEDIAID", five).getBoolean("ISASSOCIATED"));
        call(id, EntityOperation.DELETE, null, null, null);
        // Deleting the record removes the MediaDetails row of its remaining image entirely, not
        // just flagging it.
        assertNull(row("MediaDetails", "MEDIAID", five));
    }

    @Test
    void templateImagesGetTokenUrlsInAllowedValues() throws Exception {
        APIContext.setLoggedInUserId(7005L);
        long media = upload("description", "tpl.png");
        Entity template = Entity.getByName("solution_template");
        JSONObject t = new JSONObject().put("name", "T").put("description", "<img src=\"/api/v3/media/" + media + "\">");
        APIRequest add = APIRequest.getInstance(new InputData(template, null, new JSONObject().put("solution_template", t), new HashMap<>(), null), null, false, EntityOperation.ADD);
        template.getHandlerInstance().handleAPICall(add);
        long id = ((JSONObject) add.result.er.getData()).getLong("id");
        // Images in a template's description are linked to the template entity, not to a solution.
        assertEquals("solution_template", row("MediaDetails", "MEDIAID", media).getString("ENTITYNAME"));
        assertEquals(id, row("MediaDetails", "MEDIAID", media).getLong("ENTITYID"));

        JSONObject input = new JSONObject().put("field", "template").put("value", id);
        APIRequest r = APIRequest.getInstance(new InputData(Entity.getByName("solution"), null, input, new HashMap<>(), null), null, false, EntityOperation.GET);
        r.convenienceOperationName = "allowed_values";
        // Set by hand because the image URL in the response is built from reqPath, as the prefix
        // below shows.
        r.reqPath = "/api/v3/solutions/allowed_values";
        Entity.getByName("solution").getHandlerInstance().handleAPICall(r);
        String html = ((JSONObject) r.result.er.getData()).getJSONObject("solution").getString("description");
        // The URL is reqPath + "/media/" + media id, with a token appended, so it stays readable
        // without access to the template record.
        String prefix = "<img src=\"" + r.reqPath + "/media/" + media + "?token=";
        assertTrue(html.startsWith(prefix) && html.endsWith("\">"), html);
        // The substring drops the prefix and the closing quote-and-bracket (2 characters), leaving
        // the token. The token must be bound to the template, not to the solution.
        assertTrue(InlineImageUtil.getInstance().isValidImageToken(html.substring(prefix.length(), html.length() - 2), "solution_template", id, null));
    }

    @Test
    void imageTokensAreBoundToRecordUserAndTime() {
        InlineImageUtil u = InlineImageUtil.getInstance();
        String any = u.getImageToken("solution", 5L, null);
        String mine = u.getImageToken("solution", 5L, 9L);
        // An unbound token (null user) passes for user 42, and the entity name is matched
        // regardless of case ("Solution" vs "solution").
        assertTrue(u.isValidImageToken(any, "Solution", 5L, 42L));
        // The record id is bound: a token for record 5 fails for record 6.
        assertFalse(u.isValidImageToken(any, "solution", 6L, null));
        assertTrue(u.isValidImageToken(mine, "solution", 5L, 9L));
        // A token bound to user 9 fails for user 10.
        assertFalse(u.isValidImageToken(mine, "solution", 5L, 10L));
        // A token built with a time one millisecond in the past is rejected.
        assertFalse(u.isValidImageToken(u.token("solution", 5L, null, System.currentTimeMillis() - 1), "solution", 5L, null));
    }

    @Test
    void exportWritesExactlyTheListedRecords() throws Exception {
        APIContext.setLoggedInUserId(7004L);
        add("EXP-1, first", "<p>a</p>", new JSONArray());
        add("EXP-2 \"quoted\"", "<p>b</p>", new JSONArray());
        add("EXP-3", null, new JSONArray());
        add("Other", "<p>c</p>", new JSONArray());
        // row_count is 1, yet all three EXP- records must appear, so the export is not cut to the
        // list's page size. "Other" is left out by the title search.
        JSONObject input = new JSONObject().put("list_info", new JSONObject().put("row_count", 1).put("search_fields", new JSONObject().put("title", "EXP-")))
                .put("export", new JSONObject().put("fields", new JSONArray(List.of("title"))));
        APIRequest r = call(null, EntityOperation.GET, "export", input, null);
        String csv = Files.readString(r.result.fileResponse.getFile().toPath());
        // CSV rules shown here: CRLF line ends; a value with a comma is quoted; embedded quotes
        // are doubled, so EXP-2 "quoted" becomes "EXP-2 ""quoted"""; a plain value stays unquoted.
        assertEquals("title\r\n\"EXP-1, first\"\r\n\"EXP-2 \"\"quoted\"\"\"\r\nEXP-3\r\n", csv);
    }
}
