/*
 * Puts the current request into APIContext only when no outer request is there, and clears it
 * again afterwards, so nested handler calls share the outermost request. A named operation or the
 * operation kind selects which abstract flow runs, and the flow's APIResult is stored on the
 * request. EntityCriteriaRuleConvertor turns one rule condition into database criteria. Plain
 * fields go to the handler's getCriteriaForField. Negation, date-part functions and plain value
 * collections become subqueries that select identifiers, and subfields of references become
 * criteria on the referred entity's columns.
 */
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Handler of one entity: dispatches a call to the named operation or to add, get, get_list,
 * update and delete, and turns a failure into a v3 body with its messages.
 */
public abstract class AbstractEntityHandler extends APIHandler {

    protected static final Logger LOGGER = Logger.getLogger(AbstractEntityHandler.class.getName());

    protected final Entity entity;
    /** API name of a history attribute (id, operation, time, by, ...) to its history column. */
    protected Map<String, String> historyColumns;

    protected AbstractEntityHandler(Entity entity) {
        this.entity = entity;
    }

    @Override
    public void handleAPICall(APIRequest apiRequest) throws Exception {
        // Only the outermost handler call sets the context request and later clears it. A nested
        // call, where one handler calls another, keeps the outer request, which getAllowedValues
        // later reads from the context.
        APIRequest outer = APIContext.getAPIRequest();
        if (outer == null) {
            APIContext.setAPIRequest(apiRequest);
        }
        // A response holder is created only when the caller did not supply one. The flows write
        // their data and messages into it.
        if (apiRequest.er == null) {
            apiRequest.er = new EntityOrRelationshipResponse(entity.getName());
        }
        try {
            // A named operation takes precedence over the operation kind, whatever that kind is.
            if (apiRequest.convenienceOperationName != null) {
                apiRequest.result = handleOperation(apiRequest);
            } else {
                switch (apiRequest.operation) {
                    case ADD:
                        apiRequest.result = handleAdd(apiRequest);
                        break;
                    case UPDATE:
                        apiRequest.result = handleUpdate(apiRequest);
                        break;
                    case DELETE:
                        apiRequest.result = handleDeleteOperation(apiRequest);
                        break;
                    default:
                        // Any other operation kind is treated as a read: a list when the request
                        // has no entity id, one record otherwise.
                        apiRequest.result = apiRequest.entityId == null ? handleGetList(apiRequest) : handleGet(apiRequest);
                }
            }
        } catch (Exception e) {
            // SDPAPIException is an expected API error and is not logged. Any other exception is
            // logged as severe with the entity and operation.
            if (!(e instanceof SDPAPIException)) {
                LOGGER.log(java.util.logging.Level.SEVERE, "Failure in " + entity.getName() + " " + apiRequest.operation, e);
            }
            // A fresh response replaces the request's own, so data a flow set before failing is
            // not returned, only the failure messages.
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.getMessages().addFailure(e);
            apiRequest.result = new APIResult(er);
        } finally {
            // Clearing in finally means a failing outermost call never leaves its request in the
            // context.
            if (outer == null) {
                APIContext.setAPIRequest(null);
            }
        }
    }

    public abstract APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception;

    protected abstract APIResult handleAdd(APIRequest apiRequest) throws Exception;

    protected abstract APIResult handleGet(APIRequest apiRequest) throws Exception;

    protected abstract APIResult handleGetList(APIRequest apiRequest) throws Exception;

    protected abstract APIResult handleUpdate(APIRequest apiRequest) throws Exception;

    protected abstract APIResult handleDeleteOperation(APIRequest apiRequest) throws Exception;

    protected abstract Criteria getCriteriaForField(Field field, Object value, int comparator) throws Exception;

    /** The column of "field:fun" (a date part of a date field). */
    protected abstract Column getFunctionalColumn(Field field, String fun);

    /**
     * Turns the conditions of a rule (search criteria, filters, allowed-values rules) into
     * criteria on an entity's columns, through the handler's getCriteriaForField. "ref.field"
     * names a field of the referenced entity, "holder.field" a dynamic field of a UDF holder.
     */
    public static class EntityCriteriaRuleConvertor {

        private final AbstractEntityHandler handler;
        private final Entity entity;

        /** context: the query being built, or null; holder: the record rules run against. */
        public EntityCriteriaRuleConvertor(AbstractEntityHandler handler, Entity entity, Object context, EntityDOHolder holder) {
            this.handler = handler;
            // A null entity means the handler's own entity.
            this.entity = entity == null ? handler.entity : entity;
        }

