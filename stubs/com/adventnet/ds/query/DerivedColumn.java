// Stand-in written for this project, replacing the persistence platform's DerivedColumn: a subquery
// used as a Criteria value (rendered as IN (SELECT ...)).
package com.adventnet.ds.query;

public class DerivedColumn {

    private final SelectQuery subQuery;

    public DerivedColumn(String name, SelectQuery subQuery) {
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
