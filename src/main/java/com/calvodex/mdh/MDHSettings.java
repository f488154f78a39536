/*
 * Answers helpdesk questions for one server: a user's default helpdesk, running a query across all
 * helpdesks, and adding the current helpdesk's filter to a query. The current helpdesk is read
 * from MDHThreadLocal, so each method acts on whatever the calling thread has set. Whether a table
 * gets filtered is learned from JDBC metadata once per table name and then cached in scopedTables
 * for the life of the process.
 */
package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpdesks (instances) of one server. All helpdesks share the tables; a user belongs to the
 * helpdesks of his PortalUsers rows, and a table whose rows belong to one helpdesk has a
 * HELPDESKID column.
 */
public class MDHSettings {

    private static final MDHSettings INSTANCE = new MDHSettings();
    /**
     * Keys are upper-cased table names, and values say whether the table has a HELPDESKID column.
     * ConcurrentHashMap lets request threads read and fill it without a lock.
     */
    private final Map<String, Boolean> scopedTables = new ConcurrentHashMap<>();

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    public boolean isAssetBuild() throws Exception {
        return ServiceDeskUtil.getInstance().isAssetBuild();
    }

    /** The user's default helpdesk (PortalUsers.ISDEFAULT), or null when he has none. */
    public Long getUserDefaultHelpdesk(Long userId, HttpServletRequest request) throws Exception {
        // A user with no row flagged ISDEFAULT gets null; the request argument is not used.
        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, 0)
                .and(new Criteria(Column.getColumn("PortalUsers", "ISDEFAULT"), Boolean.TRUE, 0));
        Row row = DataAccessUtil.getInstance().get("PortalUsers", criteria).getRow("PortalUsers");
        return row == null ? null : row.getLong("PORTALID");
    }

    /** Runs the query with no helpdesk chosen on this thread, so that it spans all helpdesks. */
    public DataObject getAllHelpdeskData(SelectQuery query) throws Exception {
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        // Clearing the thread's helpdesk is what lets the query span all helpdesks. The finally
        // block restores the earlier value, null included, even when the query throws, so the
        // thread's later work stays in its helpdesk.
        MDHThreadLocal.setHelpdeskId(null);
        try {
            return DataAccessUtil.getInstance().get(query);
        } finally {
            MDHThreadLocal.setHelpdeskId(helpdesk);
        }
    }

    /** UDF tables are shared by all helpdesks, so the name is the table name itself. */
    public String getDynamicTableName(String tableName) {
        return tableName;
    }

    /**
     * Narrows the query to the current helpdesk when one is chosen on this thread and the query's
     * base table has a HELPDESKID column.
     */
    public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        // Without a helpdesk there is nothing to narrow, and a query with no tables has no base
        // table to check.
        if (helpdesk == null || query.getTableList().isEmpty()) {
            return;
        }
        // Only the first table in the list decides; joined tables get no helpdesk filter of their
        // own.
        String table = query.getTableList().get(0).getTableName();
        if (isHelpdeskScoped(table)) {
            Criteria scope = new Criteria(Column.getColumn(table, "HELPDESKID"), helpdesk, 0);
            // The filter is ANDed onto any existing criteria, so it narrows them rather than
            // replacing them.
            query.setCriteria(query.getCriteria() == null ? scope : query.getCriteria().and(scope));
        }
    }

    private boolean isHelpdeskScoped(String table) throws Exception {
        // The name is upper-cased both for the cache key and for the metadata lookup, so names
        // that differ only in case share one entry.
        Boolean scoped = scopedTables.get(table.toUpperCase());
        if (scoped == null) {
            // A cache miss opens a connection only to ask the metadata whether the table has a
            // HELPDESKID column; any returned row means yes. try-with-resources closes both the
            // result set and the connection.
            try (Connection con = RelationalAPI.getInstance().getConnection();
                 ResultSet rs = con.getMetaData().getColumns(null, null, table.toUpperCase(), "HELPDESKID")) {
                scoped = rs.next();
            }
            // Two threads that miss at the same time may both query and then store the same
            // answer.
            scopedTables.put(table.toUpperCase(), scoped);
        }
        return scoped;
    }
}
