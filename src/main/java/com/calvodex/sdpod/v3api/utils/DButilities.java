/*
 * Runs a select query through RelationalAPI from a shared singleton and returns each result row as
 * an array of its column values, optionally cut to the first row.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import java.util.ArrayList;
import java.util.List;

/** Runs select queries for their plain values. */
public class DButilities {

    private static final DButilities INSTANCE = new DButilities();

    public static DButilities getInstance() {
        return INSTANCE;
    }

    /** One Object[] per result row with the selected column values; firstRowOnly keeps only the first row. */
    public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean firstRowOnly) throws DataAccessException {
        List<Object[]> rows = RelationalAPI.getInstance().executeQuery(query, new ArrayList<>());
        // The sublist is copied into a new list so the returned list is not a view over the full
        // result; an empty result is returned as is.
        return firstRowOnly && rows.size() > 1 ? new ArrayList<>(rows.subList(0, 1)) : rows;
    }
}
