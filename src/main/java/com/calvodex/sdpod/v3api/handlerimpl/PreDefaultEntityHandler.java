/*
 * Runs the add, get, list, update and delete flows and the named operations history, _total_count,
 * allowed_values and metainfo. Writes go through a DataObject that convertToDO or updateDOForEdit
 * fills from the request's entity object via applyInput and applyValue. The DataObject is then
 * saved, and the record is read back with get as an EntityBeanObject that feeds the history,
 * HTML-content and system-log hooks and the response. Reads join the base table with every
 * single-valued table and then load collection rows separately. Lists combine search, filter,
 * global-search, parent and helpdesk-scope criteria with sorting and a range.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DataObjectImpl;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The operation flows of an entity stored in the tables of its definition: the base table holds
 * the identifier and the single-valued fields, other tables hold one-to-one fields or collection
 * entries, linked by the identifier column. The hooks called here are the ones
 * DefaultEntityHandler overrides (history, HTML content, recent items, system log, criteria).
 */
public class PreDefaultEntityHandler extends AbstractEntityHandler {

    public PreDefaultEntityHandler(Entity entity) {
        super(entity);
    }

    // ---- flows ----

    @Override
    protected APIResult handleAdd(APIRequest apiRequest) throws Exception {
        // Authorization runs before the input is read, so a caller not allowed to add gets 4007 or
        // 4002 even when the body is also invalid.
        authorize(EntityOperation.ADD, "add", null, apiRequest);
        DataObject dobj = convertToDO(apiRequest);
        Field idField = entity.getIdentifierField();
        // The identifier is the value the new base row holds after convertToDO. It is stored on
        // the input data so that steps and callers after this one can see the new id.
        Long id = (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
        apiRequest.inputData.setEntityId(id);
        // Under a parent id, the link to the parent is put into dobj before the first save, so the
        // record and its mapping row are written together.
        if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentId() != null) {
            addMappingRowsForSubEntity(apiRequest.navigationInfo, entity, dobj, id, EntityOperation.ADD);
        }
        // Saved first so that get(id) reads the stored record back. The hooks and the response
        // then see stored, converted values rather than the raw input.
        DataAccessUtil.getInstance().update(dobj);
        EntityBeanObject bean = get(id);
        NavigationInfo nav = apiRequest.navigationInfo;
        addHistoryForOperation(id, "add", null, dobj, null, nav, null, bean);
        // Saved again so that any rows the history hook added to dobj are written too.
        DataAccessUtil.getInstance().update(dobj);
        // The parent's history receives only the scalar values the caller sent, read back from
        // dobj after defaults and conversion. The identifier, collections, fields without a table
        // and the field pointing back to the parent are left out, and a null column is sent as
        // JSON null.
        if (nav != null && nav.getParentEntity() != null && nav.getParentId() != null) {
            EntityBeanObject partial = new EntityBeanObject();
            for (String name : entityInput(apiRequest).keySet()) {
                Field field = entity.getFieldByName(name);
                if (field != null && field != idField && !field.isCollection() && field.getTableName() != null && !field.equals(EntityFields.getRelationshipField(entity, nav.getParentEntity()))) {
                    Object value = dobj.getFirstValue(field.getTableName(), field.getColumnName());
                    partial.put(name, value == null ? JSONObject.NULL : value);
                }
            }
            parentHandler(nav).addHistoryForChildOperation(nav.getParentId(), entity, "add", null, partial, dobj, APIFrameworkUtil.getEntityIDMap(nav));
        }
        // For an add the diff starts empty. handleHTMLContent may fill it before the system log
        // reads it.
        Map<String, FieldDiff> fieldDiff = new HashMap<>();
        handleHTMLContent(bean, dobj, apiRequest, fieldDiff);
        populateSystemLog(bean, EntityOperation.ADD, fieldDiff);
        apiRequest.er.setData(bean);
        return new APIResult(apiRequest.er);
    }

    @Override
    protected APIResult handleGet(APIRequest apiRequest) throws Exception {
        // getRequested also checks that the record belongs to the navigation parent, so a record
        // outside the parent gives 4004 before authorization is asked.
        EntityBeanObject bean = getRequested(apiRequest);
        authorize(EntityOperation.GET, "get", bean, apiRequest);
        handleRecentItem(apiRequest, bean);
        apiRequest.er.setData(bean);
        return new APIResult(apiRequest.er);
    }

    @Override
    protected APIResult handleGetList(APIRequest apiRequest) throws Exception {
        authorize(EntityOperation.GET, "get_list", null, apiRequest);
        ListInfo input = getListInfo(apiRequest);
        SelectQuery query = getSelectQueryForList(input, apiRequest, apiRequest.navigationInfo);
        // The range holds row_count plus one, because getSelectQueryForList asks getRange for the
        // extra row, which only signals that more data follows.
        Range range = query.getRange();
        Map<Long, JSONObject> functional = new HashMap<>();
        List<Long> ids = selectIds(query, functional);
        // Example: row_count 10 gives a range of 11. If 11 distinct ids come back, hasMore is true
        // and the eleventh id is dropped, so 10 records are returned.
        boolean hasMore = ids.size() > range.getNumberOfObjects() - 1;
        if (hasMore) {
            ids.remove(ids.size() - 1);
        }
        List<String> required = input.getRequiredFields();
        JSONArray list = new JSONArray();
        for (Long id : ids) {
            EntityBeanObject bean = get(id);
            // With fields_required, each bean keeps only "id", the requested fields and fields
            // marked partial. The whole record is still read by get first.
            if (required != null) {
                for (String key : new ArrayList<>(bean.keySet())) {
                    if (!"id".equals(key) && !required.contains(key) && !entity.getFieldByName(key).isPartial()) {
                        bean.remove(key);
                    }
                }
            }
            // Values of "field:fun" columns are added to the bean under their column alias. With
            // the alias getFunctionalColumn gives here, the field name, this replaces that field's
            // plain value.
            JSONObject parts = functional.getOrDefault(id, new JSONObject());
            parts.keySet().forEach(key -> bean.put(key, parts.get(key)));
            list.put(bean);
        }
        ListResponse response = new ListResponse(entity.getPlural(), list, input, new EntityMessages(), ids.size(), hasMore);
        // The total counts distinct ids over the same joins and criteria, so rows repeated by
        // joins are counted once. Range and sort do not apply to it.
        if (input.getTotalCount()) {
            Field idField = entity.getIdentifierField();
            response.setTotalCount(getTotalCount(query, Column.getColumn(idField.getTableName(), idField.getColumnName()).distinct()));
        }
        return new APIResult(response);
    }

