// Stand-in written for this project, replacing the persistence platform's ForeignKeyColumnDefinition:
// one local column of a foreign key and the column it references.
package com.adventnet.db.persistence.metadata;

import org.json.JSONObject;

public class ForeignKeyColumnDefinition {

    private final String localColumn;
    private final String referencedColumn;

    public ForeignKeyColumnDefinition(String localColumn, String referencedColumn) {
        this.localColumn = localColumn;
        this.referencedColumn = referencedColumn;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("localcolumnname", localColumn).put("referencedcolumnname", referencedColumn);
    }
}
