/*
 * Reads and writes named settings kept as rows of GlobalConfig, each keyed by a parameter name and
 * a category. Every public method goes through read, which fetches the rows matching both name and
 * category. The getters take PARAMVALUE from the result, and the update path either changes the
 * found row or adds a new one to the same DataObject before writing it back through
 * DataAccessUtil.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** Application settings: table GlobalConfig (PARAMETER, CATEGORY, PARAMVALUE). */
public class GlobalConfigUtil {

    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Both criteria must match, so the same parameter name under another category is a separate
     * setting.
     */
    private static DataObject read(String name, String category) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), name, 0)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 0));
        return DataAccessUtil.getInstance().get("GlobalConfig", criteria);
    }

    /** Null when the setting is missing. */
    public String getGlobalConfigValue(String name, String category) throws DataAccessException {
        return (String) read(name, category).getFirstValue("GlobalConfig", "PARAMVALUE");
    }

    public String getGlobalConfigValue(String name, String category, String defaultValue) throws DataAccessException {
        String value = getGlobalConfigValue(name, category);
        // Only null falls back to the default; an empty stored value is returned as is, so a
        // caller that treats empty as unset has to check for it.
        return value == null ? defaultValue : value;
    }

    /** Sets the value, adding the setting when it is missing. */
    public void updateGlobalConfigValue(String name, String category, String value) throws DataAccessException {
        DataObject dobj = read(name, category);
        // A null first row is the missing-setting case: the new row gets all three columns, while
        // an existing row only has PARAMVALUE changed.
        Row row = dobj.getFirstRow("GlobalConfig");
        if (row == null) {
            row = new Row("GlobalConfig");
            row.set("PARAMETER", name);
            row.set("CATEGORY", category);
            row.set("PARAMVALUE", value);
            dobj.addRow(row);
        } else {
            row.set("PARAMVALUE", value);
            dobj.updateRow(row);
        }
        // One write stores either the added or the updated row, whichever the DataObject was
        // marked with above.
        DataAccessUtil.getInstance().update(dobj);
    }

    public void addOrUpdateGlobalConfig(String name, String category, String value) throws DataAccessException {
        updateGlobalConfigValue(name, category, value);
    }
}