    @Override
    protected APIResult handleUpdate(APIRequest apiRequest) throws Exception {
        Long id = apiRequest.entityId;
        // Reading the record first makes a missing id, or a record outside the parent, fail with
        // 4004 before authorization.
        EntityBeanObject oldBean = getRequested(apiRequest);
        authorize(EntityOperation.UPDATE, "update", oldBean, apiRequest);
        // Two separate reads: olddo keeps the stored state for the diff and the history, while
        // newdo receives the edits.
        DataObject olddo = getEntityDO(id);
        DataObject newdo = getEntityDO(id);
        updateDOForEdit(apiRequest, newdo);
        // The diff is taken before saving, while olddo still holds the stored values and newdo the
        // edited ones.
        List<FieldDiff> diffs = getFieldDifference(olddo, newdo);
        DataAccessUtil.getInstance().update(newdo);
        EntityBeanObject newBean = get(id);
        for (Field field : EntityFields.getHtmlFields(entity)) {
            // Until handleHTMLContent runs, the column holds the edited content, the attachment the old one.
            if (field.saveAsAttachment() && entityInput(apiRequest).has(field.getName())) {
                newBean.put(field, toBeanValue(field, newdo.getFirstValue(field.getTableName(), field.getColumnName())));
            }
        }
        NavigationInfo nav = apiRequest.navigationInfo;
        // The history hook returns the changes to forward to the parent's history. A null or empty
        // list sends nothing to the parent.
        List<FieldDiff> childDiffs = addHistoryForOperation(id, "edit", null, newdo, olddo, nav, oldBean, newBean);
        DataAccessUtil.getInstance().update(newdo);
        if (nav != null && nav.getParentEntity() != null && nav.getParentId() != null && childDiffs != null && !childDiffs.isEmpty()) {
            parentHandler(nav).addHistoryForChildUpdate(nav.getParentId(), entity, "edit", null, childDiffs, newdo, APIFrameworkUtil.getEntityIDMap(nav), null);
        }
        Map<String, FieldDiff> fieldDiff = new LinkedHashMap<>();
        // Diff names may be field names or column names. Each is resolved to the field's API name,
        // and the old and new values are taken from the beans, inside the UDF holder's object when
        // the diff names a holder. A name that matches no field is kept as it is.
        for (FieldDiff diff : diffs) {
            Field field = entity.getFieldByName(diff.getFieldOrColName());
            field = field != null ? field : EntityFields.getFieldByColumnName(entity, diff.getFieldOrColName());
            String name = field == null ? diff.getFieldOrColName() : field.getName();
            JSONObject oldValues = diff.getUdfHolder() == null ? oldBean : oldBean.optJSONObject(diff.getUdfHolder());
            JSONObject newValues = diff.getUdfHolder() == null ? newBean : newBean.optJSONObject(diff.getUdfHolder());
            fieldDiff.put(name, new FieldDiff(name, diff.getUdfHolder(), oldValues.opt(name), newValues.opt(name)));
        }
        // Image-type fields are compared bean to bean with valueDiffers, and any difference is
        // added under the field name, replacing an entry of the same name.
        for (Field field : InlineImageUtil.getInstance().getImageTypeFields(entity)) {
            if (APIFrameworkUtil.valueDiffers(oldBean.get(field), newBean.get(field), field)) {
                fieldDiff.put(field.getName(), new FieldDiff(field.getName(), null, oldBean.get(field), newBean.get(field)));
            }
        }
        handleHTMLContent(newBean, newdo, apiRequest, fieldDiff);
        populateSystemLog(newBean, EntityOperation.UPDATE, fieldDiff);
        apiRequest.er.setData(newBean);
        return new APIResult(apiRequest.er);
    }

    @Override
    protected APIResult handleDeleteOperation(APIRequest apiRequest) throws Exception {
        Long id = apiRequest.entityId;
        EntityBeanObject bean = getRequested(apiRequest);
        authorize(EntityOperation.DELETE, "delete", bean, apiRequest);
        // The record is loaded together with its collection rows, so handleDelete removes every
        // row the record owns in a single update.
        handleDelete(getEntityDO(id), apiRequest, bean);
        deleteRecentItems(id, entity);
        // A delete logs an empty diff, and the bean read before the delete supplies the id for the
        // message.
        populateSystemLog(bean, EntityOperation.DELETE, new HashMap<>());
        return new APIResult(apiRequest.er);
    }

    /**
     * Named operations: "history" (the record's or, without id, the entity's history list),
     * "_total_count" (number of records the list would give), "allowed_values" and "metainfo"
     * (field definitions). Others are 4007.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String name = apiRequest.convenienceOperationName;
        // Without a history table, "history" matches none of the branches and ends as 4007.
        if ("history".equals(name) && entity.getHistoryTable() != null) {
            // Without an entity id the history of the whole entity is listed. With an id, get
            // fails with 4004 for a missing record before any history is read.
            EntityBeanObject bean = apiRequest.entityId == null ? null : get(apiRequest.entityId);
            authorize(EntityOperation.GET, "get", bean, apiRequest);
            return new APIResult(handleHistoryGet(getListInfo(apiRequest), apiRequest.entityId, apiRequest.navigationInfo));
        }
        if ("_total_count".equals(name)) {
            authorize(EntityOperation.GET, "get_list", null, apiRequest);
            SelectQuery query = getSelectQueryForList(getListInfo(apiRequest), apiRequest, apiRequest.navigationInfo);
            Field idField = entity.getIdentifierField();
            long count = getTotalCount(query, Column.getColumn(idField.getTableName(), idField.getColumnName()).distinct());
            // The count is keyed by the navigation's reference field name when the request is
            // nested, and by the entity's plural otherwise.
            String key = apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField() != null ? apiRequest.navigationInfo.getRefField().getName() : entity.getPlural();
            apiRequest.er.setData(new JSONObject().put(key, count));
            return new APIResult(apiRequest.er);
        }
        if ("allowed_values".equals(name)) {
            return handleAllowedValues(apiRequest);
        }
        if ("metainfo".equals(name)) {
            authorize(EntityOperation.GET, "get_list", null, apiRequest);
            JSONObject fields = new JSONObject();
            // Only fields that includeFieldInMetainfo admits are listed. A UDF holder nests its
            // admitted dynamic fields under "fields".
            for (Field field : entity.getFields().values()) {
                if (includeFieldInMetainfo(field, apiRequest.inputData, apiRequest.navigationInfo)) {
                    JSONObject meta = metaOf(field);
                    if (field.isUDFFieldHolder()) {
                        JSONObject dynamic = new JSONObject();
                        for (Field udf : getDynamicFields(field).values()) {
                            if (includeFieldInMetainfo(udf, apiRequest.inputData, apiRequest.navigationInfo)) {
                                dynamic.put(udf.getName(), metaOf(udf));
                            }
                        }
                        meta.put("fields", dynamic);
                    }
                    fields.put(field.getName(), meta);
                }
            }
            apiRequest.er.setData(new JSONObject().put("name", entity.getName()).put("plural", entity.getPlural()).put("fields", fields));
            return new APIResult(apiRequest.er);
        }
        throw new SDPAPIException(4007);
    }

    /**
     * Copies the definition through its text, so setting "type" to the resolved kind in lower case
     * (for example "datetime") leaves the field's own definition object unchanged.
     */
    private static JSONObject metaOf(Field field) {
        return new JSONObject(field.getDefinition().toString()).put("type", field.getFieldType().name().toLowerCase());
    }

