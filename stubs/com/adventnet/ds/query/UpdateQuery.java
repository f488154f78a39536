// Stand-in written for this project, replacing the persistence platform's UpdateQuery interface.
package com.adventnet.ds.query;

public interface UpdateQuery {

    void setCriteria(Criteria criteria);

    void setUpdateColumn(String column, Object value);
}