        public Criteria getCriteria(String fieldName, String condition, Object value) throws Exception {
            String subField = null;
            String fun = null;
            // The ':' part is split off before the '.' part. Example: "owner.name:year" gives fun
            // "year", field "owner" and subField "name".
            if (fieldName.contains(":")) {
                fun = fieldName.substring(fieldName.indexOf(':') + 1);
                fieldName = fieldName.substring(0, fieldName.indexOf(':'));
            }
            if (fieldName.contains(".")) {
                subField = fieldName.substring(fieldName.indexOf('.') + 1);
                fieldName = fieldName.substring(0, fieldName.indexOf('.'));
            }
            Field field = entity.getFieldByName(fieldName);
            // Under a UDF holder, the first subfield part names the dynamic field and the rest, if
            // any, becomes its subfield. Example: "udf.x" selects dynamic field x, and
            // "udf.x.name" selects x with subfield "name".
            if (field != null && field.isUDFFieldHolder() && subField != null) {
                int dot = subField.indexOf('.');
                field = APIFrameworkUtil.getDynamicField(dot < 0 ? subField : subField.substring(0, dot), entity);
                subField = dot < 0 ? null : subField.substring(dot + 1);
            }
            // Unknown fields and fields with no table give 4001 naming the field.
            if (field == null || field.getTableName() == null) {
                throw new SDPAPIException(4001, fieldName);
            }
            String cond = condition == null ? "is" : condition.trim().toLowerCase();
            // A missing condition means "is". Negated text conditions run as their positive form
            // inside an identifier subquery. Example: "not contains abc" uses contains (12) in the
            // subquery, and the record id must then be outside it (9). A record with any matching
            // row is therefore excluded.
            boolean negated = cond.equals("not like") || cond.equals("not contains");
            int comparator = comparator(negated ? cond.substring(4) : cond);
            Object val = toValue(value);
            Criteria criteria;
            // A subfield of a reference field becomes a criteria on the referred entity's column.
            // That criteria is handed to getCriteriaForField as the value, with 8 or 9, the codes
            // comparator gives "in" and "not in".
            if (subField != null && field.getRefEntity() != null) {
                Field refField = field.getRefEntity().getFieldByName(subField);
                if (refField == null || refField.getTableName() == null) {
                    throw new SDPAPIException(4001, fieldName + "." + subField);
                }
                Criteria inner = new Criteria(Column.getColumn(refField.getTableName(), refField.getColumnName()), val, comparator, false);
                criteria = handler.getCriteriaForField(field, inner, negated ? 9 : 8);
            } else if (negated || fun != null || (field.isCollection() && field.getRefEntity() == null && !field.isDynamicField())) {
                // Records whose rows of the field's table match, by identifier.
                Field id = entity.getIdentifierField();
                // This branch serves negation, date-part functions and value collections without a
                // referred entity that are not dynamic fields. The subquery reads the identifier
                // column from the field's own table, so that table must carry it. The outer
                // criteria keeps the records whose id is in the subquery's results, or not in them
                // when negated.
                SelectQuery sub = new SelectQueryImpl(Table.getTable(field.getTableName()));
                sub.addSelectColumn(Column.getColumn(field.getTableName(), id.getColumnName()));
                sub.setCriteria(new Criteria(fun == null ? Column.getColumn(field.getTableName(), field.getColumnName()) : handler.getFunctionalColumn(field, fun), val, comparator, fun != null));
                criteria = new Criteria(Column.getColumn(id.getTableName(), id.getColumnName()), new DerivedColumn(id.getColumnName(), sub), negated ? 9 : 8);
            } else {
                // Plain cases go straight to the handler, which can narrow the criteria through
                // its own hook.
                criteria = handler.getCriteriaForField(field, val, comparator);
            }
            return criteria;
        }

        /**
         * Receives the trimmed, lowercased condition, with "not " already cut off for the negated
         * text forms. Any other text, such as "equals", gives 4001 on "condition".
         */
        private static int comparator(String condition) throws SDPAPIException {
            switch (condition) {
                case "is":
                    return 0;
                case "is not":
                    return 1;
                case "like":
                    return 2;
                case "contains":
                    return 12;
                case "starts with":
                    return 10;
                case "ends with":
                    return 11;
                case "in":
                    return 8;
                case "not in":
                    return 9;
                case "between":
                    return 14;
                case "greater than":
                    return 5;
                case "greater or equal":
                    return 4;
                case "lesser than":
                    return 7;
                case "lesser or equal":
                    return 6;
                default:
                    throw new SDPAPIException(4001, "condition");
            }
        }

        /** Values of a rule (see BaseType): array elements each, reference objects their id, numeric text a Long. */
        private static Object toValue(Object value) {
            // Arrays are converted element by element, so nested references and numeric strings
            // are converted too.
            if (value instanceof Object[]) {
                Object[] array = (Object[]) value;
                Object[] values = new Object[array.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = toValue(array[i]);
                }
                return values;
            }
            if (value instanceof JSONObject) {
                JSONObject obj = (JSONObject) value;
                // An object gives its "id", or else its "value"; an object with neither gives
                // null.
                return obj.has("id") ? toValue(obj.get("id")) : toValue(obj.opt("value"));
            }
            // Up to 18 digits with an optional minus sign, so Long.valueOf cannot overflow.
            // Example: "42" becomes 42L, while a 19-digit string stays text.
            if (value instanceof String && ((String) value).matches("-?\\d{1,18}")) {
                return Long.valueOf((String) value);
            }
            return value;
        }
    }
}
