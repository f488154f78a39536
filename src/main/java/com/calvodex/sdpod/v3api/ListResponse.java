/*
 * Builds the list body. The constructor stores the rows and messages in fields inherited from
 * EntityOrRelationshipResponse, and the addExtra override adds the list_info object. The echoed
 * sort, search and filter keys come from the caller's ListInfo; row_count and has_more_rows come
 * from the constructor arguments.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The v3 body of a list: {"<plural>": [...], "list_info": {row_count, start_index, has_more_rows
 * [, total_count]}, "response_status": {...}}.
 */
public class ListResponse extends EntityOrRelationshipResponse {

    private final ListInfo listInfo;
    private final int rowCount;
    private final boolean hasMoreRows;
    private Long totalCount;

    public ListResponse(String name, JSONArray list, ListInfo listInfo, EntityMessages messages, int rowCount, boolean hasMoreRows) {
        super(name);
        this.data = list;
        this.listInfo = listInfo;
        // Null messages become an empty EntityMessages, so the inherited field is never null here.
        this.messages = messages == null ? new EntityMessages() : messages;
        this.rowCount = rowCount;
        this.hasMoreRows = hasMoreRows;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    protected void addExtra(JSONObject result) {
        JSONObject info = new JSONObject();
        if (listInfo != null) {
            JSONObject input = listInfo.getListInfo();
            // Only these keys are echoed, and only when the request had them; start_index is
            // written from the normalized getter, so a requested 0 is reported as 1.
            for (String key : new String[]{"sort_field", "sort_order", "sort_fields", "search_criteria", "search_fields", "filter_by"}) {
                if (input.has(key)) {
                    info.put(key, input.get(key));
                }
            }
            info.put("start_index", listInfo.getStartIndex());
        }
        info.put("row_count", rowCount);
        info.put("has_more_rows", hasMoreRows);
        // total_count appears only once setTotalCount has been called.
        if (totalCount != null) {
            info.put("total_count", totalCount.longValue());
        }
        result.put("list_info", info);
    }
}
