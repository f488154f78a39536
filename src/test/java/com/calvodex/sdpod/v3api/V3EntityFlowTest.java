/*
 * Drives the v3 API through a whole change lifecycle, once over HTTP against a started server and
 * otherwise in process. Each test starts with the administrator set as the logged-in user and
 * clears it afterwards. call builds a request for an entity, an id, an operation and an optional
 * convenience operation. run fills in the input and hands the request to the entity's handler,
 * after confirming that the licence check alone would refuse it. Requests built from a URL path by
 * V3APIServlet.requestFor also go through run. sql reads a single value to check side tables such
 * as RecentItems and SystemLog.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.server.SDPServer;
import com.calvodex.servicedesk.server.V3APIServlet;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class V3EntityFlowTest {

    /**
     * The id is looked up fresh before each test and used both as the logged-in user and as the
     * request's user.
     */
    private Long admin;

    @BeforeEach
    void login() throws Exception {
        admin = (Long) sql("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "administrator");
        APIContext.setLoggedInUserId(admin);
    }

    @AfterEach
    void clear() {
        APIContext.clear();
    }

    @Test
    void serverAnswersLoginErrorsAndLicenceRefusal() throws Exception {
        int port;
        // Binding port 0 lets the system choose a free port, which is released again so the server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        SDPServer server = SDPServer.start(port);
        try {
            HttpClient client = HttpClient.newHttpClient();
            String input = URLEncoder.encode("{\"auth_type\":\"local_auth\",\"password\":\"x\"}", StandardCharsets.UTF_8);
            // The body is form-encoded with the JSON in input_data. Without a username the login
            // fails with 400 and 4012, naming username as the field.
            HttpResponse<String> login = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/v3/login"))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("input_data=" + input)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(400, login.statusCode());
            JSONObject failure = new JSONObject(login.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
            assertEquals(4012, failure.getInt("status_code"));
            assertEquals("username", failure.getString("field"));
            input = URLEncoder.encode("{\"auth_type\":\"local_auth\",\"username\":\"administrator\",\"password\":\"administrator\"}", StandardCharsets.UTF_8);
            login = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/v3/login"))
                    .POST(HttpRequest.BodyPublishers.ofString("input_data=" + input)).header("Content-Type", "application/x-www-form-urlencoded").build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, login.statusCode(), login.body());
            JSONObject userInfo = new JSONObject(login.body()).getJSONObject("result").getJSONObject("user_info");
            // A successful login returns a 32-character auth token along with the user's role
            // code.
            assertEquals(32, userInfo.getString("auth_token").length());
            assertTrue(userInfo.has("role_code"));

            // Listing changes over HTTP is refused with 403, a failed status and 4002.
            HttpResponse<String> list = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/v3/changes")).GET().build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(403, list.statusCode());
            JSONObject status = new JSONObject(list.body()).getJSONObject("response_status");
            assertEquals("failed", status.getString("status"));
            assertEquals(4002, status.getJSONArray("messages").getJSONObject(0).getInt("status_code"));

            // An unknown resource name yields 404.
            HttpResponse<String> unknown = client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/v3/nothings")).GET().build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(404, unknown.statusCode());
        } finally {
            // Stopping the server in finally releases the port even when an assertion fails.
            server.stop();
        }
    }

    @Test
    void addGetUpdateDeleteWithRecentItemSystemLogAndHistory() throws Exception {
        // The field definition row is written with update, and its generated COLUMNALIASESID then
        // forms the udf_sline_ API name.
        DataObject udf = DataAccessUtil.getInstance().constructDataObject();
        Row alias = new Row("ColumnAliases");
        alias.set("TABLENAME", "Change_Fields");
        alias.set("COLUMNNAME", "UDF_CHAR1");
        alias.set("ALIASNAME", "Vendor");
        alias.set("FIELD_TYPE", "single_line");
        udf.addRow(alias);
        DataAccessUtil.getInstance().update(udf);
        String vendor = "udf_sline_" + alias.get("COLUMNALIASESID");

        JSONObject priority = call("priority", null, EntityOperation.ADD, null, "{\"priority\":{\"name\":\"High\",\"color\":\"#ff0000\"}}");
        String priorityId = priority.getJSONObject("priority").getString("id");

        // The response resolves the priority to its name and the watcher to the user's name, and
        // emergency defaults to false.
        JSONObject added = call("change", null, EntityOperation.ADD, null,
                "{\"change\":{\"title\":\"Upgrade\",\"priority\":{\"id\":\"" + priorityId + "\"},\"watchers\":[{\"id\":\"" + admin + "\"}],\"estimated_cost\":12.5,\"udf_fields\":{\"" + vendor + "\":\"Acme\"}}}");
        assertEquals("success", added.getJSONObject("response_status").getString("status"));
        JSONObject change = added.getJSONObject("change");
        Long id = Long.valueOf(change.getString("id"));
        assertEquals("High", change.getJSONObject("priority").getString("name"));
        assertEquals("Administrator", change.getJSONArray("watchers").getJSONObject(0).getString("name"));
        assertEquals(false, change.getBoolean("emergency"));

        // A missing title gives 4012 on title, and a nonexistent priority id gives 4001 on
        // priority. The color red gives 4001 on color, whereas #ff0000 above was accepted.
        assertFailure(call("change", null, EntityOperation.ADD, null, "{\"change\":{\"impact_details\":\"x\"}}"), 4012, "title");
        assertFailure(call("change", null, EntityOperation.ADD, null, "{\"change\":{\"title\":\"t\",\"priority\":{\"id\":\"999\"}}}"), 4001, "priority");
        assertFailure(call("priority", null, EntityOperation.ADD, null, "{\"priority\":{\"name\":\"Low\",\"color\":\"red\"}}"), 4001, "color");

        // Adding a change records no recent item, and the first GET by id records one under module
        // Change.
        assertEquals(0L, sql("SELECT COUNT(*) FROM RecentItems WHERE ENTITYID = ?", id));
        assertEquals("Upgrade", call("change", id, EntityOperation.GET, null, null).getJSONObject("change").getString("title"));
        assertEquals(1L, sql("SELECT COUNT(*) FROM RecentItems WHERE ENTITYID = ? AND MODULE = 'Change'", id));

        // This single edit changes three fields, and the history lookup below identifies it by its
        // three diffs.
        JSONObject updated = call("change", id, EntityOperation.UPDATE, null, "{\"change\":{\"title\":\"Upgrade DB\",\"emergency\":true,\"udf_fields\":{\"" + vendor + "\":\"Bolt\"}}}");
        assertEquals("Bolt", updated.getJSONObject("change").getJSONObject("udf_fields").getString(vendor));
        assertEquals("Upgrade DB", updated.getJSONObject("change").getString("title"));
        assertTrue(updated.getJSONObject("change").getBoolean("emergency"));
        // A second, single-field edit means the history holds two edit entries that must be told
        // apart.
        call("change", id, EntityOperation.UPDATE, null, "{\"change\":{\"impact_details\":\"none\"}}");
        // Notes are reached by URL path, and the note response names its parent change.
        JSONObject note = run(V3APIServlet.requestFor("/changes/" + id + "/notes", "POST"), "{\"change_note\":{\"note\":\"Checked\"}}").getJSONObject("change_note");
        assertEquals(String.valueOf(id), note.getJSONObject("change").getString("id"));
        assertEquals("Checked", run(V3APIServlet.requestFor("/changes/" + id + "/notes/" + note.getString("id"), "GET"), null).getJSONObject("change_note").getString("note"));
        // A note belonging to a different change must not be reachable under this change's path;
        // both GET and PUT give 4004.
        String other = call("change", null, EntityOperation.ADD, null, "{\"change\":{\"title\":\"Other\"}}").getJSONObject("change").getString("id");
        String otherNote = run(V3APIServlet.requestFor("/changes/" + other + "/notes", "POST"), "{\"change_note\":{\"note\":\"Elsewhere\"}}").getJSONObject("change_note").getString("id");
        assertFailure(run(V3APIServlet.requestFor("/changes/" + id + "/notes/" + otherNote, "GET"), null), 4004, null);
        assertFailure(run(V3APIServlet.requestFor("/changes/" + id + "/notes/" + otherNote, "PUT"), "{\"change_note\":{\"note\":\"Moved\"}}"), 4004, null);
        // A path whose last segment is a plain field rather than a child entity fails with 4007
        // while the request is being built.
        assertEquals(4007, assertThrows(SDPAPIException.class, () -> V3APIServlet.requestFor("/changes/" + id + "/title", "GET")).getErrorCode());
        assertEquals("Checked", call("change", id, EntityOperation.GET, null, null).getJSONObject("change").getJSONArray("notes").getJSONObject(0).getString("note"));

        // There are four entries: the add, the three-field edit, the impact_details edit and the
        // note. With no sort given, the note, added last, comes first.
        JSONArray history = call("change", id, EntityOperation.GET, "history", "{\"list_info\":{\"get_total_count\":true}}").getJSONArray("history");
        assertEquals(4, history.length());
        assertEquals("Checked", diffOf(history.getJSONObject(0).getJSONArray("diff"), "note").getString("current_value"));
        JSONObject titleDiff = null;
        // The three-field edit is found by its diff count, because the impact_details edit also
        // has operation edit.
        for (int i = 0; i < history.length(); i++) {
            JSONObject entry = history.getJSONObject(i);
            if ("edit".equals(entry.getString("operation")) && entry.getJSONArray("diff").length() == 3) {
                titleDiff = diffOf(entry.getJSONArray("diff"), "title");
                assertEquals("Acme", diffOf(entry.getJSONArray("diff"), vendor).getString("previous_value"));
                assertEquals("Administrator", entry.getJSONObject("by").getString("name"));
            }
        }
        assertEquals("Upgrade", titleDiff.getString("previous_value"));
        assertEquals("Upgrade DB", titleDiff.getString("current_value"));
        assertEquals("Title", titleDiff.getJSONObject("field").getString("display_name"));

        // With row_count 1 only one entry comes back, yet total_count still counts all 4 and
        // has_more_rows is true.
        JSONObject page = call("change", id, EntityOperation.GET, "history", "{\"list_info\":{\"row_count\":1,\"get_total_count\":true}}");
        assertEquals(1, page.getJSONArray("history").length());
        assertTrue(page.getJSONObject("list_info").getBoolean("has_more_rows"));
        assertEquals(4, page.getJSONObject("list_info").getInt("total_count"));

        // search_fields matches title text ignoring case, so db finds Upgrade DB, and total_count
        // agrees with the single row.
        JSONObject list = call("change", null, EntityOperation.GET, null, "{\"list_info\":{\"search_fields\":{\"title\":\"db\"},\"get_total_count\":true}}");
        assertEquals(1, list.getJSONArray("changes").length());
        assertEquals(1, list.getJSONObject("list_info").getInt("total_count"));

        // This inactive Low priority must be left out of the allowed values.
        JSONObject low = call("priority", null, EntityOperation.ADD, null, "{\"priority\":{\"name\":\"Low\",\"inactive\":true}}").getJSONObject("priority");
        JSONArray values = call("change", null, EntityOperation.GET, "allowed_values", "{\"field\":\"priority\"}")
                .getJSONObject("allowed_values").getJSONObject("priority").getJSONArray("values");
        List<Object> names = values.toList().stream().map(v -> ((Map<?, ?>) v).get("name")).collect(Collectors.toList());
        assertTrue(names.contains("High") && !names.contains("Low"), names.toString());
        // When a specific value is asked about, an inactive one gives 4002 and a nonexistent one
        // 4007. An allowed one returns that priority itself under priority.
        assertFailure(call("change", id, EntityOperation.GET, "allowed_values", "{\"field\":\"priority\",\"value\":" + low.getString("id") + "}"), 4002, null);
        assertFailure(call("change", id, EntityOperation.GET, "allowed_values", "{\"field\":\"priority\",\"value\":9999}"), 4007, null);
        assertEquals("High", call("change", id, EntityOperation.GET, "allowed_values", "{\"field\":\"priority\",\"value\":" + priorityId + "}")
                .getJSONObject("priority").getString("name"));

        // Deleting the change removes its recent item and makes the record unreadable with 4004.
        assertEquals("success", call("change", id, EntityOperation.DELETE, null, null).getJSONObject("response_status").getString("status"));
        assertEquals(0L, sql("SELECT COUNT(*) FROM RecentItems WHERE ENTITYID = ?", id));
        assertFailure(call("change", id, EntityOperation.GET, null, null), 4004, null);
        // Exactly four SystemLog messages for this change start with change, its id and a space,
        // while adding priorities writes none.
        assertEquals(4L, sql("SELECT COUNT(*) FROM SystemLog WHERE MODULE = 'change' AND MESSAGE LIKE ?", "change " + id + " %"));
        assertEquals(0L, sql("SELECT COUNT(*) FROM SystemLog WHERE MODULE = ?", "priority"));
    }

    private static JSONObject diffOf(JSONArray diffs, String field) {
        // Returns the first diff entry for the field, and fails with the whole array in the
        // message when none exists.
        for (int i = 0; i < diffs.length(); i++) {
            if (field.equals(diffs.getJSONObject(i).getJSONObject("field").getString("name"))) {
                return diffs.getJSONObject(i);
            }
        }
        throw new AssertionError("no diff for " + field + " in " + diffs);
    }

    private static void assertFailure(JSONObject body, int code, String field) {
        // The first message's code is always checked, its field only when one is expected, and the
        // full body serves as the failure text.
        JSONObject message = body.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        assertEquals(code, message.getInt("status_code"), body.toString());
        if (field != null) {
            assertEquals(field, message.getString("field"));
        }
    }

    /** Calls the handler as the servlet does, past the licence check that refuses every entity. */
    private JSONObject call(String entityName, Long id, EntityOperation operation, String named, String input) throws Exception {
        // named is the convenience operation, such as history or allowed_values, or null for the
        // plain operation.
        APIRequest request = new APIRequest();
        request.entity = Entity.getByName(entityName);
        request.entityId = id;
        request.operation = operation;
        request.convenienceOperationName = named;
        return run(request, input);
    }

    private JSONObject run(APIRequest request, String input) throws Exception {
        // A null input sends no JSON at all, as the GET and DELETE calls here do.
        request.inputData = new InputData(request.entity, request.entityId, input == null ? null : new JSONObject(input), new HashMap<>(), null);
        request.requestPolicy.fromClient = true;
        request.userId = admin;
        APIHandler handler = request.entity.getHandlerInstance();
        // This checks that the licence check still refuses before the handler is called directly.
        assertFalse(handler.isApiAllowedForCurrentLicense(request));
        handler.handleAPICall(request);
        return request.result.er.getResultJSON(request.operation);
    }

    private static Object sql(String query, Object param) throws Exception {
        // The parameter is bound only when one is given, and the first column of the first row is
        // returned. Every caller's query yields a row, either a COUNT or an existing login.
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(query)) {
            if (param != null) {
                ps.setObject(1, param);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getObject(1);
            }
        }
    }
}
