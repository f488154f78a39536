// Stand-in written for this project, replacing the persistence platform's ForeignKeyDefinition,
// read from the database: the slave table's fkColumns reference the master table's fkRefColumns.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * getForeignKeyColumns pairs fkColumns and fkRefColumns by index, so fkRefColumns must hold at
 * least as many entries as fkColumns.
 */
public class ForeignKeyDefinition {

    private final String slaveTable;
    private final String masterTable;
    private final List<String> fkColumns;
    private final List<String> fkRefColumns;

    public ForeignKeyDefinition(String slaveTable, String masterTable, List<String> fkColumns, List<String> fkRefColumns) {
        this.slaveTable = slaveTable;
        this.masterTable = masterTable;
        this.fkColumns = fkColumns;
        this.fkRefColumns = fkRefColumns;
    }

    public String getSlaveTableName() {
        return MetaDataUtil.displayName(slaveTable);
    }

    public String getMasterTableName() {
        return MetaDataUtil.displayName(masterTable);
    }

    public List<String> getFkColumns() {
        return fkColumns;
    }

    public List<String> getFkRefColumns() {
        return fkRefColumns;
    }

    public List<ForeignKeyColumnDefinition> getForeignKeyColumns() {
        List<ForeignKeyColumnDefinition> list = new ArrayList<>();
        for (int i = 0; i < fkColumns.size(); i++) {
            list.add(new ForeignKeyColumnDefinition(fkColumns.get(i), fkRefColumns.get(i)));
        }
        return list;
    }
}
