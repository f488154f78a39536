// Stand-in written for this project, replacing the persistence platform's UpdateQueryImpl:
// UPDATE table SET column = value ... WHERE criteria.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void setUpdateColumn(String column, Object value) {
        updateColumns.put(column, value);
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    public String getTableName() {
        return tableName;
    }
}
