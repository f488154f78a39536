/*
 * Finds record ids for a module registered in SearchModule by querying the module's own table
 * directly. The module row supplies the table, the key column and the search columns, and search
 * builds one criteria from the words of the text. getSearchModuleID turns a module name into the
 * id that search takes.
 */
package com.calvodex.servicedesk.lucene.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Global search over the modules registered in SearchModule (NAME, TABLENAME, PK_COLUMN,
 * SEARCH_COLUMNS comma separated). The search runs on the live table, so it always matches the
 * current data: every word of the text must be contained (case-insensitive) in one of the
 * search columns.
 */
public class LuceneIndexUtil {

    private static final LuceneIndexUtil INSTANCE = new LuceneIndexUtil();

    public static LuceneIndexUtil getInstance() {
        return INSTANCE;
    }

    public DataObject getSearchModules() throws Exception {
        return DataAccessUtil.getInstance().get("SearchModule", (Criteria) null);
    }

    /**
     * The id of the module with this name (ignoring case), or null.
     */
    public Long getSearchModuleID(String name) throws Exception {
        Row row = getModuleRow(new Criteria(Column.getColumn("SearchModule", "NAME"), name, 0, false));
        return row == null ? null : row.getLong("MODULEID");
    }

    private Row getModuleRow(Criteria criteria) throws Exception {
        Iterator<Row> rows = DataAccessUtil.getInstance().get("SearchModule", criteria).getRows("SearchModule");
        // Only the first matching module row is used.
        return rows.hasNext() ? rows.next() : null;
    }

    /**
     * Ids of the module's records matching the text; empty for an unknown module or blank text.
     */
    public List<Long> search(Long moduleId, String text) throws Exception {
        List<Long> ids = new ArrayList<>();
        Row module = moduleId == null ? null : getModuleRow(new Criteria(Column.getColumn("SearchModule", "MODULEID"), moduleId, 0));
        if (module == null || text == null || text.isBlank()) {
            return ids;
        }
        String table = module.getString("TABLENAME");
        // Columns split on commas with surrounding spaces dropped, so "SUBJECT , DESCRIPTION"
        // gives two names.
        String[] columns = module.getString("SEARCH_COLUMNS").split("\\s*,\\s*");
        Criteria all = null;
        // For "disk full" the criteria is (col1 has disk or col2 has disk) and (col1 has full or
        // col2 has full). Each word is ORed over the columns, and the words are ANDed.
        for (String word : text.trim().split("\\s+")) {
            Criteria any = null;
            for (String column : columns) {
                Criteria c = new Criteria(Column.getColumn(table, column), word, 12, false);
                any = any == null ? c : any.or(c);
            }
            all = all == null ? any : all.and(any);
        }
        // Whole matching rows are loaded, but only the key column is read from each.
        Iterator<Row> rows = DataAccessUtil.getInstance().get(table, all).getRows(table);
        while (rows.hasNext()) {
            Object id = rows.next().get(module.getString("PK_COLUMN"));
            // Non-numeric key values are skipped, so a text key yields no ids.
            if (id instanceof Number) {
                ids.add(((Number) id).longValue());
            }
        }
        return ids;
    }
}
