package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import java.util.List;

/** Data access for the application's resources; delegates to DataAccessUtil. */
public class ResourcesUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    private static DataAccessUtil dao() {
        return DataAccessUtil.getInstance();
    }

    public DataObject constructDataObject() {
        return dao().constructDataObject();
    }

    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        return dao().get(table, criteria);
    }

    /** First table is the base; the others are joined by their foreign keys. */
    public DataObject get(List<String> tables, Criteria criteria) throws DataAccessException {
        return dao().get(tables, criteria);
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
