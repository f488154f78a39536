/*
 * Exercises the change history listing by calling the entity handlers in process as user 2,
 * without going through HTTP. Each test adds records with add, alters them with edit, and reads
 * their history back with list or history. All of these funnel through call, which sets the
 * logged-in user before each handler call and clears it afterwards. Diffs are checked with change,
 * which folds every entry for one field into a previous>current string. Every history query is
 * scoped to a change id the test created itself, so counts do not depend on other data.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.StringJoiner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HistoryTest {

    @Test
    void editWritesOneDiffPerChangedFieldAndNoRowWithoutChange() throws Exception {
        // The encrypted single-line field is inserted as a raw row so that its generated
        // COLUMNALIASESID can form the udf_sline_ API name used in the payloads below.
        Row alias = new Row("ColumnAliases");
        alias.set("TABLENAME", "Change_Fields");
        alias.set("COLUMNNAME", "UDF_CHAR5");
        alias.set("FIELD_TYPE", "single_line");
        alias.set("IS_ENCRYPTED", true);
        DataObject udf = DataAccessUtil.getInstance().constructDataObject();
        udf.addRow(alias);
        DataAccessUtil.getInstance().add(udf);
        String secret = "udf_sline_" + alias.get("COLUMNALIASESID");
        // A multi-select field needs a category and picklist values, and its API name is given
        // explicitly so the payloads can refer to it as ms_colours.
        Object colours = ListingTest.add("ColumnAliases", "TABLENAME", "Change_Fields_Multi", "COLUMNNAME", "UDF_LONG4", "API_NAME", "ms_colours", "FIELD_TYPE", "multi_select",
                "CATEGORY_ID", ListingTest.add("EntityCategory", "NAME", "history_multi").get("CATEGORYID")).get("COLUMNALIASESID");
        String[] option = {"blue", "red", "green"};
        // Each option name is replaced by its PICKLISTID and the order blue, red, green is kept,
        // so option[0] is blue, option[1] is red and option[2] is green.
        for (int i = 0; i < option.length; i++) {
            option[i] = ListingTest.add("UDF_PickListValues", "COLUMNALIASESID", colours, "NAME", option[i]).get("PICKLISTID").toString();
        }
        try {
            String high = add("priority", "{name:'H8a',inactive:true}"), low = add("priority", "{name:'H8b',inactive:true}");
            // The payload is kept in same so the first edit can repeat every value exactly.
            String same = "{title:'R1',priority:{id:" + high + "},watchers:[],udf_fields:{" + secret + ":'s1',ms_colours:[{id:" + option[0] + "},{id:" + option[1] + "}]}}";
            Long id = Long.valueOf(add("change", same));
            udf = DataAccessUtil.getInstance().get("Change_Fields", new Criteria(Column.getColumn("Change_Fields", "CHANGEID"), id, 0));
            // The raw column must hold the stored enc: form rather than s1, which shows the value
            // is encrypted at rest.
            assertTrue(udf.getFirstValue("Change_Fields", "UDF_CHAR5").toString().startsWith("enc:"));
            // An edit that repeats identical values must not write a history entry, so only the
            // add entry remains.
            edit(id, same);
            assertEquals(1, list(id, "{}").length());
            // A diff row carrying only an encrypted current value is injected onto the add entry,
            // to check that reading, storage and search all handle that column.
            Row d = new Row("ChangeHistoryDiff");
            d.set("HISTORYID", list(id, "{}").getJSONObject(0).get("id"));
            d.set("COLUMNNAME", secret);
            d.set("CURRENT_ENCRYPTED_VALUE", "k2");
            udf.addRow(d);
            DataAccessUtil.getInstance().add(udf);
            // The edit response returns the encrypted field already decrypted as s2.
            assertEquals("s2", edit(id, "{title:'R2',priority:{id:" + low + "},watchers:[{id:2}],udf_fields:{" + secret + ":'s2',ms_colours:[{id:" + option[1] + "},{id:" + option[2] + "}]}}")
                    .getJSONObject("change").getJSONObject("udf_fields").get(secret));
            JSONArray history = list(id, "{sort_field:'id',sort_order:'desc'}");
            assertEquals(2, history.length());
            JSONArray diff = history.getJSONObject(0).getJSONArray("diff");
            // There are six entries: title, priority, watchers, the encrypted field, and two for
            // ms_colours. A multi-select change records the removed option (blue) and the added
            // option (green) as separate entries, while red, present on both sides, yields none.
            // An empty watcher list reads as null.
            assertEquals(6, diff.length());
            assertEquals("[blue]>null;null>[green]", change(diff, "ms_colours"));
            assertEquals("R1>R2", change(diff, "title"));
            assertEquals("H8a>H8b", change(diff, "priority"));
            assertEquals("null>[2]", change(diff, "watchers"));
            assertEquals("s1>s2", change(diff, secret));
            // The injected row reads back on the older add entry as null>k2.
            assertEquals("null>k2", change(history.getJSONObject(1).getJSONArray("diff"), secret));
            try (var c = RelationalAPI.getInstance().getConnection()) {
                // Neither the injected k2 nor the edited s2 is found as plain text in the diff
                // table, so both are transformed when written.
                assertFalse(RelationalAPI.prepare(c, "SELECT 1 FROM ChangeHistoryDiff WHERE CURRENT_ENCRYPTED_VALUE = ?", java.util.List.of("k2")).executeQuery().next());
                assertFalse(RelationalAPI.prepare(c, "SELECT 1 FROM ChangeHistoryDiff WHERE CURRENT_VALUE = ?", java.util.List.of("s2")).executeQuery().next());
            }
            // A value search for k2 still finds the injected entry, even though the table never
            // holds k2 in plain form.
            assertEquals(1, list(id, "{search_criteria:{field:'value',condition:'is',value:'k2'}}").length());
        } finally {
            // Both field definitions are removed whether or not the assertions passed.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), new Object[]{alias.get("COLUMNALIASESID"), colours}, 8));
        }
    }

    @Test
    void listSearchesSortsAndPages() throws Exception {
        // The history will hold four entries in id order: add Alpha, edit Alpha>Beta, edit
        // null>wide for impact_details, and edit Beta>Gamma.
        Long id = Long.valueOf(add("change", "{title:'Alpha'}"));
        // The pause puts since strictly after the add's time, so the time window below covers only
        // the three edits.
        Thread.sleep(3);
        long since = System.currentTimeMillis();
        edit(id, "{title:'Beta'}");
        edit(id, "{impact_details:'wide'}");
        edit(id, "{title:'Gamma'}");
        assertEquals(3, list(id, "{search_criteria:{field:'operation',condition:'is',value:'edit'}}").length());
        // The like pattern uses * as a wildcard and matches either side of a diff. Alpha>Beta
        // matches by its current value and Beta>Gamma by its previous value, while the add with
        // Alpha matches on neither side.
        assertEquals(2, list(id, "{search_criteria:{field:'value',condition:'like',value:'*eta*'}}").length());
        assertEquals("Beta>Gamma", change(list(id, "{search_criteria:{field:'value',condition:'contains',value:'amm'}}").getJSONObject(0).getJSONArray("diff"), "title"));
        assertEquals(1, list(id, "{search_criteria:{field:'field',condition:'in',values:['impact_details','priority']}}").length());
        // The two criteria are joined by and: all three edits fall within a minute of since and
        // were made by user 2, who is set in call.
        assertEquals(3, list(id, "{search_criteria:[{field:'time',condition:'between',values:[" + since + "," + (since + 60000) + "]},"
                + "{field:'by',condition:'is',values:[2],logical_operator:'and'}]}").length());
        assertEquals(0, list(id, "{search_criteria:{field:'by',condition:'is',values:[999]}}").length());
        // Sorting by operation descending puts the three edit entries before add, and the id
        // tie-breaker orders the edits oldest first. So index 3 is the add and index 0 is
        // Alpha>Beta.
        JSONArray sorted = list(id, "{sort_fields:[{field:'operation',order:'desc'},{field:'id',order:'asc'}]}");
        assertEquals("add", sorted.getJSONObject(3).getString("operation"));
        assertEquals("Alpha>Beta", change(sorted.getJSONObject(0).getJSONArray("diff"), "title"));
        // start_index is 1-based. With ascending ids it skips the add and the Alpha>Beta edit and
        // returns entries 3 and 4, so no rows remain and the first entry is the impact_details
        // edit.
        JSONObject page = history(id, "{sort_field:'id',row_count:2,start_index:3}");
        assertEquals(2, page.getJSONArray("history").length());
        assertFalse(page.getJSONObject("list_info").getBoolean("has_more_rows"));
        assertEquals("null>wide", change(page.getJSONArray("history").getJSONObject(0).getJSONArray("diff"), "impact_details"));
        // An unknown search field is reported against list_info.search_criteria, while a known
        // field with an unsupported condition is reported against its condition key. These calls
        // pass no change id.
        assertEquals("4001 list_info.search_criteria", failure("{search_criteria:{field:'colour',condition:'is',value:'x'}}"));
        assertEquals("4001 list_info.search_criteria.condition", failure("{search_criteria:{field:'operation',condition:'starts with',value:'e'}}"));
    }

    @Test
    void solutionWithChangedAttachmentsAndWorkflowRowsList() throws Exception {
        // The attachment row only needs a name and a path, so the solution update can reference
        // its generated ATTACHMENTID.
        Row file = new Row("SDeskAttachment");
        file.set("FILENAME", "rollback.txt");
        file.set("FILEPATH", "rollback.txt");
        Long id = Long.valueOf(add("change", "{title:'Flow'}"));
        // A workflow entry is written straight into ChangeHistory with time 1, so it sorts ahead
        // of the add entry when the history is listed by time. Its DETAILS text is the source of
        // that entry's diff.
        Row workflow = new Row("ChangeHistory");
        workflow.set("CHANGEID", id);
        workflow.set("OPERATION", "WORKFLOW_WEBHOOK");
        workflow.set("OPERATIONTIME", 1L);
        workflow.set("DETAILS", "[{field:'hook',value_params:'sent'},{field:'retry',value_params:'queued',filter_entity:'Own label'}]");
        DataObject rows = DataAccessUtil.getInstance().constructDataObject();
        rows.addRow(file);
        rows.addRow(workflow);
        DataAccessUtil.getInstance().add(rows);
        Long solution = Long.valueOf(add("solution", "{title:'Rollback'}"));
        // After the attachment update, the solution's history must still list, and it then holds
        // exactly one entry.
        call("solution", solution, EntityOperation.UPDATE, "{solution:{attachments:[{id:" + file.get("ATTACHMENTID") + "}]}}", null);
        assertEquals(1, call("solution", solution, EntityOperation.GET, "{list_info:{}}", "history").getJSONArray("history").length());
        // The workflow row, the oldest by time, comes first. Its value_params becomes
        // current_value and its filter_entity is passed through as given.
        JSONArray details = list(id, "{sort_field:'time'}").getJSONObject(0).getJSONArray("diff");
        assertEquals("sent", details.getJSONObject(0).get("current_value"));
        assertEquals("Own label", details.getJSONObject(1).get("filter_entity"));
    }

    /** The field's entries as previous>current, joined by ";". */
    private static String change(JSONArray diffs, String field) {
        // Entries are joined in array order, and JSON nulls print as null, so a removal followed
        // by an addition reads [blue]>null;null>[green].
        StringJoiner changes = new StringJoiner(";");
        for (int i = 0; i < diffs.length(); i++) {
            JSONObject diff = diffs.getJSONObject(i);
            if (field.equals(diff.getJSONObject("field").getString("name"))) {
                changes.add(diff.get("previous_value") + ">" + diff.get("current_value"));
            }
        }
        // A field with no entries fails the test with the field's name instead of returning an
        // empty string.
        if (changes.length() == 0) {
            throw new AssertionError(field);
        }
        return changes.toString();
    }

    private String failure(String listInfo) throws Exception {
        // Only the first message is read, formatted as code and field, for example 4001
        // list_info.search_criteria.
        JSONObject message = history(null, listInfo).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
        return message.getInt("status_code") + " " + message.getString("field");
    }

    private JSONArray list(Long id, String listInfo) throws Exception {
        return history(id, listInfo).getJSONArray("history");
    }

    private JSONObject history(Long id, String listInfo) throws Exception {
        // The list_info text is wrapped as the request input, and the GET is routed through the
        // history convenience operation; a null id selects no change.
        return call("change", id, EntityOperation.GET, "{list_info:" + listInfo + "}", "history");
    }

    private String add(String name, String fields) throws Exception {
        // The fields are sent as {name:fields}, and the new record's id is read as a string from
        // the result under the entity's name.
        return call(name, null, EntityOperation.ADD, "{" + name + ":" + fields + "}", null).getJSONObject(name).getString("id");
    }

    private JSONObject edit(Long id, String fields) throws Exception {
        // Only the fields in the given text are updated, and the full response is returned so
        // callers can read the decrypted values.
        return call("change", id, EntityOperation.UPDATE, "{change:" + fields + "}", null);
    }

    private JSONObject call(String name, Long id, EntityOperation operation, String input, String named) throws Exception {
        Entity entity = Entity.getByName(name);
        // Both APIContext and the request carry user 2, which is the by value the search tests
        // filter on. Clearing the context in finally keeps a failing call from leaving that user
        // set for the next one.
        APIContext.setLoggedInUserId(2L);
        APIRequest request = new APIRequest();
        request.entity = entity;
        request.entityId = id;
        request.operation = operation;
        request.convenienceOperationName = named;
        request.inputData = new InputData(entity, id, new JSONObject(input), new java.util.HashMap<>(), null);
        request.requestPolicy.fromClient = true;
        request.userId = 2L;
        try {
            entity.getHandlerInstance().handleAPICall(request);
            return request.result.er.getResultJSON(operation);
        } finally {
            APIContext.clear();
        }
    }
}
