/*
 * Reads module data through the v3 DataAccessUtil. The two getModuleRow helpers run every SDModule
 * lookup and return the first matching row. getEntityName, getModuleDetails and getParentModules
 * build on them, the last by following PARENT_MODULE_ID upward. getFieldIdNameMap goes from the
 * module's EntityFieldMapping rows to their ColumnAliases rows.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Modules (table SDModule, named after their entities) and the fields mapped to them
 * (EntityFieldMapping to ColumnAliases).
 */
public class CustomModuleUtil {

    private static Row getModuleRow(Criteria criteria) throws Exception {
        Iterator<Row> rows = DataAccessUtil.getInstance().get("SDModule", criteria).getRows("SDModule");
        // When several rows match, only the first one returned is used.
        return rows.hasNext() ? rows.next() : null;
    }

    private static Row getModuleRow(Long moduleId) throws Exception {
        // A null id returns null without running a query.
        return moduleId == null ? null : getModuleRow(new Criteria(Column.getColumn("SDModule", "MODULEID"), moduleId, 0));
    }

    /**
     * The entity name of a module, null for an unknown id.
     */
    public static String getEntityName(Long moduleId) throws Exception {
        Row row = getModuleRow(moduleId);
        return row == null ? null : row.getString("NAME");
    }

    /**
     * The module named like the entity (ignoring case), or null.
     */
    public static SDModuleDetail getModuleDetails(String name) throws Exception {
        if (name == null) {
            return null;
        }
        Row row = getModuleRow(new Criteria(Column.getColumn("SDModule", "NAME"), name, 0, false));
        // Only the MODULEID is passed on; the other columns of the row are not carried over.
        return row == null ? null : new SDModuleDetail(row.getLong("MODULEID"));
    }

    /**
     * Ancestors of a module, nearest first.
     */
    public static List<Long> getParentModules(Long moduleId) throws Exception {
        List<Long> parents = new ArrayList<>();
        Row row = getModuleRow(moduleId);
        // The walk continues until a module has no PARENT_MODULE_ID or its row cannot be found.
        while (row != null && row.get("PARENT_MODULE_ID") != null) {
            Long parentId = row.getLong("PARENT_MODULE_ID");
            // Cycle guard: with A whose parent is B and B whose parent is A, the walk from A
            // yields [B] and then stops, instead of looping forever.
            if (parents.contains(parentId) || parentId.equals(moduleId)) {
                break;
            }
            parents.add(parentId);
            row = getModuleRow(parentId);
        }
        return parents;
    }

    /**
     * Field id (COLUMNALIASESID) to API name for the fields mapped to the module. A field without
     * API_NAME is named like a legacy dynamic field: type prefix + "_" + id.
     */
    public static BidiMap<Long, String> getFieldIdNameMap(Long moduleId) throws Exception {
        BidiMap<Long, String> map = new DualHashBidiMap<>();
        List<Long> fieldIds = new ArrayList<>();
        Iterator<Row> mappings = DataAccessUtil.getInstance().get("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleId, 0)).getRows("EntityFieldMapping");
        while (mappings.hasNext()) {
            fieldIds.add(mappings.next().getLong("FIELD_ID"));
        }
        // With no mapped fields the method returns the empty map without running the ColumnAliases
        // query.
        if (fieldIds.isEmpty()) {
            return map;
        }
        DataObject dob = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldIds.toArray(), 8));
        Iterator<Row> rows = dob.getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = rows.next();
            Long id = row.getLong("COLUMNALIASESID");
            String name = row.getString("API_NAME");
            if (name == null) {
                // A field of type prefix P with id 305 and no API_NAME is named "P_305".
                name = CustomModuleConstants.CustomFieldType.getFieldType(row.getString("FIELD_TYPE")).getApiName() + "_" + id;
            }
            // DualHashBidiMap keeps names unique, so putting a name already mapped to another id
            // drops that earlier id from the map.
            map.put(id, name);
        }
        return map;
    }
}
