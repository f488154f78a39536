// Stand-in written for this project, replacing the persistence platform's Join.
// Join types, decided from the callers: 1 = LEFT OUTER JOIN (AuthenticationUtil joins SDUser to
// RequesterEMailIDs with 1 and then ORs a criteria on that table with one on another table, which
// only works when the joined row may be missing), 2 = INNER JOIN (e.g. SDPamConf to AaaPamModule,
// whose rows are then read).
package com.adventnet.ds.query;

public class Join {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final String tableName;
    final String joinTableName;
    final String[] columns;
    final String[] joinColumns;
    final int type;

    public Join(String tableName, String joinTableName, String[] columns, String[] joinColumns, int type) {
        this.tableName = tableName;
        this.joinTableName = joinTableName;
        this.columns = columns;
        this.joinColumns = joinColumns;
        this.type = type;
    }
}
