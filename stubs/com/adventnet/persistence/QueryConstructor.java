// Stand-in written for this project, replacing the persistence platform's QueryConstructor: finds
// the foreign key linking a table to a query's tables and joins it.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import java.util.List;

public class QueryConstructor {

    /** A foreign key between the table and the first of the tables that has one. */
    public static ForeignKeyDefinition getSuitableFK(List<String> tables, String table) throws DataAccessException {
        for (String t : tables) {
            if (!t.equalsIgnoreCase(table)) {
                List<ForeignKeyDefinition> fks = MetaDataUtil.getForeignKeys(t, table);
                if (!fks.isEmpty()) {
                    return fks.get(0);
                }
            }
        }
        throw new DataAccessException("No foreign key links " + table + " to " + tables);
    }

    public static ForeignKeyDefinition getSuitableFK(String table1, String table2) throws DataAccessException {
        return getSuitableFK(List.of(table1), table2);
    }

    /** Joins table (new to the query) through the foreign key; leftJoin true gives a LEFT OUTER JOIN, false an INNER JOIN. */
    public static void addJoin(SelectQuery query, String table, ForeignKeyDefinition fk, boolean leftJoin) {
        int type = leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN;
        String[] fkCols = fk.getFkColumns().toArray(new String[0]);
        String[] refCols = fk.getFkRefColumns().toArray(new String[0]);
        if (fk.getSlaveTableName().equalsIgnoreCase(table)) {
            query.addJoin(new Join(fk.getMasterTableName(), table, refCols, fkCols, type));
        } else {
            query.addJoin(new Join(fk.getSlaveTableName(), table, fkCols, refCols, type));
        }
    }
}
