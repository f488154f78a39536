package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/** Data access for the v3 API; delegates to com.adventnet.servicedesk.utils.DataAccessUtil. */
public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    private static com.adventnet.servicedesk.utils.DataAccessUtil dao() {
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance();
    }

    public DataObject constructDataObject() {
        return dao().constructDataObject();
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return dao().get(query);
    }

    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        return dao().get(table, criteria);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return dao().add(dataObject);
    }

    public void update(DataObject dataObject) throws DataAccessException {
        dao().update(dataObject);
    }

    public void update(UpdateQuery query) throws DataAccessException {
        dao().update(query);
    }

    public void delete(Criteria criteria) throws DataAccessException {
        dao().delete(criteria);
    }
}
