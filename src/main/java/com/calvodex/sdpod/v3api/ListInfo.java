/*
 * Wraps the raw list_info JSON and reads each option from it on every call, with defaults, so the
 * getters always reflect the current JSON and setRowCount writes straight into it. Two values live
 * outside the JSON. The filter name is taken once from filter_by and can be overridden on its own.
 * The allowed-values context is set when the list supplies a reference field's choices. A null
 * JSON is replaced by an empty object, so the getters never dereference null.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list_info of a list call: row_count (default 10), start_index (1-based), sort_field +
 * sort_order or sort_fields, get_total_count, search_fields, search_criteria, filter_by,
 * fields_required and global_search.
 */
public class ListInfo {

    /** Set when the list serves the allowed values of a referring entity's field. */
    public static class AllowedValuesInfo {
        private final Entity referringEntity;

        public AllowedValuesInfo(Entity referringEntity) {
            this.referringEntity = referringEntity;
        }

        public Entity getReferringEntity() {
            return referringEntity;
        }
    }

    /** A search on a reference field: the values to match on the referenced entity's fields. */
    public static class SearchInput {
        private final JSONObject refEntitySearch;

        public SearchInput(JSONObject refEntitySearch) {
            this.refEntitySearch = refEntitySearch;
        }

        public JSONObject getRefEntitySearch() {
            return refEntitySearch;
        }
    }

    private final JSONObject listInfo;
    private AllowedValuesInfo allowedValuesInfo;
    private String filterName;

    public ListInfo() {
        this(null, new JSONObject());
    }

    public ListInfo(AllowedValuesInfo allowedValuesInfo, JSONObject listInfo) {
        this.allowedValuesInfo = allowedValuesInfo;
        this.listInfo = listInfo == null ? new JSONObject() : listInfo;
        // The filter name is read only here, so changing filter_by in the JSON later does not
        // update it; optString with "" gives "" when filter_by has no name.
        JSONObject filterBy = this.listInfo.optJSONObject("filter_by");
        if (filterBy != null) {
            filterName = filterBy.optString("name", "");
        }
    }

    public JSONObject getListInfo() {
        return listInfo;
    }

    public AllowedValuesInfo getAllowedValuesInfo() {
        return allowedValuesInfo;
    }

    public void setAllowedValuesInfo(AllowedValuesInfo allowedValuesInfo) {
        this.allowedValuesInfo = allowedValuesInfo;
    }

    public int getRowCount() {
        // A missing row_count, or one that is not numeric, gives 10.
        return listInfo.optInt("row_count", 10);
    }

    public void setRowCount(int rowCount) {
        listInfo.put("row_count", rowCount);
    }

    public int getStartIndex() {
        // Clamped to at least 1: a start_index of 0 or -5 is served as 1, and so is a missing one.
        return Math.max(1, listInfo.optInt("start_index", 1));
    }

    public String getSortField() {
        return listInfo.has("sort_field") ? listInfo.getString("sort_field") : null;
    }

    public JSONArray getSortFields() {
        return listInfo.optJSONArray("sort_fields");
    }

    public boolean isAscending() {
        // Only "desc", in any case, sorts descending; a missing, empty or misspelled sort_order
        // sorts ascending.
        return !"desc".equalsIgnoreCase(listInfo.optString("sort_order"));
    }

    public boolean getTotalCount() {
        // False when get_total_count is absent or not a boolean.
        return listInfo.optBoolean("get_total_count");
    }

    public JSONObject getSearchFields() {
        return listInfo.optJSONObject("search_fields");
    }

    /** The search_criteria (object or array), or null. */
    public Object getSearchRule() {
        // Returned raw, so callers must handle both the JSONObject and the JSONArray shape.
        return listInfo.opt("search_criteria");
    }

    /** filter_by as JSON text, or null. */
    public String getFilterBy() {
        JSONObject filterBy = listInfo.optJSONObject("filter_by");
        return filterBy == null ? null : filterBy.toString();
    }

    /** The filter_by name; "" when the filter is given by id only; null without filter_by. */
    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getGlobalSearchString() {
        return listInfo.has("global_search") ? listInfo.getString("global_search") : null;
    }

    /** fields_required, or null when the caller asked for the default fields. */
    public List<String> getRequiredFields() {
        JSONArray fields = listInfo.optJSONArray("fields_required");
        if (fields == null) {
            return null;
        }
        // A new list on each call, in the given order; editing it does not touch the JSON.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fields.length(); i++) {
            names.add(fields.getString(i));
        }
        return names;
    }
}
