/*
 * Turns an ordered list of table names into a select query that has joins but no select columns
 * yet.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.QueryConstructor;
import java.util.List;

/** Query building from table metadata. */
public class SDPMetaDataUtil {

    /** The first table is the base; each other table is LEFT joined through a foreign key to a table before it. */
    public static SelectQuery getSelectQueryWithoutSelectColumns(List<String> tables) throws DataAccessException {
        // The list must not be empty, because tables.get(0) fails on an empty list.
        SelectQuery query = new SelectQueryImpl(Table.getTable(tables.get(0)));
        for (int i = 1; i < tables.size(); i++) {
            String table = tables.get(i);
            // A table that repeats an earlier one, ignoring case, is skipped, so [A, B, a] joins
            // only B. Each join looks for a foreign key only among the tables before it, so the
            // order of the list matters.
            if (tables.subList(0, i).stream().noneMatch(table::equalsIgnoreCase)) {
                QueryConstructor.addJoin(query, table, QueryConstructor.getSuitableFK(tables.subList(0, i), table), true);
            }
        }
        return query;
    }
}
