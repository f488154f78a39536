// Stand-in written for this project, replacing the persistence platform's SelectQuery interface.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    /** A new list on every call: changing it does not change the query. */
    List<Join> getJoins();

    List<Table> getTableList();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<SortColumn> sortColumns);

    void setRange(Range range);

    Range getRange();
}
