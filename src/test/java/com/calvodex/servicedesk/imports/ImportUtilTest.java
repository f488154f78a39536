/*
 * Tests CSV import. importCsv sends a CSV as a Base64 file inside an ADD request with the import
 * operation and returns either the first error code or the result data. The ImportPermission rows
 * added before all tests decide which entities each import module allows, and for whom. kb allows
 * solution, plus priority under change. own allows change only for user 8102. Each test therefore
 * sets the logged-in user first, and APIContext is cleared after each test.
 */
package com.calvodex.servicedesk.imports;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.util.Base64;
import java.util.HashMap;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImportUtilTest {

    @BeforeAll
    static void permissions() throws Exception {
        DataObject d = DataAccessUtil.getInstance().constructDataObject();
        // Each row holds MODULE, ENTITYNAME, PARENTENTITY and USERID. The null USERID on the
        // solution row is what lets user 8101 import solutions through kb.
        String[][] rows = {{"kb", "solution", null, null}, {"kb", "priority", "change", null}, {"own", "change", null, "8102"}};
        for (String[] p : rows) {
            Row r = new Row("ImportPermission");
            r.set("MODULE", p[0]);
            r.set("ENTITYNAME", p[1]);
            r.set("PARENTENTITY", p[2]);
            r.set("USERID", p[3] == null ? null : Long.valueOf(p[3]));
            d.addRow(r);
        }
        DataAccessUtil.getInstance().update(d);
    }

    @AfterEach
    void clear() {
        APIContext.clear();
    }

    /** The import result, or the error code of a refused import. */
    static Object importCsv(String entity, String module, String csv) throws Exception {
        JSONObject input = new JSONObject().put("module", module).put("files", new JSONArray()
                .put(new JSONObject().put("name", "in.csv").put("content", Base64.getEncoder().encodeToString(csv.getBytes()))));
        APIRequest r = APIRequest.getInstance(new InputData(Entity.getByName(entity), null, input, new HashMap<>(), null), null, false, EntityOperation.ADD);
        r.convenienceOperationName = "import";
        Entity.getByName(entity).getHandlerInstance().handleAPICall(r);
        // A non-zero first error code means the whole import was refused. Failures of single rows
        // come back in the data's failed_rows instead.
        int code = r.result.er.getMessages().getFirstErrorCode();
        return code != 0 ? (Object) code : r.result.er.getData();
    }

    @Test
    void importAddsGoodRowsAndReportsBadOnes() throws Exception {
        APIContext.setLoggedInUserId(8101L);
        // Records are numbered with the header as 1. A is 2, and B is 3, with its quoted comma and
        // embedded newline kept. The empty title is 4 and the row with an extra value is 5. The
        // trailing blank line is not counted, which gives 4 records and 2 added.
        String csv = "Title,description\r\nImported A,<b>a</b>\r\n\"Imported, B\",\"multi\nline\"\r\n,no title\r\ntoo,many,values\r\n\r\n";
        JSONObject result = (JSONObject) importCsv("solution", "kb", csv);
        assertEquals(4, result.getInt("total_records"));
        assertEquals(2, result.getInt("added_records"));
        JSONArray failed = result.getJSONArray("failed_rows");
        assertEquals(4, failed.getJSONObject(0).getInt("row"));
        assertEquals(4012, failed.getJSONObject(0).getInt("status_code"));
        assertEquals(5, failed.getJSONObject(1).getInt("row"));
        // added_ids is expected in input order, so index 1 is row B.
        long second = result.getJSONArray("added_ids").getLong(1);
        Row added = DataAccessUtil.getInstance().get("Solution", new Criteria(Column.getColumn("Solution", "SOLUTIONID"), second, 0)).getRow("Solution");
        assertEquals("Imported, B", added.getString("TITLE"));
        assertEquals("multi\nline", added.getString("DESCRIPTION"));
    }

    @Test
    void importIsRefusedOutsideTheModulePermissions() throws Exception {
        APIContext.setLoggedInUserId(8101L);
        String csv = "title\r\nNever\r\n";
        // Both are refused with 4002. kb has no entry for change, and own's change entry is
        // limited to user 8102.
        assertEquals(4002, importCsv("change", "kb", csv));
        assertEquals(4002, importCsv("change", "own", csv));
        ImportUtil.ModuleImport kb = ImportUtil.getModuleInstance("kb");
        assertFalse(kb.isAuthorizedToViewImportWizard("change", 999999L));
        assertTrue(kb.isAuthorizedToViewImportWizard("", 0));
        APIContext.setLoggedInUserId(8102L);
        // As user 8102 the own module lists change, so the same CSV now adds one change.
        assertTrue(ImportUtil.getInstance().userAllowedEntities("own").containsKey("change"));
        assertEquals(1, ((JSONObject) importCsv("change", "own", csv)).getInt("added_records"));
    }

    @Test
    void importResolvesAReferenceGivenByName() throws Exception {
        APIContext.setLoggedInUserId(8102L);
        DataObject d = DataAccessUtil.getInstance().constructDataObject();
        Row alpha = new Row("PriorityDefinition");
        alpha.set("NAME", "P-Alpha");
        d.addRow(alpha);
        DataAccessUtil.getInstance().update(d);
        // P-Alpha exists and resolves to its PRIORITYID. P-None does not, so that row fails with
        // 4001 while the first row is still added.
        JSONObject result = (JSONObject) importCsv("change", "own", "title,priority\r\nNamed,P-Alpha\r\nUnnamed,P-None\r\n");
        long added = result.getJSONArray("added_ids").getLong(0);
        // alpha is read after update, so this relies on the update writing the generated
        // PRIORITYID into the same Row.
        assertEquals(alpha.get("PRIORITYID"), DataAccessUtil.getInstance().get("ChangeDetails", new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), added, 0)).getFirstValue("ChangeDetails", "PRIORITYID"));
        assertEquals(4001, result.getJSONArray("failed_rows").getJSONObject(0).getInt("status_code"));
    }
}
