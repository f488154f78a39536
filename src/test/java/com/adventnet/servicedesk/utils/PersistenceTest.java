/*
 * Runs the persistence layer against a real H2 database: two tables, H1tChild with a NOT NULL
 * foreign key to H1tParent, are created once for the class and shared by every test without
 * cleanup. The tests cover criteria comparators, joins found through that key, key assignment,
 * DataObject writes that apply only the recorded changes, cache invalidation, date functions and
 * global config. Rows from other tests stay in the tables, so criteriaSqlRunsOnH2 filters on
 * CREATED = 7 to see only its own.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.*;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PersistenceTest {

    private static final String P = "H1tParent";
    private static final String C = "H1tChild";
    private static final DataAccessUtil DAO = DataAccessUtil.getInstance();

    @BeforeAll
    static void createTables() throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE H1tParent (PID BIGINT AUTO_INCREMENT PRIMARY KEY, NAME VARCHAR(50), CREATED BIGINT)");
            s.execute("CREATE TABLE H1tChild (CID BIGINT AUTO_INCREMENT PRIMARY KEY, "
                    + "PID BIGINT NOT NULL REFERENCES H1tParent(PID), LABEL VARCHAR(50))");
        }
    }

    /**
     * PID is not set here: the next test shows a new Row already holds its key, which child()
     * reads before anything is saved.
     */
    private static Row parent(DataObject dobj, String name) throws Exception {
        Row row = new Row(P);
        row.set("NAME", name);
        dobj.addRow(row);
        return row;
    }

    private static Row child(DataObject dobj, Row parent, String label) throws Exception {
        Row row = new Row(C);
        row.set("PID", parent.get("PID"));
        row.set("LABEL", label);
        dobj.addRow(row);
        return row;
    }

    /** Values of one column of the rows of the table, in order. */
    private static List<Object> values(DataObject dobj, String table, String column) {
        List<Object> list = new ArrayList<>();
        for (Iterator<Row> it = dobj.getRows(table); it.hasNext(); ) {
            list.add(it.next().get(column));
        }
        return list;
    }

    /**
     * The CREATED = 7 filter keeps only rows of criteriaSqlRunsOnH2. Keys grow with creation, so
     * sorting by PID returns insertion order.
     */
    private static List<Object> names(Criteria criteria) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(P));
        sq.addSelectColumn(Column.getColumn(P, "*"));
        sq.setCriteria(criteria.and(new Criteria(Column.getColumn(P, "CREATED"), 7L, 0)));
        sq.addSortColumn(new SortColumn(Column.getColumn(P, "PID"), true));
        return values(DAO.get(sq), P, "NAME");
    }

    @Test
    void criteriaSqlRunsOnH2() throws Exception {
        DataObject dobj = DAO.constructDataObject();
        Row alpha = parent(dobj, "Alpha");
        parent(dobj, "beta");
        Row none = parent(dobj, null);
        // CREATED is set on all three parents after creation, and only these rows carry 7.
        for (Iterator<Row> it = dobj.getRows(P); it.hasNext(); ) {
            it.next().set("CREATED", 7L);
        }
        Row z = child(dobj, none, "z");
        DAO.add(dobj);
        Column name = Column.getColumn(P, "NAME");
        // Comparator 8 with an array acts as IN, and a null inside it also matches the row whose
        // NAME is null.
        assertEquals(Arrays.asList("Alpha", null), names(new Criteria(name, new Object[]{"Alpha", null}, 8)));
        // Comparator 9 with a list excludes both values and also leaves out the null-NAME row, so
        // only "beta" remains.
        assertEquals(List.of("beta"), names(new Criteria(name, List.of("Alpha", "x"), 9)));
        // Case sensitivity differs by flag: false makes "ALPHA" match "Alpha", while the default
        // in the next assertion matches nothing.
        assertEquals(List.of("Alpha"), names(new Criteria(name, "ALPHA", 0, false)));
        assertEquals(List.of(), names(new Criteria(name, "ALPHA", 0)));
        // Comparator 1 against null selects rows whose NAME is not null.
        assertEquals(List.of("Alpha", "beta"), names(new Criteria(name, null, 1)));
        // Comparator 2 treats '*' as a wildcard, matching "beta" regardless of case.
        assertEquals(List.of("beta"), names(new Criteria(name, "B*", 2, false)));
        // Comparator 12 matches a substring anywhere: "lph" finds "Alpha".
        assertEquals(List.of("Alpha"), names(new Criteria(name, "lph", 12)));

        SelectQuery sub = new SelectQueryImpl(Table.getTable(C));
        sub.addSelectColumn(Column.getColumn(C, "PID"));
        sub.setCriteria(new Criteria(Column.getColumn(C, "LABEL"), "z", 0));
        Column pid = Column.getColumn(P, "PID");
        // A DerivedColumn value puts the subquery, the PID of the child labelled "z", inside the
        // IN.
        Criteria in = new Criteria(pid, new DerivedColumn("PID", sub), 8);
        assertTrue(RelationalAPI.getInstance().getSelectSQL(sqOf(in)).contains("IN (SELECT"));
        assertEquals(none.get("PID"), DAO.get(P, in).getFirstValue(P, "PID"));
        // The NOT IN form of the same subquery leaves the other two parents.
        assertEquals(2, names(new Criteria(pid, new DerivedColumn("PID", sub), 9)).size());
        // A primitive long[] also works as the IN value.
        assertEquals(List.of("Alpha"), names(new Criteria(pid, new long[]{(Long) alpha.get("PID")}, 8)));
        // A column as the value compares C.PID with P.PID, joining the tables, so the null-NAME
        // filter on the parent finds child z.
        assertEquals(z.get("CID"), DAO.get(C, new Criteria(Column.getColumn(C, "PID"), Column.getColumn(P, "PID"), 0)
                .and(new Criteria(name, null, 0))).getFirstValue(C, "CID"));
    }

    /**
     * No select columns are added, since this query is only turned into SQL text.
     */
    private static SelectQuery sqOf(Criteria criteria) {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(P));
        sq.setCriteria(criteria);
        return sq;
    }

    @Test
    void joinsFollowForeignKeys() throws Exception {
        DataObject dobj = DAO.constructDataObject();
        Row red = parent(dobj, "red");
        child(dobj, red, "r1");
        child(dobj, red, "r2");
        Row blue = parent(dobj, "blue");
        child(dobj, blue, "b1");
        parent(dobj, "empty");
        // update() also inserts rows that are new to the database.
        DAO.update(dobj);

        Criteria colours = new Criteria(Column.getColumn(P, "NAME"), new String[]{"red", "blue", "empty"}, 8);
        // Three children but two parents: "empty" has no child and drops out, and red appears once
        // although it has two children.
        DataObject both = ResourcesUtil.getInstance().get(List.of(C, P), colours);
        assertEquals(3, values(both, C, "CID").size());
        assertEquals(2, values(both, P, "PID").size(), "parents deduplicated by key");
        // A criteria on a parent column picks a child row through the join, here matching "BLUE"
        // ignoring case.
        Row b1 = both.getRow(C, new Criteria(Column.getColumn(P, "NAME"), "BLUE", 0, false));
        assertEquals("b1", b1.getString("LABEL"));
        assertNull(both.getRow(C, new Criteria(Column.getColumn(P, "NAME"), "empty", 0)));

        for (int type : new int[]{1, 2}) {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(P));
            sq.addSelectColumn(Column.getColumn(null, "*"));
            sq.addJoin(new Join(P, C, new String[]{"PID"}, new String[]{"PID"}, type));
            sq.setCriteria(colours);
            // Join type 1 also keeps the childless "empty" parent (3 names), while type 2 keeps
            // only parents with children (2).
            assertEquals(type == 1 ? 3 : 2, values(DAO.get(sq), P, "NAME").size(), "join type " + type);
        }
        SelectQuery ids = com.calvodex.sdpod.v3api.SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(List.of(P, C));
        ids.addSelectColumn(Column.getColumn(P, "PID").distinct());
        ids.setCriteria(colours);
        ids.setRange(new Range(1, 2));
        // Distinct parent ids of the matching joined rows, limited by the range, give 2 values.
        assertEquals(2, DButilities.getInstance().executeAndGetValueFromDB(ids, false).size());
    }

    @Test
    void newRowKeysAndUpdateWritesExactlyTheChanges() throws Exception {
        Row first = new Row(P);
        Row second = new Row(P);
        assertNotNull(first.getLong("PID"));
        // Keys are assigned when the Row is built and increase, before anything is saved.
        assertTrue(second.getLong("PID") > first.getLong("PID"));
        // Column names are reported in lower case.
        assertTrue(new Row(P).getColumns().contains("name"));

        DataObject dobj = DAO.constructDataObject();
        Row kid = new Row(C);
        kid.set("LABEL", "old");
        kid.set("PID", second.get("PID"));
        // The child is added before its parent, so this update must still insert the parent first
        // to satisfy the NOT NULL foreign key.
        dobj.addRow(kid);
        second.set("NAME", "holder");
        dobj.addRow(second);
        DAO.update(dobj);
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement s = c.createStatement()) {
            // A raw insert relies on AUTO_INCREMENT. Its row is removed by name at the end of the
            // test.
            s.execute("INSERT INTO H1tParent (NAME) VALUES ('raw')");
        }
        // The entry depends on table H1TCHILD and is expected to disappear once an update writes
        // child rows.
        CacheUtil.addToCache("h1-key", "cached", List.of("H1TCHILD"));

        Criteria holder = new Criteria(Column.getColumn(P, "PID"), second.get("PID"), 0);
        dobj = ResourcesUtil.getInstance().get(List.of(P, C), holder);
        Row loadedKid = dobj.getFirstRow(C);
        Row added = new Row(C);
        added.set("PID", second.get("PID"));
        added.set("LABEL", "new");
        dobj.addRow(added);
        Row holderRow = dobj.getFirstRow(P);
        holderRow.set("NAME", "renamed");
        dobj.updateRow(holderRow);
        dobj.deleteRow(loadedKid);
        // A single update carries an added child, a modified parent and a deleted child.
        ResourcesUtil.getInstance().update(dobj);
        assertNull(CacheUtil.getFromCache("h1-key"));

        DataObject after = DAO.get(List.of(P, C), holder);
        assertEquals(List.of("new"), values(after, C, "LABEL"));
        assertEquals("renamed", after.getFirstValue(P, "NAME"));

        UpdateQuery uq = new UpdateQueryImpl(P);
        uq.setUpdateColumn("NAME", "bulk");
        uq.setCriteria(new Criteria(Column.getColumn(C, "LABEL"), "new", 0));
        // The criteria is on the child table, so the update reaches the parent through the child
        // labelled "new".
        DAO.update(uq);
        assertEquals("bulk", DAO.get(P, holder).getFirstValue(P, "NAME"));

        after.deleteRow(after.getFirstRow(P));
        after.deleteRow(after.getFirstRow(C));
        // Parent and child are deleted in one update, which needs the child removed before its
        // parent.
        DAO.update(after);
        assertTrue(DAO.get(P, holder).isEmpty());
        DAO.delete(new Criteria(Column.getColumn(P, "NAME"), "raw", 0));
        assertTrue(DAO.get(P, new Criteria(Column.getColumn(P, "NAME"), "raw", 0)).isEmpty());
    }

    @Test
    void dateFunctionsRunOnH2() throws Exception {
        DataObject dobj = DAO.constructDataObject();
        Row row = parent(dobj, "dated");
        // The millis are computed in the system zone, the same local time the expected day text
        // describes.
        row.set("CREATED", java.time.LocalDateTime.of(2024, 3, 9, 12, 0)
                .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
        DAO.add(dobj);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(P));
        Column col = Column.getColumn(P, "CREATED", "created");
        Column year = Column.createFunction("LONG_TO_DATE", col, "yyyy", new Function.ReservedParameter("yyyy"));
        // -5 is java.sql.Types.BIGINT, so the year comes back as a number; 1 below is CHAR, so the
        // day comes back as text.
        year.setType(-5);
        Column day = Column.createFunction("LONG_TO_DATE_2", col, "dd/MM/yyyy");
        day.setType(1);
        // COALESCE2 falls back to "-" for a null year, and COUNT over the single matching row
        // gives 1.
        Column count = Column.createFunction("COUNT", Column.createFunction("COALESCE2", year, "-"));
        sq.addSelectColumn(year);
        sq.addSelectColumn(day);
        sq.setCriteria(new Criteria(Column.getColumn(P, "PID"), row.get("PID"), 0));
        Object[] values = DButilities.getInstance().executeAndGetValueFromDB(sq, true).get(0);
        assertEquals(2024L, ((Number) values[0]).longValue());
        assertEquals("09/03/2024", values[1]);
        SelectQuery counted = new SelectQueryImpl(Table.getTable(P));
        counted.addSelectColumn(count);
        counted.setCriteria(sq.getCriteria());
        assertEquals(1L, ((Number) DButilities.getInstance().executeAndGetValueFromDB(counted, false).get(0)[0]).longValue());
    }

    @Test
    void globalConfigReadsAndWrites() throws Exception {
        GlobalConfigUtil config = GlobalConfigUtil.getInstance();
        // An absent key gives null, or the default in the three-argument form.
        assertNull(config.getGlobalConfigValue("h1Missing", "H1"));
        assertEquals("dflt", config.getGlobalConfigValue("h1Missing", "H1", "dflt"));
        config.updateGlobalConfigValue("h1Flag", "H1", "true");
        config.addOrUpdateGlobalConfig("h1Flag", "H1", "false");
        // The same key under a different category is a separate entry, so "H1" keeps "false" while
        // "H2" holds "other".
        config.addOrUpdateGlobalConfig("h1Flag", "H2", "other");
        assertEquals("false", config.getGlobalConfigValue("h1Flag", "H1", "dflt"));
        assertEquals("other", config.getGlobalConfigValue("h1Flag", "H2"));
    }
}
