/*
 * Tests list searching, sorting and related handler queries on the change entity, against rows
 * inserted straight into the tables once before all tests. list sends a GET with list_info to the
 * change handler as the administrator. beans keeps only the three seeded changes a, b and c in
 * result order, and ids reduces those to their ids, so records from other tests never change the
 * expected lists. search builds a single search_criteria, and add inserts one raw row and returns
 * it.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class ListingTest {

    private static final Entity CHANGE = Entity.getByName("change");
    private static Long admin, top, low, a, b, c;

    @BeforeAll
    static void seed() throws Exception {
        // admin is the user id of the administrator login. It serves as the caller, as a watcher
        // and as a reference value.
        admin = (Long) DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), "administrator", 0)).getFirstValue("AaaLogin", "USER_ID");
        // Both priorities are inactive and carry distinctive Lst9 names, so name searches match
        // only seeded rows.
        top = (Long) add("PriorityDefinition", "NAME", "Lst9 top", "INACTIVE", true).get("PRIORITYID");
        low = (Long) add("PriorityDefinition", "NAME", "Lst9 low", "INACTIVE", true).get("PRIORITYID");
        // a has the top priority, is an emergency, is scheduled for 2026-03-15 22:00 local time
        // and costs 300. b has no priority, is scheduled for July 2025 and costs 1500. c has the
        // low priority, no schedule and costs 42.5.
        a = (Long) add("ChangeDetails", "TITLE", "lst9 alpha", "PRIORITYID", top, "ISEMERGENCY", true, "SCHEDULEDSTARTTIME", at("2026-03-15T22:00"), "ESTIMATEDCOST", 300).get("CHANGEID");
        b = (Long) add("ChangeDetails", "TITLE", "lst9 beta", "SCHEDULEDSTARTTIME", at("2025-07-15T09:00"), "ESTIMATEDCOST", 1500).get("CHANGEID");
        c = (Long) add("ChangeDetails", "TITLE", "lst9 gamma", "PRIORITYID", low, "ESTIMATEDCOST", 42.5).get("CHANGEID");
        add("ChangeWatchers", "CHANGEID", a, "USERID", admin);
        Object userModule = DataAccessUtil.getInstance().get("SDModule", new Criteria(Column.getColumn("SDModule", "NAME"), "user", 0)).getFirstValue("SDModule", "MODULEID");
        // A pick_list field referencing the user module is reached as udf_fields.ref_owner, and
        // only a holds admin in it.
        add("ColumnAliases", "TABLENAME", "Change_Fields", "COLUMNNAME", "UDF_LONG3", "ALIASNAME", "Owner", "API_NAME", "ref_owner", "FIELD_TYPE", "pick_list",
                "CATEGORY_ID", add("EntityCategory", "NAME", "lst9 extra").get("CATEGORYID"), "REFERENCE_ENTITY_ID", userModule);
        add("Change_Fields", "CHANGEID", a, "UDF_LONG3", admin);
    }

    @AfterEach
    void clear() {
        APIContext.clear();
    }

    @Test
    void searchOnPlainNullableCollectionAndReferencedFields() throws Exception {
        // Starts-with ignores case, so LST9 AL matches lst9 alpha.
        assertEquals(List.of(a), ids(search("title", "starts with", "'LST9 AL'")));
        // is not keeps b, which has no priority at all, along with c.
        assertEquals(List.of(b, c), ids(search("priority", "is not", "{id:" + top + "}")));
        assertEquals(List.of(a), ids(search("watchers", "is", "{id:" + admin + "}")));
        // Dotted paths follow collections and references to a named field on the related user.
        assertEquals(List.of(a), ids(search("watchers.name", "is", "'Administrator'")));
        assertEquals(List.of(a), ids(search("udf_fields.ref_owner.name", "is", "'Administrator'")));
        // search_fields matches a case-insensitive substring of the name: 9 TOP occurs inside Lst9
        // top.
        assertEquals(List.of(a), ids("{search_fields:{priority:{name:'9 TOP'}}}"));
        // A null value matches only changes that have no priority.
        assertEquals(List.of(b), ids("{search_fields:{priority:null}}"));
        // Every key given must hold. The id picks c, and its name Lst9 low also contains lst9.
        assertEquals(List.of(c), ids("{search_fields:{priority:{id:'" + low + "',name:'lst9'}}}"));
    }

    @Test
    void functionalDateColumnsAndNumberSearchStrings() throws Exception {
        // A :month, :year or :hour suffix searches, sorts and returns one part of the date. c,
        // with no date, never matches.
        assertEquals(List.of(a), ids(search("scheduled_start_time:month", "is", "3")));
        assertEquals(List.of(b), ids(search("scheduled_start_time:year", "lesser than", "2026")));
        assertEquals(List.of(b), ids("{search_fields:{'scheduled_start_time:month':'7'}}"));
        List<JSONObject> sorted = beans("{sort_field:'scheduled_start_time:month',sort_order:'desc',fields_required:['scheduled_start_time:month']}");
        // Descending by month gives b (7), then a (3), then c with no date last.
        assertEquals("[7, 3, null]", sorted.stream().map(o -> o.opt("scheduled_start_time:month")).collect(Collectors.toList()).toString());
        sorted = beans("{sort_field:'scheduled_start_time:hour',sort_order:'desc',fields_required:['scheduled_start_time:hour']}");
        // Hours come back two digits wide, 22 for a and 09 for b. at converted these times in the
        // system zone, so the expectations assume the listing reads hours in that same zone.
        assertEquals("[22, 09, null]", sorted.stream().map(o -> o.opt("scheduled_start_time:hour")).collect(Collectors.toList()).toString());
        assertEquals(List.of(a), ids(search("estimated_cost", "is", "300")));
        assertEquals(List.of(b), ids(search("estimated_cost", "greater than", "1000")));
        // A non-numeric string is rejected as an id, and so is a 20-digit number, which is longer
        // than the 19 digits of Long.MAX_VALUE. Each gives 4001 on field id.
        for (String bad : new String[]{"12x", "12345678901234567890"}) {
            JSONObject message = list("{search_fields:{id:'" + bad + "'}}").getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
            assertEquals(4001, message.getInt("status_code"));
            assertEquals("id", message.getString("field"));
        }
        assertEquals(List.of(a), ids("{search_fields:{id:'" + a + "'}}"));
    }

    @Test
    void ruleValidatorAndTrashAnswerForARecord() throws Exception {
        // A throwaway trashable entity maps its trashed flag onto ISEMERGENCY, so a (an emergency)
        // counts as trashed and b does not.
        Entity binned = new Entity(new JSONObject("{name:'binned',trashable:true,fields:[{name:'id',type:'long',relational_mapping:'ChangeDetails.CHANGEID'},"
                + "{name:'trashed',type:'boolean',relational_mapping:'ChangeDetails.ISEMERGENCY'}]}")) { };
        DefaultEntityHandler handler = (DefaultEntityHandler) binned.getHandlerInstance();
        assertTrue(handler.isTrashedInstance(a));
        assertFalse(handler.isTrashedInstance(b));
        // For the trashable entity a missing record raises 4004, whereas the change entity answers
        // false for the same id.
        assertEquals(4004, assertThrows(SDPAPIException.class, () -> handler.isTrashedInstance(Long.MAX_VALUE)).getErrorCode());
        assertFalse(((DefaultEntityHandler) CHANGE.getHandlerInstance()).isTrashedInstance(Long.MAX_VALUE));

        // A validator accepts fields of the entity it was built for. priority.name is a valid path
        // on change, but trashed exists only on the throwaway entity and is refused with 4001.
        handler.getRuleValidatorInstance(binned, handler.get(a)).validateField("trashed");
        RuleValidator onChange = handler.getRuleValidatorInstance(CHANGE, handler.get(a));
        onChange.validateField("priority.name");
        assertEquals(4001, assertThrows(SDPAPIException.class, () -> onChange.validateField("trashed")).getErrorCode());
    }

    @Test
    void watcherAllowedValuesUnderAChangeLeaveOutItsWatchers() throws Exception {
        // Both users share the mtn9 prefix that the name search in watcherUsers filters on.
        Long watching = (Long) add("AaaUser", "FIRST_NAME", "mtn9 watching").get("USER_ID");
        Long free = (Long) add("AaaUser", "FIRST_NAME", "mtn9 free").get("USER_ID");
        Long change = (Long) add("ChangeDetails", "TITLE", "mtn9 change").get("CHANGEID");
        add("ChangeWatchers", "CHANGEID", change, "USERID", watching);
        // Under a change, users already watching it are left out. Without navigation both users
        // appear, in creation order.
        assertEquals(List.of(free), watcherUsers(new NavigationInfo(CHANGE, change, null, null)));
        assertEquals(List.of(watching, free), watcherUsers(null));
    }

    private static List<Long> watcherUsers(NavigationInfo nav) throws Exception {
        // The watcher entity is asked for the allowed values of its user field, optionally scoped
        // to a parent change by navigation, and the listed ids are returned in order.
        Entity watcher = Entity.getByName("change_watcher");
        APIContext.setLoggedInUserId(admin);
        APIRequest request = new APIRequest();
        request.entity = watcher;
        request.operation = EntityOperation.GET;
        request.convenienceOperationName = "allowed_values";
        request.inputData = new InputData(watcher, null, new JSONObject("{field:'user',list_info:{row_count:100,search_fields:{name:'mtn9'}}}"), new HashMap<>(), null);
        request.navigationInfo = nav;
        request.requestPolicy.fromClient = true;
        request.userId = admin;
        watcher.getHandlerInstance().handleAPICall(request);
        JSONObject result = request.result.er.getResultJSON(EntityOperation.GET);
        return result.getJSONObject("allowed_values").getJSONObject("user").getJSONArray("values").toList().stream()
                .map(v -> Long.valueOf(((java.util.Map<?, ?>) v).get("id").toString())).collect(Collectors.toList());
    }

    private static String search(String field, String condition, String value) {
        // The value is spliced in raw, so strings must arrive already quoted and objects as JSON
        // text.
        return "{search_criteria:{field:'" + field + "',condition:'" + condition + "',value:" + value + "}}";
    }

    private static long at(String time) {
        // A local date-time is parsed and converted to epoch milliseconds in the system default
        // zone.
        return LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static List<Long> ids(String listInfo) throws Exception {
        return beans(listInfo).stream().map(o -> Long.valueOf(o.getString("id"))).collect(Collectors.toList());
    }

    private static List<JSONObject> beans(String listInfo) throws Exception {
        // Only a, b and c are kept, in the listing's order, so ordering assertions see the seeded
        // rows alone.
        return list(listInfo).getJSONArray("changes").toList().stream().map(o -> new JSONObject((java.util.Map<?, ?>) o))
                .filter(o -> Set.of(a, b, c).contains(Long.valueOf(o.getString("id")))).collect(Collectors.toList());
    }

    private static JSONObject list(String listInfo) throws Exception {
        APIContext.setLoggedInUserId(admin);
        APIRequest request = new APIRequest();
        request.entity = CHANGE;
        request.operation = EntityOperation.GET;
        // row_count is forced to 1000 so that one page holds every seeded change, whatever else is
        // in the table.
        request.inputData = new InputData(CHANGE, null, new JSONObject().put("list_info", new JSONObject(listInfo).put("row_count", 1000)), new HashMap<>(), null);
        request.requestPolicy.fromClient = true;
        request.userId = admin;
        // The licence check refuses this request, so handleAPICall is invoked directly instead.
        assertFalse(CHANGE.getHandlerInstance().isApiAllowedForCurrentLicense(request));
        CHANGE.getHandlerInstance().handleAPICall(request);
        return request.result.er.getResultJSON(EntityOperation.GET);
    }

    public static Row add(String table, Object... values) throws Exception {
        // values alternates column name and value. An odd count fails at the missing value, and a
        // non-String name fails the cast. Callers read keys generated on insert from the returned
        // row.
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
        return row;
    }
}