    /**
     * input_data {"field": name[, "value": referred id][, "list_info": {...}]}: the records the
     * (record's) reference field may take, or the one given as value (4007 when missing, 4002
     * when not allowed); for a UDF holder, the allowed values of its selectable fields.
     */
    private APIResult handleAllowedValues(APIRequest apiRequest) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        // optString with a null default makes a missing "field" key look up null rather than an
        // empty name.
        Field field = input == null ? null : entity.getFieldByName(input.optString("field", null));
        if (field == null || (field.getRefEntity() == null && !field.isUDFFieldHolder())) {
            // No input, or no "field" key, gives 4012. A name that is not a field, or a field that
            // neither references an entity nor holds UDFs, gives 4001.
            throw new SDPAPIException(input == null || !input.has("field") ? 4012 : 4001, "field");
        }
        EntityBeanObject bean = apiRequest.entityId == null ? null : get(apiRequest.entityId);
        // Without an entity id the call is authorized as an add, with one as an update of that
        // record.
        authorize(apiRequest.entityId == null ? EntityOperation.ADD : EntityOperation.UPDATE, apiRequest.entityId == null ? "add" : "update", bean, apiRequest);
        ListInfo info = getListInfo(apiRequest);
        // When the request is not nested, a navigation is built with this entity as the parent and
        // the field as the reference field. Later steps that read apiRequest.navigationInfo then
        // see the referring record.
        if (apiRequest.navigationInfo == null) {
            apiRequest.navigationInfo = new NavigationInfo(entity, apiRequest.entityId, field, null);
        }
        if (field.isUDFFieldHolder()) {
            fillUDFAllowedValues(field, apiRequest.er, info);
            return new APIResult(apiRequest.er);
        }
        Object current = null;
        // The record's current value becomes a list of ids for a collection field, or a single id
        // otherwise. This shape must match the casts in getSelectQueryForAllowedValues.
        if (bean != null && !bean.isNull(field.getName())) {
            Object value = bean.get(field.getName());
            if (value instanceof JSONArray) {
                ArrayList<Long> ids = new ArrayList<>();
                ((JSONArray) value).forEach(v -> ids.add(Long.valueOf(((JSONObject) v).get("id").toString())));
                current = ids;
            } else {
                current = Long.valueOf(((JSONObject) value).get("id").toString());
            }
        }
        // The referred entity's handler computes the allowed values, so that handler must extend
        // this class or the cast fails.
        PreDefaultEntityHandler handler = (PreDefaultEntityHandler) field.getRefEntity().getHandlerInstance();
        // With "value", only that one referred record is checked and returned instead of a page of
        // records.
        if (input.has("value")) {
            return handler.getAllowedValue(entity, field, apiRequest.entityId, input.getLong("value"), current, apiRequest);
        }
        apiRequest.er.addAllowedValues(field.getName(), handler.getAllowedValues(entity, field, apiRequest.entityId, null, current, info), null);
        apiRequest.er.addListInfoForAllowedValues(field.getName(), info);
        return new APIResult(apiRequest.er);
    }

    private static PreDefaultEntityHandler parentHandler(NavigationInfo nav) throws SDPAPIException {
        return (PreDefaultEntityHandler) nav.getParentEntity().getHandlerInstance();
    }

    /** 4007 when the entity does not offer the operation, 4002 when the caller may not run it. */
    private void authorize(EntityOperation operation, String operationName, EntityBeanObject bean, APIRequest apiRequest) throws Exception {
        Operation op = SDPAPIUtil.getEntityOperation(entity, operationName);
        if (op == null) {
            throw new SDPAPIException(4007);
        }
        // The auth info is stored on the request before the role check, so it is there for later
        // steps.
        AuthInfo info = APIFrameworkUtil.getAuthInfoForCustomOperation(entity, operation, apiRequest.navigationInfo, operationName, apiRequest.requestPolicy.fromClient);
        apiRequest.authInfo = info;
        // An operation without roles passes null, which isAuthorized treats as allowed for any
        // logged-in user.
        JSONArray roles = op.getRoles().isEmpty() ? null : new JSONArray(op.getRoles());
        if (!isAuthorized(info, roles, bean, apiRequest)) {
            throw new SDPAPIException(4002);
        }
    }

    /**
     * Internal calls skip the check; otherwise a logged-in user is needed, holding one of the
     * operation's roles when it names any.
     */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (apiRequest != null && apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        // Without a request the context's logged-in user is used. When there is no user at all,
        // access is denied.
        Long userId = apiRequest != null ? apiRequest.userId : APIContext.getLoggedInUserId();
        if (userId == null) {
            return false;
        }
        // One matching role is enough. Example: defined roles ["a", "b"] and a user holding "b"
        // pass, while a user holding only "c" does not.
        if (definedRoles != null && definedRoles.length() > 0) {
            List<String> roles = ServiceDeskUtil.getInstance().getUserRolesForApi(userId);
            for (int i = 0; i < definedRoles.length(); i++) {
                if (roles.contains(definedRoles.getString(i))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    // ---- hooks DefaultEntityHandler implements ----

    public List<FieldDiff> getFieldDifference(DataObject olddo, DataObject newdo) throws Exception {
        // Returns no differences here, so handleUpdate's field diff stays empty unless a subclass
        // computes one.
        return new ArrayList<>();
    }

    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        // Null means there are no child changes to report to the parent's history.
        return null;
    }

    /** History of the parent for a child record added under it (partial: the child's values). */
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
    }

    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
    }

    protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
    }

    public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
    }

    public void deleteRecentItems(Long id, Entity entity) throws Exception {
    }

    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
    }

    protected void getAttachmentstoDelete(ArrayList<Long> htmlAttchments, ArrayList<File> historyAttachments) throws Exception {
    }

    protected void deleteHTMLContent(Long id, APIRequest apiRequest, List<Long> attachmentIds) throws Exception {
    }

    protected void fillUDFAllowedValues(Field udfHolder, EntityOrRelationshipResponse er, ListInfo info) throws Exception {
    }

    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        return new LinkedHashMap<>();
    }

    protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
        // An empty history page with no more rows.
        return new ListResponse("history", new JSONArray(), input, new EntityMessages(), 0, false);
    }

    /**
     * Null here makes getFilterCriteria return no criteria for any filter_by.
     */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        return null;
    }

    protected String validateAndTransformSearchString(String value, Field field) throws SDPAPIException {
        return value;
    }

    public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList, ListInfo info) {
    }

    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        return historyJson;
    }

    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // Ignores the row and delegates to the row-less variant.
        return transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    protected void populateWorkFlowHistory(String operation, JSONObject historyJSON, JSONArray diffArray) {
    }

    // ---- conversion between input, DataObject and bean ----

    /** A new DataObject holding the rows of the record described by the input. */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        JSONObject input = entityInput(apiRequest);
        Field idField = entity.getIdentifierField();
        DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
        Row base = new Row(idField.getTableName());
        dobj.addRow(base);
        // The identifier is whatever the new base row holds for that column at this point. Every
        // row that applyInput adds is linked by it.
        Long id = base.getLong(idField.getColumnName());
        NavigationInfo nav = apiRequest.navigationInfo;
        // Under a parent, a single-valued field pointing to the parent is filled with the parent
        // id unless the caller gave that field.
        Field relation = nav == null || nav.getParentId() == null ? null : EntityFields.getRelationshipField(entity, nav.getParentEntity());
        if (relation != null && !relation.isCollection() && !input.has(relation.getName())) {
            input.put(relation.getName(), nav.getParentId());
        }
        for (Field field : entity.getFields().values()) {
            // Defaults fill only absent keys. A key that is present with null keeps its null and
            // may then fail the mandatory check.
            if (!input.has(field.getName()) && field.getDefaultValue() != null && field.getTableName() != null) {
                input.put(field.getName(), field.getDefaultValue());
            }
            if (field.isUDFFieldHolder()) {
                JSONObject values = input.optJSONObject(field.getName(), new JSONObject());
                for (Field udf : getDynamicFields(field).values()) {
                    // A missing dynamic value gets its default. values is the same object that is
                    // put back under the holder's name in input.
                    if (!values.has(udf.getName()) && udf.getDefaultValue() != null) {
                        input.put(field.getName(), values.put(udf.getName(), udf.getDefaultValue()));
                    }
                }
            }
            // Mandatory fields are checked after the defaults are applied, so an absent field with
            // a non-empty default passes.
            if (field.isMandatory() && isEmpty(input.opt(field.getName()))) {
                throw new SDPAPIException(4012, field.getName());
            }
        }
        applyInput(input, dobj, id);
        return dobj;
    }

    /** Applies the input's fields to the record's rows in dobj. */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        JSONObject input = entityInput(apiRequest);
        Field idField = entity.getIdentifierField();
        // Only the fields named in the input change; all others keep the values read into dobj.
        applyInput(input, dobj, (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName()));
    }

    private JSONObject entityInput(APIRequest apiRequest) throws SDPAPIException {
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        // The record must sit under the entity's name in the body. A body without that object
        // gives 4012 naming the entity.
        JSONObject input = inputJSON == null ? null : inputJSON.optJSONObject(entity.getName());
        if (input == null) {
            throw new SDPAPIException(4012, entity.getName());
        }
        return input;
    }

    private void applyInput(JSONObject input, DataObject dobj, Long id) throws Exception {
        Field idField = entity.getIdentifierField();
        for (String name : input.keySet()) {
            Field field = entity.getFieldByName(name);
            if (field == null) {
                // Unknown names are rejected with 4001 rather than ignored.
                throw new SDPAPIException(4001, name);
            }
            Object raw = input.opt(name);
            // A UDF holder takes an object of dynamic field values, and every key must be a
            // dynamic field. A holder value that is not an object changes nothing.
            if (field.isUDFFieldHolder()) {
                Map<String, Field> dynamicFields = getDynamicFields(field);
                JSONObject values = input.optJSONObject(name);
                for (String key : values == null ? new ArrayList<String>() : values.keySet()) {
                    if (!dynamicFields.containsKey(key)) {
                        throw new SDPAPIException(4001, name + "." + key);
                    }
                    applyValue(dobj, id, dynamicFields.get(key), values.opt(key));
                }
                continue;
            }
            // The identifier, read-only fields and fields without a table are skipped silently, so
            // sending them has no effect.
            if (field == idField || field.isReadOnly() || field.getTableName() == null) {
                continue;
            }
            // A mandatory field cannot be cleared on edit either.
            if (field.isMandatory() && isEmpty(raw)) {
                throw new SDPAPIException(4012, name);
            }
            applyValue(dobj, id, field, raw);
        }
    }

    /** Sets one field of the record in dobj: its column, or the entries of a collection (the rows holding a value in its column). */
    private void applyValue(DataObject dobj, Long id, Field field, Object raw) throws Exception {
        if (field.isCollection()) {
            // A collection is replaced as a whole. Every row of its table with a value in its
            // column is deleted, then one row is added per array element. Example: stored [1, 2]
            // and input [2, 3] delete both rows and add rows for 2 and 3. Input that is not an
            // array clears the collection.
            List<Row> old = new ArrayList<>();
            dobj.getRows(field.getTableName()).forEachRemaining(row -> {
                if (row.get(field.getColumnName()) != null) {
                    old.add(row);
                }
            });
            old.forEach(dobj::deleteRow);
            JSONArray values = raw instanceof JSONArray ? (JSONArray) raw : new JSONArray();
            for (int i = 0; i < values.length(); i++) {
                Row row = new Row(field.getTableName());
                row.set(getReferringColumnName(field), id);
                row.set(field.getColumnName(), toDBValue(field, values.get(i)));
                dobj.addRow(row);
            }
        } else {
            // A single value goes on the table's first row in dobj. When the record has no row in
            // that table yet, one is created with the identifier.
            Row row = dobj.getFirstRow(field.getTableName());
            if (row == null) {
                row = new Row(field.getTableName());
                row.set(entity.getIdentifierField().getColumnName(), id);
                dobj.addRow(row);
            }
            row.set(field.getColumnName(), toDBValue(field, raw));
            dobj.updateRow(row);
        }
    }


    /**
     * Counts null, JSON null, an empty string and an empty array as empty; zero and false are real
     * values.
     */
    private static boolean isEmpty(Object value) {
        return value == null || JSONObject.NULL.equals(value) || "".equals(value) || (value instanceof JSONArray && ((JSONArray) value).isEmpty());
    }

    /** The column value of an input value (a reference by id or name); 4001 (with the field name) when it does not fit. */
    private Object toDBValue(Field field, Object raw) throws Exception {
        // Empty input is stored as null.
        if (isEmpty(raw)) {
            return null;
        }
        try {
            if (field.getRefEntityName() != null) {
                // A reference takes a bare id, an object with "id", or an object with "name" that
                // is looked up in the referred entity's name column.
                Object id = raw instanceof JSONObject ? ((JSONObject) raw).opt("id") : raw;
                if (id == null) {
                    Field idField = field.getRefEntity().getIdentifierField(), nameField = field.getRefEntity().getFieldByName("name");
                    id = DataAccessUtil.getInstance().get(nameField.getTableName(), new Criteria(Column.getColumn(nameField.getTableName(), nameField.getColumnName()), ((JSONObject) raw).get("name"), 0)).getFirstValue(idField.getTableName(), idField.getColumnName());
                }
                Long refId = Long.valueOf(id.toString());
                // Loading the referred record's partial data makes an id that does not resolve
                // fail. Its SDPAPIException is rethrown below as 4001 for this field.
                APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), refId);
                return refId;
            }
            // Values that are not references may arrive wrapped as {"value": ...}.
            if (raw instanceof JSONObject && ((JSONObject) raw).has("value")) {
                raw = ((JSONObject) raw).get("value");
            }
            switch (field.getFieldType()) {
                case BOOLEAN:
                    // A boolean accepts only a Boolean or the exact strings "true" and "false", so
                    // "yes" or "1" gives 4001.
                    if (raw instanceof Boolean || "true".equals(raw) || "false".equals(raw)) {
                        return Boolean.valueOf(raw.toString());
                    }
                    throw new IllegalArgumentException(raw.toString());
                case LONG:
                case INT:
                case DATE:
                case DATETIME:
                    // Whole-number, date and date-time fields are stored as Long. Example:
                    // "1700000000000" parses, while "abc" or "1.5" gives 4001.
                    return Long.valueOf(raw.toString());
                case DOUBLE:
                    return Double.valueOf(raw.toString());
                default:
                    String text = raw.toString();
                    JSONObject constraints = field.getConstraints();
                    // Text must meet the definition's constraints. Example: with max-len 5,
                    // "abcdef" (6 characters) fails. With only-num set, "-1" fails because only
                    // digits are allowed. A regex must match the whole text.
                    if (constraints != null && ((constraints.has("max-len") && text.length() > constraints.optInt("max-len"))
                            || (constraints.has("min-len") && text.length() < constraints.optInt("min-len"))
                            || (constraints.optBoolean("only-num") && !text.matches("\\d+"))
                            || (constraints.has("regex") && !text.matches(constraints.getString("regex"))))) {
                        throw new IllegalArgumentException(text);
                    }
                    // Encrypted fields store the encrypted text, and toBeanValue decrypts it on
                    // read.
                    return field.isEncrypted() ? ApiInterfaceUtil.getApiInterfaceImpl().encrypt(text) : text;
            }
        } catch (SDPAPIException | RuntimeException e) {
            throw new SDPAPIException(4001, field.getName());
        }
    }

    /**
     * The record as a bean, a field with a "field_group" in the nested object of that name; 4004
     * when there is no such record.
     */
    public EntityBeanObject get(Long id) throws Exception {
        DataObject dobj = getEntityDO(id);
        EntityBeanObject bean = new EntityBeanObject();
        Field idField = entity.getIdentifierField();
        for (Field field : entity.getFields().values()) {
            if (field.isUDFFieldHolder()) {
                JSONObject values = new JSONObject();
                for (Field dynamicField : getDynamicFields(field).values()) {
                    values.put(dynamicField.getName(), beanValue(dobj, dynamicField));
                }
                bean.put(field.getName(), values);
            } else if (field == idField) {
                // The identifier is always returned as a string.
                bean.put(field.getName(), String.valueOf(dobj.getFirstValue(field.getTableName(), field.getColumnName())));
            } else if (field.getTableName() != null && !"password".equals(field.getType())) {
                // A grouped field goes into a nested object that is created on first use. Example:
                // group "g" gives {"g": {field: value}}.
                if (field.getGroup() != null && bean.optJSONObject(field.getGroup()) == null) {
                    bean.put(field.getGroup(), new JSONObject());
                }
                (field.getGroup() == null ? bean : bean.getJSONObject(field.getGroup())).put(field.getName(), beanValue(dobj, field));
            }
        }
        return bean;
    }

    private Object beanValue(DataObject dobj, Field field) throws Exception {
        // A collection lists the non-null values of its column over all rows of its table in dobj,
        // in row order.
        if (field.isCollection()) {
            JSONArray values = new JSONArray();
            Iterator<Row> rows = dobj.getRows(field.getTableName());
            while (rows.hasNext()) {
                Object value = rows.next().get(field.getColumnName());
                if (value != null) {
                    values.put(toBeanValue(field, value));
                }
            }
            return values;
        }
        Row row = dobj.getFirstRow(field.getTableName());
        // A field kept as an attachment reads its content from the attachment when its row names
        // one, and from the column otherwise.
        Long attachmentId = row == null || !field.saveAsAttachment() ? null : row.getLong(field.getAttachmetColumnName());
        if (attachmentId != null) {
            return AttachmentUtil.getInstance().readDescriptionAsAttachment(attachmentId);
        }
        return toBeanValue(field, row == null ? null : row.get(field.getColumnName()));
    }

    /** The fields kept in tables: the entity's own and the dynamic fields of its UDF holders. */
    private List<Field> storedFields() throws Exception {
        List<Field> fields = new ArrayList<>();
        for (Field field : entity.getFields().values()) {
            if (field.isUDFFieldHolder()) {
                // UDF holders contribute their dynamic fields instead of themselves.
                fields.addAll(getDynamicFields(field).values());
            } else if (field.getTableName() != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    private Object toBeanValue(Field field, Object value) {
        if (value == null) {
            // A null column reads as JSON null.
            return JSONObject.NULL;
        }
        if (field.getRefEntityName() != null) {
            try {
                // A reference becomes the referred record's partial data. If that lookup throws an
                // SDPAPIException, only {"id": id as text} is returned, so the record still reads.
                return APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), ((Number) value).longValue());
            } catch (SDPAPIException e) {
                return new JSONObject().put("id", value.toString());
            }
        }
        FieldType type = field.getFieldType();
        // Encrypted values are decrypted and returned without the date conversion.
        if (field.isEncrypted()) {
            return ApiInterfaceUtil.getApiInterfaceImpl().decrypt(value.toString());
        }
        // Date and date-time values become the client date-time object; all other values pass
        // unchanged.
        return type == FieldType.DATETIME || type == FieldType.DATE ? SDPAPIUtil.getClientDateTimeObj(value) : value;
    }

    /** The record the request names; 4004 also when, under a parent, it is not among the parent's records. */
    private EntityBeanObject getRequested(APIRequest apiRequest) throws Exception {
        // Only nested requests run the extra membership query. Both paths end in get, which gives
        // 4004 for a missing id.
        Criteria parent = getParentCriteria(apiRequest.navigationInfo);
        if (parent != null) {
            SelectQuery query = getSelectQueryForEntityGet(apiRequest.entityId);
            // The parent criteria is joined to the id criteria, so the query comes back empty when
            // the record exists but belongs to another parent.
            query.setCriteria(query.getCriteria().and(parent));
            if (DataAccessUtil.getInstance().get(query).isEmpty()) {
                throw new SDPAPIException(4004);
            }
        }
        return get(apiRequest.entityId);
    }

    private DataObject getEntityDO(Long id) throws Exception {
        DataObject dobj = DataAccessUtil.getInstance().get(getSelectQueryForEntityGet(id));
        if (dobj.isEmpty()) {
            throw new SDPAPIException(4004);
        }
        // The query fetches only single-valued tables; collection rows are added afterwards into
        // the same DataObject.
        fillDOForCollectionFields(dobj, id);
        return dobj;
    }

    /** The base table and the one-to-one tables of the record, all columns. */
    protected SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        Field idField = entity.getIdentifierField();
        SelectQuery query = getBaseQuery();
        query.setCriteria(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, 0));
        return query;
    }

    /** The base table joined with the one-to-one tables, all their columns selected. */
    private SelectQuery getBaseQuery() throws Exception {
        Field idField = entity.getIdentifierField();
        SelectQuery query = new SelectQueryImpl(Table.getTable(idField.getTableName()));
        query.addSelectColumn(Column.getColumn(idField.getTableName(), "*"));
        List<String> tables = new ArrayList<>();
        tables.add(idField.getTableName());
        for (Field field : storedFields()) {
            String table = field.getTableName();
            // Each single-valued table is joined once, with names compared ignoring case, by a
            // left join on the identifier column name on both sides. A record without a row in
            // that table is still found.
            if (!field.isCollection() && tables.stream().noneMatch(table::equalsIgnoreCase)) {
                tables.add(table);
                query.addJoin(new Join(idField.getTableName(), table, new String[]{idField.getColumnName()}, new String[]{idField.getColumnName()}, Join.LEFT_JOIN));
                query.addSelectColumn(Column.getColumn(table, "*"));
            }
        }
        return query;
    }

    /** Adds the collection entries of the record to dobj, as rows read from the database. */
    protected void fillDOForCollectionFields(DataObject dobj, Long id) throws Exception {
        List<String> done = new ArrayList<>();
        for (Field field : storedFields()) {
            // Collections that share a table read it only once, matched by getReferringColumnName
            // against the id.
            if (!field.isCollection() || done.contains(field.getTableName())) {
                continue;
            }
            done.add(field.getTableName());
            DataObject rows = DataAccessUtil.getInstance().get(field.getTableName(), new Criteria(Column.getColumn(field.getTableName(), getReferringColumnName(field)), id, 0));
            Iterator<Row> it = rows.getRows(field.getTableName());
            // The loaded rows go into the caller's DataObject, which must be a DataObjectImpl for
            // the cast below.
            while (it.hasNext()) {
                ((DataObjectImpl) dobj).loadRow(it.next());
            }
        }
    }

    /** The column of the field's table that holds this entity's identifier. */
    protected String getReferringColumnName(Field field) {
        // Every table links by the identifier's own column name here; subclasses can name a
        // different column.
        return entity.getIdentifierField().getColumnName();
    }

    /** Deletes the record's rows (entries first); its HTML attachments and history files too. */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        ArrayList<Long> htmlAttachments = new ArrayList<>();
        ArrayList<File> historyFiles = new ArrayList<>();
        // Attachments and history files are collected before the rows are deleted, and removed
        // only after the delete is saved, so a failed update leaves them in place.
        boolean html = EntityFields.hasHtmlFields(entity);
        if (html) {
            getAttachmentstoDelete(htmlAttachments, historyFiles);
        }
        List<String> tables = new ArrayList<>(entityDO.getTableNames());
        // Tables are deleted in the reverse of the DataObject's table order, so tables added after
        // the base table are emptied before it.
        java.util.Collections.reverse(tables);
        for (String table : tables) {
            List<Row> rows = new ArrayList<>();
            // Rows are copied out first so that dobj is not changed while its iterator is in use.
            entityDO.getRows(table).forEachRemaining(rows::add);
            rows.forEach(entityDO::deleteRow);
        }
        DataAccessUtil.getInstance().update(entityDO);
        if (html) {
            deleteHTMLContent(apiRequest.entityId, apiRequest, htmlAttachments);
            historyFiles.forEach(File::delete);
        }
    }

    /** Under a parent: sets the entity's field referring to the parent, or adds a mapping row. */
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity childEntity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
        Field relation = EntityFields.getRelationshipField(childEntity, navigationInfo.getParentEntity());
        Field refField = navigationInfo.getRefField();
        // A single-valued relationship field whose table is already in dobj is set to the parent
        // id. Otherwise, a parent collection field with a table gets a mapping row of parent id
        // and child id. With neither, nothing is added.
        if (relation != null && !relation.isCollection() && entityDO.containsTable(relation.getTableName())) {
            Row row = entityDO.getFirstRow(relation.getTableName());
            row.set(relation.getColumnName(), navigationInfo.getParentId());
            entityDO.updateRow(row);
        } else if (refField != null && refField.isCollection() && refField.getTableName() != null) {
            Row row = new Row(refField.getTableName());
            row.set(navigationInfo.getParentEntity().getIdentifierField().getColumnName(), navigationInfo.getParentId());
            row.set(refField.getColumnName(), idValue);
            entityDO.addRow(row);
        }
    }

    // ---- listing ----

    public ListInfo getListInfo(APIRequest apiRequest) {
        InputData data = apiRequest.inputData;
        // A ListInfo already set on the input data wins. Otherwise "list_info" from the body is
        // used, or an empty one.
        if (data.getListInfo() != null) {
            return data.getListInfo();
        }
        JSONObject input = data.getInputJSON();
        JSONObject listInfo = input == null ? null : input.optJSONObject("list_info");
        return new ListInfo(null, listInfo == null ? new JSONObject() : listInfo);
    }

    /**
     * The list query: the single-valued tables with all columns, the search, filter, global
     * search and scope criteria, the parent of a nested list, the sort and the range (one row more
     * than row_count, to tell whether more rows follow).
     */
    public SelectQuery getSelectQueryForList(ListInfo input, APIRequest apiRequest, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = getBaseQuery();
        List<String> required = input.getRequiredFields();
        for (String name : required == null ? new ArrayList<String>() : required) {
            // Each "field:fun" entry in fields_required adds a functional column. Plain names need
            // no column, since all columns are already selected.
            if (name.contains(":")) {
                Field field = entity.getFieldByName(name.substring(0, name.indexOf(':')));
                if (field == null || field.getTableName() == null) {
                    throw new SDPAPIException(4001, "list_info.fields_required");
                }
                query.addSelectColumn(getFunctionalColumn(field, name.substring(name.indexOf(':') + 1)));
            }
        }
        Criteria criteria = getSearchCriteria(input, query);
        criteria = APIFrameworkUtil.mergeCriteria(criteria, getFilterCriteria(query, input, navigationInfo));
        criteria = APIFrameworkUtil.mergeCriteria(criteria, getGlobalSearchCriteria(input, query));
        query.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, getParentCriteria(navigationInfo)));
        applyEntityScope(query);
        addSortColumns(input, query);
        query.setRange(getRange(input, true));
        return query;
    }

    /** The parent's records under a navigation with a parent id: by the relationship field, or the parent's collection mapping table. */
    private Criteria getParentCriteria(NavigationInfo navigationInfo) throws Exception {
        if (navigationInfo != null && navigationInfo.getParentId() != null) {
            Field relation = EntityFields.getRelationshipField(entity, navigationInfo.getParentEntity());
            Field refField = navigationInfo.getRefField();
            // A single-valued field pointing to the parent gives the criteria field = parent id,
            // with 0 being the code comparator gives "is".
            if (relation != null && !relation.isCollection()) {
                return getCriteriaForField(relation, navigationInfo.getParentId(), 0);
            } else if (refField != null && refField.isCollection() && refField.getTableName() != null) {
                // The records the parent's collection field lists in its mapping table.
                String parentIdColumn = navigationInfo.getParentEntity().getIdentifierField().getColumnName();
                SelectQuery mapped = new SelectQueryImpl(Table.getTable(refField.getTableName()));
                mapped.addSelectColumn(Column.getColumn(refField.getTableName(), refField.getColumnName()));
                mapped.setCriteria(new Criteria(Column.getColumn(refField.getTableName(), parentIdColumn), navigationInfo.getParentId(), 0));
                Field idField = entity.getIdentifierField();
                // The record id must be among the subquery's mapped values for this parent id, 8
                // being the code comparator gives "in".
                return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), new DerivedColumn(refField.getColumnName(), mapped), 8);
            }
        }
        return null;
    }

    private void addSortColumns(ListInfo input, SelectQuery query) throws SDPAPIException {
        JSONArray sortFields = input.getSortFields();
        // A single sort_field and its order become a one-entry sort_fields list. sort_fields wins
        // when both are given.
        if (sortFields == null && input.getSortField() != null) {
            sortFields = new JSONArray().put(new JSONObject().put("field", input.getSortField()).put("order", input.isAscending() ? "asc" : "desc"));
        }
        for (int i = 0; sortFields != null && i < sortFields.length(); i++) {
            JSONObject sort = sortFields.getJSONObject(i);
            // A "field:fun" entry sorts by the functional column. Any order other than "desc"
            // sorts ascending, and collections cannot be sort keys.
            String[] name = sort.optString("field").split(":", 2);
            Field field = entity.getFieldByName(name[0]);
            if (field == null || field.getTableName() == null || field.isCollection()) {
                throw new SDPAPIException(4001, "list_info.sort_field");
            }
            // getColumn joins the field's table to the query when it is missing, even when sorting
            // by a function of the field.
            Column column = getColumn(field.getName(), query);
            query.addSortColumn(new SortColumn(name.length > 1 ? getFunctionalColumn(field, name[1]) : column, !"desc".equalsIgnoreCase(sort.optString("order"))));
        }
        Field idField = entity.getIdentifierField();
        // The identifier is always the last sort key, so records with equal keys keep a stable
        // order across pages.
        query.addSortColumn(new SortColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()), true));
    }

    /** The distinct ids in query order; the values of functional columns go to functional by id. */
    private List<Long> selectIds(SelectQuery query, Map<Long, JSONObject> functional) throws Exception {
        Field idField = entity.getIdentifierField();
        List<Column> columns = new ArrayList<>();
        List<Object[]> rows = RelationalAPI.getInstance().executeQuery(query, columns);
        int at = 0;
        // Finds the plain identifier column among the result columns, skipping function columns.
        // The query must select that column, since the search has no other stop.
        while (columns.get(at).getFunction() != null || !idField.getTableName().equalsIgnoreCase(columns.get(at).getTableName()) || !idField.getColumnName().equalsIgnoreCase(columns.get(at).getColumnName())) {
            at++;
        }
        List<Long> ids = new ArrayList<>();
        for (Object[] row : rows) {
            Long id = ((Number) row[at]).longValue();
            // Joined rows can repeat an id. Only its first appearance counts, which keeps the
            // query order.
            if (!ids.contains(id)) {
                ids.add(id);
            }
            for (int i = 0; i < row.length; i++) {
                if (columns.get(i).getFunction() != null) {
                    // Function values are kept per id under the column alias, and a later row of
                    // the same id overwrites an earlier one.
                    functional.computeIfAbsent(id, k -> new JSONObject()).put(columns.get(i).getColumnAlias(), row[i]);
                }
            }
        }
        return ids;
    }

    /** start_index and row_count; one more row when extraRow (has_more_rows). */
    protected Range getRange(ListInfo input, boolean extraRow) {
        // Example: start_index 1 and row_count 10 give Range(1, 11) with extraRow and Range(1, 10)
        // without it.
        return new Range(input.getStartIndex(), input.getRowCount() + (extraRow ? 1 : 0));
    }

    /** Number of distinct values of column over the query's tables and criteria. */
    protected long getTotalCount(SelectQuery query, Column column) throws Exception {
        List<Table> tables = query.getTableList();
        // The count uses the query's first table, its joins and its criteria, but no range, sort
        // or selected columns.
        SelectQuery count = new SelectQueryImpl(tables.get(0));
        query.getJoins().forEach(count::addJoin);
        count.setCriteria(query.getCriteria());
        count.addSelectColumn(Column.createFunction("COUNT", column));
        List<Object[]> result = DButilities.getInstance().executeAndGetValueFromDB(count, true);
        // No result row, or a null count, gives 0.
        return result.isEmpty() || result.get(0)[0] == null ? 0 : ((Number) result.get(0)[0]).longValue();
    }

    /**
     * search_fields ({field: value}: text fields contain the value, others equal it; reference
     * fields take an id or an object of the referenced entity's fields) and search_criteria (a
     * rule).
     */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria criteria = null;
        JSONObject searchFields = input.getSearchFields();
        if (searchFields != null) {
            for (String name : searchFields.keySet()) {
                // The name may carry ":fun". Only the part before it is checked here, and the
                // whole name is passed on to the convertor.
                Field field = entity.getFieldByName(name.split(":")[0]);
                if (field == null || field.getTableName() == null) {
                    throw new SDPAPIException(4001, "list_info.search_fields." + name);
                }
                Object value = searchFields.get(name);
                Criteria crit;
                // A reference field given an object or null is matched by id through
                // getSearchCriteriaForRefEntity.
                if (field.getRefEntity() != null && (value instanceof JSONObject || JSONObject.NULL.equals(value))) {
                    crit = getSearchCriteriaForRefEntity(field, field.getRefEntity(), new ListInfo.SearchInput(searchFields.optJSONObject(name)));
                } else {
                    String text = validateAndTransformSearchString(value.toString(), field);
                    // A field stored as text matches with "contains", any other field with "is",
                    // after validateAndTransformSearchString. The criteria of all fields are
                    // merged into one.
                    crit = new AbstractEntityHandler.EntityCriteriaRuleConvertor(this, entity, sq, null).getCriteria(name, field.isStringInDB() ? "contains" : "is", text);
                }
                criteria = APIFrameworkUtil.mergeCriteria(criteria, crit);
            }
        }
        Object rule = input.getSearchRule();
        if (rule != null) {
            EntityRuleValidator validator = new EntityRuleValidator(entity, null);
            // search_criteria may be a single rule object or an array of rules.
            Rule parsed = rule instanceof JSONArray ? RuleParser.getRule((JSONArray) rule, validator) : RuleParser.getRule((JSONObject) rule, validator);
            criteria = APIFrameworkUtil.mergeCriteria(criteria, getCriteria(parsed, sq));
        }
        return criteria;
    }

    /** Matches the reference column against the "id" of the search object (null: empty). */
    protected Criteria getSearchCriteriaForRefEntity(Field originalField, Entity refEntity, ListInfo.SearchInput searchInput) throws Exception {
        JSONObject search = searchInput.getRefEntitySearch();
        Object id = search == null ? null : search.opt("id");
        // An "id" of "12" becomes 12. A search without an id gives a criteria comparing the column
        // with null.
        return new Criteria(Column.getColumn(originalField.getTableName(), originalField.getColumnName()), id == null ? null : Long.valueOf(id.toString()), 0);
    }

    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        return getAddtionalCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), val, comparator, false), field);
    }

    /** Hook to narrow the criteria of one field; none here. */
    protected Criteria getAddtionalCriteria(Criteria criteria, Field field) {
        return criteria;
    }

    /** filter_by: the filter's stored criteria (a rule) or criteria; 4001 when it cannot be used. */
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        if (input.getFilterBy() == null) {
            return null;
        }
        // The hook resolves filter_by to a rule in JSON or to a ready Criteria. Anything else
        // gives no criteria.
        Object filter = getCriteriaForFilter(new JSONObject(input.getFilterBy()), entity.getName());
        try {
            if (filter instanceof JSONArray || filter instanceof JSONObject) {
                EntityRuleValidator validator = new EntityRuleValidator(entity, null);
                Rule rule = filter instanceof JSONArray ? RuleParser.getRule((JSONArray) filter, validator) : RuleParser.getRule((JSONObject) filter, validator);
                return getCriteria(rule, sq);
            }
        } catch (Exception e) {
            // Any failure to parse or convert the rule is logged and reported as 4001 on
            // list_info.filter_by.
            LOGGER.log(Level.INFO, "Unusable filter_by", e);
            throw new SDPAPIException(4001, "list_info.filter_by");
        }
        return filter instanceof Criteria ? (Criteria) filter : null;
    }

    /** global_search: any text field of the base table contains the string (ignoring case). */
    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        String text = input == null ? null : input.getGlobalSearchString();
        if (text == null || text.isEmpty()) {
            return null;
        }
        Criteria criteria = null;
        String base = entity.getIdentifierField().getTableName();
        for (Field field : entity.getFields().values()) {
            // Only unencrypted text fields of the base table take part, since an encrypted column
            // holds no plain text to match. Their conditions are joined with OR using 12, the code
            // comparator gives "contains". With no such field the result is null and the list is
            // not restricted.
            if (field.isStringInDB() && !field.isCollection() && base.equalsIgnoreCase(field.getTableName()) && !field.isEncrypted()) {
                Criteria crit = new Criteria(Column.getColumn(base, field.getColumnName()), text, 12, false);
                criteria = criteria == null ? crit : criteria.or(crit);
            }
        }
        return criteria;
    }

    /** Limits every query of the entity to the current helpdesk. */
    public void applyEntityScope(SelectQuery query) {
        try {
            MDHSettings.getInstance().updateHelpdeskCriteria(query);
        } catch (Exception e) {
            // A scoping failure is logged, and the query goes on without the helpdesk criteria
            // instead of failing the request.
            LOGGER.log(Level.SEVERE, "Cannot scope " + entity.getName(), e);
        }
    }

    public Criteria getCriteria(Rule rule, SelectQuery query) throws Exception {
        return rule.getAsCriteria(new AbstractEntityHandler.EntityCriteriaRuleConvertor(this, entity, query, null));
    }

    /** The column of a field, joining its table to the query when it is not there yet. */
    public Column getColumn(String fieldName, SelectQuery query) throws SDPAPIException {
        Field field = entity.getFieldByName(fieldName);
        if (field == null || field.getTableName() == null) {
            throw new SDPAPIException(4001, fieldName);
        }
        Field idField = entity.getIdentifierField();
        // A missing table is joined from the identifier column to the table's referring column; a
        // table already in the query is reused.
        if (!query.getTableList().contains(Table.getTable(field.getTableName()))) {
            query.addJoin(new Join(idField.getTableName(), field.getTableName(), new String[]{idField.getColumnName()}, new String[]{getReferringColumnName(field)}, Join.LEFT_JOIN));
        }
        return Column.getColumn(field.getTableName(), field.getColumnName());
    }

    public void addColumnInSelectQuery(SelectQuery query, Field field) throws SDPAPIException {
        query.addSelectColumn(getColumn(field.getName(), query));
    }

    /** The field's column, aliased by the field name; date parts are DefaultEntityHandler's. */
    protected Column getFunctionalColumn(Field field, String fun) {
        // The fun part is ignored here, and the plain column is returned aliased by the field
        // name.
        return Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
    }

    /** A query over the referenced entity's base table, scoped by its handler. */
    public SelectQuery getSubQueryForRefEntity(Entity refEntity) throws Exception {
        // Scope comes from the referred entity's own handler, so that entity's scoping rules apply
        // to the subquery.
        SelectQuery query = new SelectQueryImpl(Table.getTable(refEntity.getIdentifierField().getTableName()));
        ((PreDefaultEntityHandler) refEntity.getHandlerInstance()).applyEntityScope(query);
        return query;
    }

    public boolean isTrashable() {
        return entity.isTrashable();
    }

    public String getTrashFilterName() {
        return "trash";
    }

    public boolean isTrashedInstance(EntityBeanObject bean) {
        // True only for a trashable entity whose non-null bean has "trashed" set to true.
        return isTrashable() && bean != null && bean.optBoolean("trashed");
    }

    public NavigationInfo modifyNavigationInfo(Object context, NavigationInfo navigationInfo) {
        return navigationInfo;
    }

    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        return !field.isInternal();
    }

    // ---- allowed values ----

    /** Names of the fields whose allowed values the entity lists: its reference fields. */
    public String[] getFieldsForAllowedValues() {
        // Only selectable reference fields are listed.
        return EntityFields.getRefEntityFields(entity).stream().filter(Field::isSelectable).map(Field::getName).toArray(String[]::new);
    }

    /** The records of this entity a referring field may point to, paged by info. */
    public AllowedValues getAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValue, ListInfo info) throws Exception {
        // The request is the one handleAPICall put into the context for the outermost call.
        APIRequest apiRequest = APIContext.getAPIRequest();
        info.setAllowedValuesInfo(new ListInfo.AllowedValuesInfo(referringEntity));
        SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValue, apiRequest);
        // The caller's search_fields and search_criteria narrow the allowed values further.
        query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), getSearchCriteria(info, query)));
        addSortColumns(info, query);
        // No extra row is requested, so a page holds at most row_count records and no has-more
        // flag is worked out.
        query.setRange(getRange(info, false));
        JSONArray values = new JSONArray();
        for (Long id : selectIds(query, new HashMap<>())) {
            // Each id becomes the entity's partial data rather than the full record.
            values.put(APIFrameworkUtil.getRefEntityPartialData(entity, id));
        }
        AllowedValues allowedValues = new AllowedValues(values);
        appendAllowedValues(referringEntity, referringField, allowedValues, info);
        return allowedValues;
    }

    /** The allowed-values query with the criteria for this referring field. */
    public SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest) throws Exception {
        SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null, apiRequest);
        // The current value must be a list of ids for a collection field and a single id
        // otherwise. handleAllowedValues builds it that way.
        Criteria criteria = referringField.isCollection()
                ? getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray) thisEntityData, (ArrayList<Long>) currentValueInDB, apiRequest)
                : getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject) thisEntityData, (Long) currentValueInDB, apiRequest);
        query.setCriteria(APIFrameworkUtil.mergeCriteria(query.getCriteria(), criteria));
        return query;
    }

    /** The base table with the identifier, in the entity's scope. */
    public SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object context, APIRequest apiRequest) throws Exception {
        Field idField = entity.getIdentifierField();
        SelectQuery query = new SelectQueryImpl(Table.getTable(idField.getTableName()));
        query.addSelectColumn(Column.getColumn(idField.getTableName(), "*"));
        applyEntityScope(query);
        return query;
    }

    /** Inactive records are not offered, except the current value. */
    public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
        // Wraps the single current id in a list so that both value shapes share the inactive rule
        // below.
        ArrayList<Long> current = new ArrayList<>();
        if (currentValueInDB != null) {
            current.add(currentValueInDB);
        }
        return getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray) null, current, apiRequest);
    }

    public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONArray thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        Field inactive = APIFrameworkUtil.getInactiveField(entity);
        // An entity without a stored inactive field offers every record in scope.
        if (inactive == null || inactive.getTableName() == null) {
            return null;
        }
        // Keeps records whose inactive column holds the opposite of the inactive value. The
        // current ids are then added with OR using 8 ("in"), so a record already chosen stays
        // offered even when it is inactive.
        Criteria criteria = new Criteria(Column.getColumn(inactive.getTableName(), inactive.getColumnName()), !APIFrameworkUtil.getInactiveValueForField(inactive.getName()), 0);
        if (currentValueInDB != null && !currentValueInDB.isEmpty()) {
            Field idField = entity.getIdentifierField();
            criteria = criteria.or(new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), currentValueInDB.toArray(), 8));
        }
        return criteria;
    }

    /** One allowed value: the referred record, if the referring field may point to it. */
    protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception {
        // getEntityDOForAllowedValue here only loads the referred record, giving 4004 when it is
        // missing; subclasses can refuse disallowed records there.
        DataObject dobj = getEntityDOForAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
        Field idField = entity.getIdentifierField();
        Long id = (Long) dobj.getFirstValue(idField.getTableName(), idField.getColumnName());
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
        er.setData(get(id));
        return new APIResult(er);
    }

    public DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValueInDB, APIRequest apiRequest) throws Exception {
        return getEntityDO(referredEntityId);
    }

    /** Reference fields, added with their record, whose entity keeps HTML as attachments. */
    public Collection<Field> getSubEntitiesWithSaveAsAttachment() {
        List<Field> fields = new ArrayList<>();
        for (Field field : entity.getFields().values()) {
            Entity ref = field.getRefEntity();
            // A field counts when it is standalone CRUD or allows adding the referred record, and
            // the referred entity has at least one HTML field saved as an attachment.
            if (ref != null && (field.isStandaloneCRUD() || field.isAddRefEntityEnabled()) && EntityFields.getHtmlFields(ref).stream().anyMatch(Field::saveAsAttachment)) {
                fields.add(field);
            }
        }
        return fields;
    }

    public Entity getRefferedEntity(EntityBeanObject bean) throws SDPAPIException {
        return entity;
    }

    // ---- system log and history ----

    /** module, sub_module (operation), message (record and changed fields) and cause (user). */
    public HashMap<String, String> getSysLogInfo(EntityBeanObject bean, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        HashMap<String, String> info = new HashMap<>();
        info.put("module", entity.getName());
        info.put("sub_module", operation.name().toLowerCase());
        // Example: deleting record 5 with no diff gives "<entity name> 5 delete". With changes, ":
        // a, b" follows, listing the changed field names in map order.
        String message = entity.getName() + " " + (bean == null ? "" : bean.opt("id")) + " " + operation.name().toLowerCase();
        if (fieldDiff != null && !fieldDiff.isEmpty()) {
            message += ": " + String.join(", ", fieldDiff.keySet());
        }
        info.put("message", message);
        // The cause uses the context's logged-in user id, not anything from the bean.
        info.put("cause", "user " + APIContext.getLoggedInUserId());
        return info;
    }

    protected Long getOperTimeForHistory() {
        return System.currentTimeMillis();
    }

    /** Hook to add columns or criteria to the history query; nothing here. */
    protected void modifyHistoryQuery(SelectQuery query) {
    }

    /**
     * One object per history row, in query order: id, operation, time, by, description, the
     * details of a workflow row and the diff entries of the row.
     */
    protected JSONArray getHistoryJSON(DataObject dob, String historyTable, String hisDiff, DataObject historyDiffDO, Long entityId, List<Field> partialFields) throws Exception {
        JSONArray list = new JSONArray();
        Iterator<Row> rows = dob.getRows(historyTable);
        // historyColumns must be filled before this runs. It maps API names such as id, operation,
        // time and by to history table columns.
        String idColumn = historyColumns.get("id");
        while (rows.hasNext()) {
            Row row = rows.next();
            String operation = row.getString(historyColumns.get("operation"));
            JSONObject history = new JSONObject();
            history.put("id", String.valueOf(row.get(idColumn)));
            history.put("operation", operation);
            // The time is sent wrapped as {"value": time}.
            history.put("time", new JSONObject().put("value", row.get(historyColumns.get("time"))));
            Long by = row.getLong(historyColumns.get("by"));
            history.put("by", by == null ? JSONObject.NULL : getUserObject(dob, by));
            // DESCRIPTION and DETAILS are optional columns, and DETAILS holds a JSON array as
            // text.
            if (row.getColumns().contains("DESCRIPTION") && row.get("DESCRIPTION") != null) {
                history.put("description", row.get("DESCRIPTION"));
            }
            if (row.getColumns().contains("DETAILS") && row.get("DETAILS") != null) {
                history.put("details", new JSONArray(row.getString("DETAILS")));
            }
            JSONArray diff = new JSONArray();
            if (historyDiffDO != null) {
                // Every diff row is scanned for every history row and matched by history id
                // compared as text, so the cost grows with the product of both counts.
                Iterator<Row> diffRows = historyDiffDO.getRows(hisDiff);
                while (diffRows.hasNext()) {
                    Row diffRow = diffRows.next();
                    if (String.valueOf(row.get(idColumn)).equals(String.valueOf(diffRow.get(idColumn))) && diffRow.get("COLUMNNAME") != null) {
                        String field = diffRow.getString("COLUMNNAME");
                        Field f = entity.getFieldByName(field);
                        // The transform may return null to leave a diff row out of the output.
                        Object entry = transformHistoryDiffRow(diffRow, operation, field, diffRow.get("PREV_VALUE"), diffRow.get("CURRENT_VALUE"), f != null && f.isEncrypted());
                        if (entry != null) {
                            diff.put(entry);
                        }
                    }
                }
            }
            // Workflow rows, whose operation starts with "WORKFLOW_", go through their own hook
            // before the diff is attached.
            if (operation != null && operation.startsWith("WORKFLOW_")) {
                populateWorkFlowHistory(operation, history, diff);
            }
            history.put("diff", diff);
            list.put(transformHistoryJson(history, row));
        }
        return list;
    }

    /** The diff entry of one changed field; password fields show no values. */
    protected Object transformHistoryDiffRow(String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // The entity decides whether diff rows store field names or column names. A name that
        // matches no field is shown as stored.
        Field field = entity.isFieldNameInHistoryDiff() ? entity.getFieldByName(fieldOrColumnName) : EntityFields.getFieldByColumnName(entity, fieldOrColumnName);
        if (field != null && "password".equals(field.getType())) {
            previousValue = null;
            currentValue = null;
        }
        return getJSONForDiffRow(field != null ? field.getName() : fieldOrColumnName, currentValue, previousValue);
    }

    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
        return new JSONObject().put("field", fieldOrColName).put("current_value", curVal == null ? JSONObject.NULL : curVal).put("previous_value", prevVal == null ? JSONObject.NULL : prevVal);
    }

    /** {"id", "name"} of a user, the name read from AaaUser when the user is there. */
    protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
        JSONObject user = new JSONObject().put("id", String.valueOf(userId));
        // One query per history row that has a user. A user that is not found keeps only the id.
        DataObject users = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
        Row row = users.getFirstRow("AaaUser");
        if (row != null) {
            user.put("name", row.get("FIRST_NAME"));
        }
        return user;
    }
}
