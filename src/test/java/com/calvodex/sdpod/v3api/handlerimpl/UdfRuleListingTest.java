/*
 * Tests the change entity's user-defined fields (UDFs), its rules, custom filters and global
 * search against a live database, through DataAccessUtil and the entity handlers. The @BeforeAll
 * seed adds one priority and three changes. Their ids sit in static fields that every test shares,
 * so an edit by one test is seen by the others: the search test renames zebra. Most checks go
 * through call, which sends an APIRequest as the administrator and returns the result JSON. list
 * and listIds wrap call for listings, and rows reads one column out of a DataObject. Each test
 * adds its own ColumnAliases and pick-list rows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.ListingTest.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UdfRuleListingTest {

    private static final Entity CHANGE = Entity.getByName("change");
    private static Long mild;
    private static Long zebra;
    private static Long urgent;
    private static Long calm;

    @BeforeAll
    static void seed() throws Exception {
        // The seeds are built so that each rule or filter can keep one change and drop another.
        // zebra has no priority and is not an emergency. urgent is Mild7 and an emergency. calm is
        // Mild7 but not an emergency.
        mild = (Long) add("PriorityDefinition", "NAME", "Mild7").get("PRIORITYID");
        zebra = (Long) add("ChangeDetails", "TITLE", "zebra crossing", "ISEMERGENCY", false).get("CHANGEID");
        urgent = (Long) add("ChangeDetails", "TITLE", "swap disks", "PRIORITYID", mild, "ISEMERGENCY", true).get("CHANGEID");
        calm = (Long) add("ChangeDetails", "TITLE", "rotate logs", "PRIORITYID", mild, "ISEMERGENCY", false).get("CHANGEID");
    }

    @AfterEach
    void clear() {
        APIContext.clear();
    }

    @Test
    void legacyAndCategoryFieldsReadBackWithConstraintsAndStoredRuleNarrowsAllowedValues() throws Exception {
        // The test expects the category's sline_char_limit of 120 to become Site's max-len
        // constraint below.
        Object cat = add("EntityCategory", "NAME", "change_extra", "CONFIG_JSON", "{\"sline_char_limit\":120}").get("CATEGORYID");
        // Seats has no API_NAME, so it is looked up under udf_long_ plus its COLUMNALIASESID. Its
        // ONLY_NUMERIC flag is expected back as the only-num constraint.
        Object seats = add("ColumnAliases", "TABLENAME", "Change_Fields", "COLUMNNAME", "UDF_LONG2", "ALIASNAME", "Seats", "FIELD_TYPE", "numeric", "ONLY_NUMERIC", true, "DEFAULT_VALUE", "4").get("COLUMNALIASESID");
        add("ColumnAliases", "TABLENAME", "Change_Fields", "COLUMNNAME", "UDF_CHAR3", "ALIASNAME", "Site", "API_NAME", "txt_site", "FIELD_TYPE", "Single Line", "CATEGORY_ID", cat, "CONFIG_JSON", "{\"min-len\":2}");
        add("ColumnAliases", "TABLENAME", "Change_Fields", "COLUMNNAME", "UDF_DATE1", "ALIASNAME", "Due", "API_NAME", "dt_due", "FIELD_TYPE", "date", "CATEGORY_ID", cat);
        // The MODULEID of the priority module, so that ref_priority takes its allowed values from
        // priorities.
        Long priorityModule = (Long) DataAccessUtil.getInstance().get("SDModule", new Criteria(Column.getColumn("SDModule", "NAME"), "priority", 0)).getFirstValue("SDModule", "MODULEID");
        add("ColumnAliases", "TABLENAME", "Change_Fields", "COLUMNNAME", "UDF_LONG1", "ALIASNAME", "Fallback", "API_NAME", "ref_priority", "FIELD_TYPE", "pick_list", "CATEGORY_ID", cat,
                "REFERENCE_ENTITY_ID", priorityModule, "CRITERIA_JSON", "{\"field\":\"name\",\"condition\":\"starts with\",\"value\":\"Hi\"}");
        // Without Hiccup7, the allMatch check below would also pass on an empty result. The
        // contains check rules that out, and the Hi criteria keeps Mild7 out.
        add("PriorityDefinition", "NAME", "Hiccup7");
        Object pick = add("ColumnAliases", "TABLENAME", "Change_Fields", "COLUMNNAME", "UDF_CHAR4", "ALIASNAME", "Tier", "FIELD_TYPE", "pick_list").get("COLUMNALIASESID");
        // Zone's North value hangs off a different COLUMNALIASESID. Tier must therefore offer
        // exactly Gold and Silver, which shows that options are filtered per field.
        Object other = add("ColumnAliases", "TABLENAME", "Change_Fields", "COLUMNNAME", "UDF_CHAR2", "ALIASNAME", "Zone", "FIELD_TYPE", "radio").get("COLUMNALIASESID");
        add("UDF_PickListValues", "COLUMNALIASESID", pick, "NAME", "Gold");
        add("UDF_PickListValues", "COLUMNALIASESID", pick, "NAME", "Silver");
        add("UDF_PickListValues", "COLUMNALIASESID", other, "NAME", "North");

        // The returned map is keyed by API_NAME where one is set and by a generated udf_ key
        // otherwise. The lookups below rely on both.
        Field holder = CHANGE.getFieldByName("udf_fields");
        Map<String, Field> fields = UDFValueHandler.getDynamicFields(holder);
        Field legacy = fields.get("udf_long_" + seats);
        assertEquals("UDF_LONG2", legacy.getColumnName());
        assertEquals("Change_Fields", legacy.getTableName());
        assertEquals(FieldType.LONG, legacy.getFieldType());
        assertTrue(legacy.getConstraints().getBoolean("only-num"));
        assertEquals("4", legacy.getDefaultValue());
        assertSame(holder, ((DynamicField) legacy).getUdfHolder());
        // Constraints come from two sources: max-len from the category config and min-len from the
        // field's own CONFIG_JSON. Both are read back as strings.
        JSONObject site = fields.get("txt_site").getConstraints();
        assertEquals("120", site.getString("max-len"));
        assertEquals("2", site.getString("min-len"));

        DefaultEntityHandler handler = (DefaultEntityHandler) CHANGE.getHandlerInstance();
        // In the udf_refer_entity_fields context, the date field Due must be left out of metainfo
        // and the single-line Site kept.
        InputData filterContext = new InputData(CHANGE, null, null, Map.of("context", "udf_refer_entity_fields"), null);
        assertFalse(handler.includeFieldInMetainfo(fields.get("dt_due"), filterContext, null));
        assertTrue(handler.includeFieldInMetainfo(fields.get("txt_site"), filterContext, null));

        Field ref = fields.get("ref_priority");
        assertEquals(FieldType.REFERED_FIELD, ref.getFieldType());
        DefaultEntityHandler priorities = (DefaultEntityHandler) Entity.getByName("priority").getHandlerInstance();
        Set<String> names = new HashSet<>();
        rows(DataAccessUtil.getInstance().get(priorities.getSelectQueryForAllowedValues(CHANGE, ref, null, null, null, null)), "PriorityDefinition", "NAME").forEach(n -> names.add((String) n));
        assertTrue(names.contains("Hiccup7"));
        assertTrue(names.stream().allMatch(n -> n.startsWith("Hi")));
        // A round trip through the same interface implementation: the sealed text must not contain
        // the plain text and must decrypt back to it.
        String sealed = ApiInterfaceUtil.getApiInterfaceImpl().encrypt("s3cret");
        assertFalse(sealed.contains("s3cret"));
        assertEquals("s3cret", ApiInterfaceUtil.getApiInterfaceImpl().decrypt(sealed));
        Field tier = fields.get("udf_pick_" + pick);
        DefaultEntityHandler options = (DefaultEntityHandler) ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(tier).getHandlerInstance();
        assertEquals(Set.of("Gold", "Silver"), new HashSet<>(rows(DataAccessUtil.getInstance().get(options.getSelectQueryForAllowedValues(CHANGE, tier, null, null, null, null)), "UDF_PickListValues", "NAME")));
    }

    @Test
    void andOrRuleGivesItsFieldsAndCriteria() throws Exception {
        // The rule is "title contains ZEBRA" or "priority.name is Mild7" with a nested child
        // "emergency is true". The expected match is {zebra, urgent}. calm is Mild7 but not an
        // emergency and is left out, so the nested child narrows its parent. The uppercase ZEBRA
        // still matches zebra crossing.
        Rule rule = RuleParser.getRule(new JSONObject("{\"logical_operator\":\"or\",\"children\":[{\"field\":\"title\",\"condition\":\"contains\",\"value\":\"ZEBRA\"},"
                + "{\"field\":\"priority.name\",\"condition\":\"is\",\"value\":\"Mild7\",\"children\":[{\"field\":\"emergency\",\"condition\":\"is\",\"value\":true}]}]}"), new EntityRuleValidator(CHANGE, null));
        DefaultEntityHandler handler = (DefaultEntityHandler) CHANGE.getHandlerInstance();
        List<Field> fields = new ArrayList<>();
        // priority.name contributes the priority field itself. The size check of 3 shows that no
        // field is appended twice.
        handler.extractFieldsFromExpression(rule.getExpression(), fields);
        Set<String> names = new HashSet<>();
        fields.forEach(f -> names.add(f.getName()));
        assertEquals(Set.of("title", "priority", "emergency"), names);
        assertEquals(3, fields.size());
        // getCriteria turns the same rule into a Criteria on ChangeDetails, so these ids come from
        // a direct query and not from a listing.
        assertEquals(Set.of(zebra, urgent), new HashSet<>(rows(DataAccessUtil.getInstance().get("ChangeDetails", handler.getCriteria(rule, null)), "ChangeDetails", "CHANGEID")));

        // The array form has no logical_operator or condition keys. The unknown sub-field
        // priority.nope makes parsing throw with code 4001 before any query is built.
        SDPAPIException unknown = assertThrows(SDPAPIException.class, () -> RuleParser.getRule(new JSONArray("[{\"field\":\"title\",\"value\":\"x\"},{\"field\":\"priority.nope\",\"value\":1}]"), new EntityRuleValidator(CHANGE, null)));
        assertEquals(4001, unknown.getErrorCode());
    }

    @Test
    void listsByCustomFilterAndGlobalSearch() throws Exception {
        // The stored filter must keep urgent and drop both non-emergency changes.
        Set<Long> byName = listIds("{\"filter_by\":{\"name\":\"Emergency Changes\"}}");
        assertTrue(byName.contains(urgent));
        assertFalse(byName.contains(calm) || byName.contains(zebra));
        String id = String.valueOf(DataAccessUtil.getInstance().get("CustomFilter", new Criteria(Column.getColumn("CustomFilter", "INTERNAL_NAME"), "emergency_changes", 0)).getFirstValue("CustomFilter", "FILTERID"));
        assertEquals(byName, listIds("{\"filter_by\":{\"id\":" + id + "}}"));
        // An unknown filter name does not throw. The error comes back inside response_status with
        // code 4001.
        JSONObject failed = list("{\"filter_by\":{\"name\":\"No Such Filter\"}}");
        assertEquals(4001, failed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));

        // Global search is expected to ignore case and word order, so DISKS swap finds swap disks.
        assertEquals(Set.of(zebra), listIds("{\"global_search\":\"zebra\"}"));
        assertEquals(Set.of(urgent), listIds("{\"global_search\":\"DISKS swap\"}"));
        // Renames zebra directly in the database, bypassing the API. Search must then follow the
        // stored title: zebra finds nothing and okapi finds the renamed change.
        DataObject dob = DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), zebra, 0));
        Row row = dob.getFirstRow("ChangeDetails");
        row.set("TITLE", "okapi sighting");
        dob.updateRow(row);
        DataAccessUtil.getInstance().update(dob);
        assertEquals(Set.of(), listIds("{\"global_search\":\"zebra\"}"));
        assertEquals(Set.of(zebra), listIds("{\"global_search\":\"okapi\"}"));
    }

    @Test
    void udfValuesAreStoredCheckedDefaultedAndOffered() throws Exception {
        Object cat = add("EntityCategory", "NAME", "change_more").get("CATEGORYID");
        Object teams = add("ColumnAliases", "TABLENAME", "Change_Fields_Multi", "COLUMNNAME", "UDF_LONG1", "ALIASNAME", "Teams", "API_NAME", "ms_teams", "FIELD_TYPE", "check_box", "CATEGORY_ID", cat).get("COLUMNALIASESID");
        Object red = add("UDF_PickListValues", "COLUMNALIASESID", teams, "NAME", "Red").get("PICKLISTID");
        Object blue = add("UDF_PickListValues", "COLUMNALIASESID", teams, "NAME", "Blue").get("PICKLISTID");
        // Code needs at least three characters, digits only, and defaults to 100. The bad inputs
        // below each break one rule: 12 is too short, and A-12 is long enough but not numeric.
        Object code = add("ColumnAliases", "TABLENAME", "Change_Fields", "COLUMNNAME", "UDF_CHAR5", "ALIASNAME", "Code", "API_NAME", "txt_code", "FIELD_TYPE", "single_line", "CATEGORY_ID", cat,
                "CONFIG_JSON", "{\"min-len\":3}", "ONLY_NUMERIC", true, "DEFAULT_VALUE", "100").get("COLUMNALIASESID");
        add("UDF_PickListValues", "COLUMNALIASESID", code, "NAME", "Stray");
        add("ColumnAliases", "TABLENAME", "Change_Fields", "COLUMNNAME", "UDF_DOUBLE1", "ALIASNAME", "Fix", "API_NAME", "ref_fix", "FIELD_TYPE", "pick_list", "CATEGORY_ID", cat,
                "REFERENCE_ENTITY_ID", add("SDModule", "NAME", "solution").get("MODULEID"));
        try {
            // txt_code is left out of the input, so the add is expected to fill in its default of
            // 100.
            JSONObject udfs = call(EntityOperation.ADD, null, null, "{\"change\":{\"title\":\"teams\",\"udf_fields\":{\"ms_teams\":[{\"id\":" + red + "},{\"id\":" + blue + "}]}}}")
                    .getJSONObject("change").getJSONObject("udf_fields");
            assertEquals(2, udfs.getJSONArray("ms_teams").length());
            assertEquals("100", udfs.getString("txt_code"));
            for (String bad : new String[]{"12", "A-12"}) {
                JSONObject failed = call(EntityOperation.ADD, null, null, "{\"change\":{\"title\":\"bad\",\"udf_fields\":{\"txt_code\":\"" + bad + "\"}}}");
                JSONObject message = failed.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
                // Status code and field name are compared as one string, so a failure shows both.
                assertEquals("4001 txt_code", message.getInt("status_code") + " " + message.getString("field"));
            }
            // The allowed_values operation for udf_fields lists each field's options, and ms_teams
            // must offer exactly its two values.
            JSONObject offered = call(EntityOperation.GET, null, "allowed_values", "{\"field\":\"udf_fields\"}").getJSONObject("allowed_values").getJSONObject("udf_fields");
            assertEquals(2, offered.getJSONObject("ms_teams").getJSONArray("values").length());
        } finally {
            // Deletes only the Code alias, so tests that run later no longer see the Code field.
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), code, 0));
        }
    }

    @Test
    void multiValuedFieldsKeepTheirOwnValuesAndTextSelectionsReadBack() throws Exception {
        Object cat = add("EntityCategory", "NAME", "change_multi").get("CATEGORYID");
        // ms_tags and cb_days share the Change_Fields_Multi table and keep picked option ids.
        // ms_labels belongs to a save_as_text category, so its values are sent and read back as
        // plain strings.
        Object tags = add("ColumnAliases", "TABLENAME", "Change_Fields_Multi", "COLUMNNAME", "UDF_LONG2", "API_NAME", "ms_tags", "FIELD_TYPE", "multi_select", "CATEGORY_ID", cat).get("COLUMNALIASESID");
        Object days = add("ColumnAliases", "TABLENAME", "Change_Fields_Multi", "COLUMNNAME", "UDF_LONG3", "API_NAME", "cb_days", "FIELD_TYPE", "check_box", "CATEGORY_ID", cat).get("COLUMNALIASESID");
        Object text = add("EntityCategory", "NAME", "change_text", "CONFIG_JSON", "{\"save_as_text\":true}").get("CATEGORYID");
        Object labels = add("ColumnAliases", "TABLENAME", "Change_Fields_Multi", "COLUMNNAME", "UDF_CHAR1", "API_NAME", "ms_labels", "FIELD_TYPE", "multi_select", "CATEGORY_ID", text).get("COLUMNALIASESID");
        Object blue = add("UDF_PickListValues", "COLUMNALIASESID", tags, "NAME", "blue").get("PICKLISTID");
        Object mon = add("UDF_PickListValues", "COLUMNALIASESID", days, "NAME", "Mon").get("PICKLISTID");
        Object tue = add("UDF_PickListValues", "COLUMNALIASESID", days, "NAME", "Tue").get("PICKLISTID");
        Object wed = add("UDF_PickListValues", "COLUMNALIASESID", days, "NAME", "Wed").get("PICKLISTID");
        try {
            // The input uses the lenient org.json syntax, with unquoted keys and single quotes.
            JSONObject change = call(EntityOperation.ADD, null, null, "{change:{title:'multi',udf_fields:{ms_tags:[{id:" + blue + "}],cb_days:[{id:" + mon + "},{id:" + tue + "}],ms_labels:['alpha','beta']}}}").getJSONObject("change");
            Long id = Long.valueOf(change.getString("id"));
            assertEquals("[blue]|[Mon, Tue]|[alpha, beta]", names(change.getJSONObject("udf_fields")));
            // Updating only cb_days to Wed replaces Mon and Tue, and ms_tags and ms_labels keep
            // their values.
            call(EntityOperation.UPDATE, id, null, "{change:{udf_fields:{cb_days:[{id:" + wed + "}]}}}");
            assertEquals("[blue]|[Wed]|[alpha, beta]", names(call(EntityOperation.GET, id, null, "{}").getJSONObject("change").getJSONObject("udf_fields")));
            // The change holds Wed under cb_days, yet searching ms_tags for that id must not match
            // it, so search is bound to the field and not to the shared table.
            assertFalse(listIds("{search_criteria:{field:'udf_fields.ms_tags',condition:'is',value:" + wed + "}}").contains(id));
            assertTrue(listIds("{search_criteria:{field:'udf_fields.cb_days',condition:'is',value:" + wed + "}}").contains(id));
        } finally {
            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), new Object[]{tags, days, labels}, 8));
        }
    }

    /** The values of ms_tags, cb_days and ms_labels, by name. */
    private static String names(JSONObject udfs) {
        // Builds one sorted list per field and joins the lists with |. Picked options are mapped
        // to their name, and plain strings are kept as they are. For example, blue, then Tue and
        // Mon, then beta and alpha give [blue]|[Mon, Tue]|[alpha, beta].
        List<String> fields = new ArrayList<>();
        for (String name : new String[]{"ms_tags", "cb_days", "ms_labels"}) {
            List<Object> values = new ArrayList<>();
            udfs.getJSONArray(name).forEach(v -> values.add(v instanceof JSONObject ? ((JSONObject) v).get("name") : v));
            values.sort(null);
            fields.add(values.toString());
        }
        return String.join("|", fields);
    }

    private static Set<Long> listIds(String listInfo) throws Exception {
        Set<Long> ids = new HashSet<>();
        JSONArray changes = list(listInfo).getJSONArray("changes");
        for (int i = 0; i < changes.length(); i++) {
            ids.add(Long.valueOf(changes.getJSONObject(i).getString("id")));
        }
        return ids;
    }

    private static JSONObject list(String listInfo) throws Exception {
        // Wraps the caller's list_info with row_count 100 and sends it as a GET with no id.
        return call(EntityOperation.GET, null, null, new JSONObject().put("list_info", new JSONObject(listInfo).put("row_count", 100)).toString());
    }

    /** Calls the handler as the servlet builds the request, past the licence check. */
    private static JSONObject call(EntityOperation operation, Long id, String named, String input) throws Exception {
        // Each call sets the administrator's USER_ID in APIContext and on the request, and clear()
        // removes it after each test.
        Long admin = (Long) DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", 0)).getFirstValue("AaaLogin", "USER_ID");
        APIContext.setLoggedInUserId(admin);
        APIRequest request = new APIRequest();
        request.entity = CHANGE;
        request.entityId = id;
        request.operation = operation;
        request.convenienceOperationName = named;
        request.inputData = new InputData(CHANGE, id, new JSONObject(input), new HashMap<>(), null);
        request.requestPolicy.fromClient = true;
        request.userId = admin;
        CHANGE.getHandlerInstance().handleAPICall(request);
        // Errors come back inside this JSON and are not thrown, which is why the failure checks
        // read response_status.
        return request.result.er.getResultJSON(operation);
    }

    /**
     * Collects the column from every row of the table, and an empty table gives an empty list.
     */
    private static List<Object> rows(DataObject dob, String table, String column) throws Exception {
        List<Object> values = new ArrayList<>();
        Iterator<Row> it = dob.getRows(table);
        it.forEachRemaining(r -> values.add(r.get(column)));
        return values;
    }
}
