/*
 * Looks up a module's list-view filters in the CustomFilter table by module, by name or by id. It
 * also returns a filter's stored criteria as a JSON array with the current user substituted. All
 * lookups go through getFilterRows, which sorts by FILTERID so results follow id order. That
 * method turns any database failure into the same 4001 error on list_info.filter_by that an
 * unknown filter id gets.
 */
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List view filters of a module (table CustomFilter). CRITERIA_JSON holds a rule array in the
 * v3 search_criteria form; "$current_user" in it stands for the logged-in user's id.
 */
public class CustomFilterUtil {

    private static final CustomFilterUtil INSTANCE = new CustomFilterUtil();

    public static CustomFilterUtil getInstance() {
        return INSTANCE;
    }

    private List<Row> getFilterRows(Criteria criteria) throws SDPAPIException {
        try {
            List<Row> rows = new ArrayList<>();
            Iterator<Row> it = DataAccessUtil.getInstance().get("CustomFilter", criteria).getRows("CustomFilter");
            it.forEachRemaining(rows::add);
            // Sorting here rather than in the query gives every caller ascending id order, so
            // getFilterIDFromName returns the lowest id when names repeat.
            rows.sort(Comparator.comparing(r -> r.getLong("FILTERID")));
            return rows;
        } catch (Exception e) {
            throw new SDPAPIException(4001, "list_info.filter_by");
        }
    }

    private static Criteria moduleCriteria(String module) {
        return new Criteria(Column.getColumn("CustomFilter", "MODULE"), module, 0, false);
    }

    /**
     * Filter id (as text) to name, in id order.
     */
    public Map<String, String> getFilterAsMap(String module) throws SDPAPIException {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (Row row : getFilterRows(moduleCriteria(module))) {
            // LinkedHashMap keeps the sorted id order in the returned map.
            map.put(String.valueOf(row.getLong("FILTERID")), row.getString("NAME"));
        }
        return map;
    }

    /**
     * The id (as text) of the module's filter with this name or internal name; null if none.
     */
    public String getFilterIDFromName(String module, String name) throws SDPAPIException {
        for (Row row : getFilterRows(moduleCriteria(module))) {
            // Name and internal name both compare ignoring case; a null column never matches.
            if (name.equalsIgnoreCase(row.getString("NAME")) || name.equalsIgnoreCase(row.getString("INTERNAL_NAME"))) {
                return String.valueOf(row.getLong("FILTERID"));
            }
        }
        return null;
    }

    public String getInternalNameForFilterID(String module, long filterId) throws SDPAPIException {
        // The lookup is narrowed to this module as well as the id, so an id that belongs to
        // another module counts as unknown and gives 4001.
        List<Row> rows = getFilterRows(moduleCriteria(module).and(new Criteria(Column.getColumn("CustomFilter", "FILTERID"), filterId, 0)));
        if (rows.isEmpty()) {
            throw new SDPAPIException(4001, "list_info.filter_by");
        }
        return rows.get(0).getString("INTERNAL_NAME");
    }

    /**
     * The stored criteria of the filter whose partial data is given, with "$current_user"
     * replaced; null when it has none.
     */
    public Object getDynamicFilterCriteria(JSONObject partialData, String module) throws SDPAPIException {
        // partialData must hold "id" as a number or numeric text; getLong throws otherwise.
        List<Row> rows = getFilterRows(moduleCriteria(module).and(new Criteria(Column.getColumn("CustomFilter", "FILTERID"), partialData.getLong("id"), 0)));
        // An unknown id falls through to null, the same result as a filter with no criteria.
        String stored = rows.isEmpty() ? null : rows.get(0).getString("CRITERIA_JSON");
        if (stored == null || stored.isBlank()) {
            return null;
        }
        Long userId = APIContext.getLoggedInUserId();
        // The replacement includes the quotes, so only a whole quoted "$current_user" value is
        // replaced. It becomes a bare number such as 42, or null when no user is logged in.
        return new JSONArray(stored.replace("\"$current_user\"", userId == null ? "null" : userId.toString()));
    }
}
