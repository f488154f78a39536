// Stand-in written for this project, replacing the persistence platform's PrimaryKeyDefinition,
// read from the database.
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class PrimaryKeyDefinition {

    private final List<String> columns;

    public PrimaryKeyDefinition(List<String> columns) {
        this.columns = columns;
    }

    public List<String> getColumnList() {
        return columns;
    }
}
