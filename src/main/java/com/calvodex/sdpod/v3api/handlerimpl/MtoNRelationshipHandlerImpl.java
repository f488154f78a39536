/*
 * Serves an entity whose rows map a navigation parent to a referred entity. On top of the
 * inherited flows, it can narrow the referred entity's allowed values to the records not yet
 * mapped to that parent. This narrowing applies only under a parent id, and only when the
 * referring field and the parent's relationship field are columns of the same mapping table.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;

/**
 * Handler of an M-to-N relationship entity: a mapping row links the parent entity (navigation
 * parent) to a referenced entity.
 */
public class MtoNRelationshipHandlerImpl extends PreDefaultEntityHandler {

    public MtoNRelationshipHandlerImpl(Entity entity) {
        super(entity);
    }

    /**
     * Records of the referenced entity already linked to the navigation parent are left out of
     * the allowed values.
     */
    Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Field referringField, Object referEntData, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        NavigationInfo nav = apiRequest == null ? null : apiRequest.navigationInfo;
        // Without a request, navigation, parent id or referring field there is nothing to exclude,
        // and the base criteria is returned unchanged.
        if (nav == null || nav.getParentId() == null || referringField == null) {
            return baseCrit;
        }
        Field parentField = EntityFields.getRelationshipField(entity, nav.getParentEntity());
        // Both columns must be in the same mapping table so that one subquery can read the ids
        // already linked to the parent.
        if (parentField == null || !parentField.getTableName().equals(referringField.getTableName())) {
            return baseCrit;
        }
        String table = referringField.getTableName();
        SelectQuery linked = new SelectQueryImpl(Table.getTable(table));
        linked.addSelectColumn(Column.getColumn(table, referringField.getColumnName()));
        linked.setCriteria(new Criteria(Column.getColumn(table, parentField.getColumnName()), nav.getParentId(), 0));
        Field idField = EntityFields.getIdentifierField(referEnt);
        // Keeps referred ids outside the referring column of the parent's mapping rows, where 9 is
        // the code comparator gives "not in". Example: parent 4 already mapped to 7 and 8 leaves 7
        // and 8 out of the allowed values.
        Criteria notLinked = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), new DerivedColumn(referringField.getColumnName(), linked), 9);
        // Joined with AND to the base criteria when one is given, otherwise used alone.
        return baseCrit == null ? notLinked : baseCrit.and(notLinked);
    }
}
