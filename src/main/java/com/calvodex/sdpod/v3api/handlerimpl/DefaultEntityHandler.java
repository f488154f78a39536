/*
 * Serves as the general API handler for entities and layers several features onto its superclass:
 * account scoping under an MSP licence, custom (UDF) field metadata built from ColumnAliases rows,
 * history recording and history listing, allowed-value criteria, inline media and image fields,
 * and the export, upload, history-attachment and import convenience operations. Writes record
 * history through addHistoryForOperation, which diffs old and new DataObjects with getDiff and
 * addDiffForField and then appends rows through fillHistoryRow and fillHistoryDiffRow. Reads go
 * through handleHistoryGet, which first selects one page of history ids and then loads those
 * history rows with their diff rows. The historyColumns and historyDiffColumns maps filled in the
 * constructor are shared by history writing, searching and sorting, so a key added to them affects
 * all three. Many protected methods return false, null or their input unchanged by default, and
 * overriding subclasses supply the behaviour.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.LogicalOperator;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rulevalidator.DefaultRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.imports.ImportUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.ExportUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.TemplateUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultEntityHandler extends PreDefaultEntityHandler {

    /**
     * Modules whose filter_by is resolved through saved custom filters in getCriteriaForFilter;
     * for any other module that method returns null and no filter criteria are applied.
     */
    private static final List<String> CUSTOMFILTERMODULES = new ArrayList<>(Arrays.asList(new String[]{"project", "task", "change", "release", "product", "approval", "request", "request_maintenance", "solution"}));

    /**
     * Maps the API names used in history search and in diff entries (field, old_value, new_value
     * and the encrypted variants) to diff-table column names; read by fillHistoryDiffRow,
     * getHistoryFilterCriteria and getHistoryAttachments.
     */
    protected Map<String, String> historyDiffColumns;
    /**
     * Entity name to the field that holds its account association, for entities that keep accounts
     * under associated_accounts; getSearchCriteria falls back to "account" for names not in the
     * map.
     */
    private Map<String, String> accountFieldMap;
    /**
     * Entities whose account filter in getSearchCriteria also matches rows that carry no account,
     * by adding null to the list of allowed account ids.
     */
    private Map<String, Boolean> includeNullMapping;
    /**
     * Entities whose account filter also matches the MSP organisation's own account; the cab
     * entity is decided separately by checkForIncludeMSPAccountMapping.
     */
    private Map<String, Boolean> includeMSPAccountMapping;
    /**
     * Entity name to the referring entities for which allowed-value lookups skip the account
     * filter; a null list means every referrer skips it.
     */
    HashMap<String, List<String>> entityMap;

    /**
     * History maps are filled for every instance, but the account maps are only populated under an
     * MSP licence; on other licences they stay empty, which is harmless because getSearchCriteria
     * and isAuthorized only consult them when isMSPLicense is true.
     */
    public DefaultEntityHandler(Entity entity) {
        super(entity);
        historyColumns = new HashMap<String, String>();
        accountFieldMap = new HashMap<String, String>();
        includeNullMapping = new HashMap<String, Boolean>();
        includeMSPAccountMapping = new HashMap<String, Boolean>();
        entityMap = new HashMap<>();
        // The keys id, operation, time and by are API names; the values are the history-table
        // columns that fillHistoryRow writes, getHistorySortColumn sorts on and
        // getHistoryFilterCriteria searches. A subclass may add keys such as ip_address or
        // user_agent to make fillHistoryRow write those columns.
        historyColumns.put("id", "HISTORYID");
        historyColumns.put("operation", "OPERATION");
        historyColumns.put("time", "OPERATIONTIME");
        historyColumns.put("by", "OPERATIONOWNERID");
        historyDiffColumns = new HashMap<String, String>();
        historyDiffColumns.put("field", "COLUMNNAME");
        historyDiffColumns.put("old_value", "PREV_VALUE");
        historyDiffColumns.put("new_value", "CURRENT_VALUE");
        historyDiffColumns.put("old_encrypted_value", "PREV_ENCRYPTED_VALUE");
        historyDiffColumns.put("new_encrypted_value", "CURRENT_ENCRYPTED_VALUE");

        if (ServiceDeskUtil.isMSPLicense()) {
            populateAccountFieldMap();
            populateNullAccountMapping();
            populateMSPAccountMapping();
            populateEntityVsReferringEntityMap();
        }
    }

    /**
     * Each entity listed here stores its account links in a collection field named
     * associated_accounts rather than a single account field, so getSearchCriteria filters on that
     * field instead.
     */
    private void populateAccountFieldMap(){
        accountFieldMap.put("", "associated_accounts");
        accountFieldMap.put("request_template", "associated_accounts");
        accountFieldMap.put("release_template", "associated_accounts");
        accountFieldMap.put("technician", "associated_accounts");
        accountFieldMap.put("announcement", "associated_accounts");
        accountFieldMap.put("category", "associated_accounts");
        accountFieldMap.put("solution", "associated_accounts");
    }

    /**
     * For these entities a record with no account stays visible inside every account, because
     * getSearchCriteria appends null to the allowed account ids.
     */
    private void populateNullAccountMapping() {
        includeNullMapping.put("", true);
        includeNullMapping.put("request_template", true);
        includeNullMapping.put("category", true);
        includeNullMapping.put("scheduledreport", true);
        includeNullMapping.put("release_template", true);
    }
    
    private void populateMSPAccountMapping() {
        includeMSPAccountMapping.put("",true);
    }

    /**
     * The account check only narrows access: it runs after the superclass grants it, only under an
     * MSP licence, only for a bean that has an account key, and only when the caller is neither
     * the system user nor a technician. Two request flags can bypass it; otherwise the bean's
     * account must be one of the user's accounts.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean returnValue = super.isAuthorized(info, definedRoles, eob, apiRequest);
        if (ServiceDeskUtil.isMSPLicense() && returnValue && eob != null && eob.has("account") && !ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isTechnician()) {
            // The flag is read through toString and Boolean.parseBoolean, so both a Boolean true
            // and the string "true" bypass the check; any other value, or no value, falls through.
            if (apiRequest != null && apiRequest.getTransientValue("skipAccountValidationForRequester") != null && Boolean.parseBoolean(apiRequest.getTransientValue("skipAccountValidationForRequester").toString())) {
                return true;
            }
            JSONObject accountObj = eob.optJSONObject("account");
            // A null or JSONObject.NULL account is accepted only when this second flag is set;
            // without it a null account is refused just below.
            if ((accountObj == null || accountObj == JSONObject.NULL) && apiRequest != null && apiRequest.getTransientValue("allowNullAccountForRequesterInValidation") != null && Boolean.parseBoolean(apiRequest.getTransientValue("allowNullAccountForRequesterInValidation").toString())) {
                return true;
            }
            if (accountObj == null) {
                throw new SDPAPIException(4002);
            }
            // Example: the user's read-only account set is {5, 7}; a bean whose account id is 7
            // passes, while one with id 9 raises 4002.
            Long accId = accountObj.getLong("id");
            Set userAccs = MSPFactory.getAccountUtil().getUserAccounts_ReadOnly(apiRequest.userId);
            if (!userAccs.contains(accId)) {
                throw new SDPAPIException(4002);
            }
        }
        return returnValue;
    }

    /**
     * After the superclass builds the DataObject from the request, optionally links the new record
     * to the grandparent in the navigation path and then marks primary images, so both steps see
     * the rows the superclass produced.
     */
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject entityDO = super.convertToDO(apiRequest);
        if (apiRequest.navigationInfo != null && isGrandparentMappingNeeded(apiRequest.navigationInfo)) {
            NavigationInfo parentNaviInfo = apiRequest.navigationInfo.getGrandParentInfo();
            Field referringField = apiRequest.navigationInfo.getRefField();
            Row row = null;
            String gpMappingTable = null;
            String parrentMappingTable = referringField.getTableName();
            Long gpEntityId = parentNaviInfo.getParentId();
            Entity gpEntity = parentNaviInfo.getParentEntity();
            // If this entity has no relationship field to the grandparent entity, no grandparent
            // mapping is written at all.
            Field gpReferringField = EntityFields.getRelationshipField(entity, gpEntity);
            if(gpReferringField != null){
                gpMappingTable = gpReferringField.getTableName();
                // When the grandparent mapping lives in the same table as the parent mapping and
                // that row is already in the DataObject, the grandparent id is set on the existing
                // row, so one mapping row carries both links instead of two partial rows.
                if(parrentMappingTable.equals(gpMappingTable) && entityDO.containsTable(gpMappingTable)){
                    row = entityDO.getFirstRow(gpMappingTable);
                    row.set(gpReferringField.getColumnName(), gpEntityId);
                    entityDO.updateRow(row);
                }else{
                    // Otherwise a separate mapping row holding only the grandparent id is added as
                    // a child row of the entity's DataObject.
                    row = new Row(gpMappingTable);
                    row.set(gpReferringField.getColumnName(), gpEntityId);
                    SDPersonalityUtil.addChildRowIntoDO(entityDO, row);
                }
            }
        }
        if (isPrimaryImageMarkingNeeded()) {
            InlineImageUtil.getInstance().handlePrimaryImages(apiRequest, entityDO);
        }
        return entityDO;
    }

    /**
     * Edits get the same primary-image marking as adds, applied after the superclass has merged
     * the request into the DataObject.
     */
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        super.updateDOForEdit(apiRequest, dobj);
        if (isPrimaryImageMarkingNeeded()) {
            InlineImageUtil.getInstance().handlePrimaryImages(apiRequest, dobj);
        }
    }

    /**
     * Returns false by default, so convertToDO never writes grandparent mappings unless a subclass
     * enables it for a given navigation path.
     */
    protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
        return false;
    }

    /**
     * This method helps to populate system logs for the current operation
     *
     * @param resultJSON the input json object
     * @param operation  the operation what is performed
     * @param fieldDiff  information about modified fields
     */
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        if (entity.isSysLogEnabled()) {
            // Operation codes passed to the system log: ADD 1, UPDATE 2, DELETE 3, anything else
            // 0.
            int action = 0;
            switch (operation) {
                case ADD:
                    action = 1;
                    break;
                case UPDATE:
                    action = 2;
                    break;
                case DELETE:
                    action = 3;
                    break;
                default:
                    action = 0;
            }
            // Module, sub-module, message and cause all come from the map returned by
            // getSysLogInfo, so a missing key reaches the logger as null.
            HashMap<String, String> sysLogInfo = getSysLogInfo(resultJSON, operation, fieldDiff);
            String module = sysLogInfo.get("module");
            String subModule = sysLogInfo.get("sub_module");
            String message = sysLogInfo.get("message");
            String cause = sysLogInfo.get("cause");
            ErrorLogUtil.getInstance().populateSystemLog(module, subModule, message, cause, 2, action);
        }
    }

    /**
     * For every selectable custom field under a UDF holder, finds the handler that lists its
     * choices and attaches that handler's allowed values and list info to the response under the
     * holder's name. Non-holder fields are ignored.
     */
    protected void fillUDFAllowedValues(Field udfHolder, EntityOrRelationshipResponse er, ListInfo info) throws Exception {
        if (udfHolder.isUDFFieldHolder()) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            DefaultEntityHandler handler = null;
            Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
            for (Map.Entry<String, Field> udfEntry : udfFields.entrySet()) {
                Field udfField = udfEntry.getValue();
                if (udfField.isSelectable()) {
                    // Fields with no referenced entity take their choices from the option entity
                    // resolved for that UDF field; others use the handler of the entity they
                    // reference. Both handlers are cast to DefaultEntityHandler.
                    if (udfField.getRefEntity() == null) {
                        Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(udfField);
                        handler = (DefaultEntityHandler) optionEntity.getHandlerInstance();
                    } else {
                        handler = (DefaultEntityHandler) udfField.getRefEntity().getHandlerInstance();
                    }
                    // The list info is copied through a JSON string round trip so that setting the
                    // row count on the copy leaves the caller's shared ListInfo untouched; when
                    // the caller gave no row_count the copy asks for 100 rows.
                    String listInfoStr = info.getListInfo().toString();
                    ListInfo newListInfo = new ListInfo(null, new JSONObject(listInfoStr));
                    if (!info.getListInfo().has("row_count")) {
                        newListInfo.setRowCount(100);
                    }
                    AllowedValues allowedValues = handler.getAllowedValues(apiRequest.entity, udfField, apiRequest.entityId, null, null, newListInfo);
                    // A null result from getAllowedValues adds nothing, so fields without allowed
                    // values simply have no entry in the response.
                    if (allowedValues != null) {
                        er.addAllowedValues(udfField.getName(), allowedValues, udfHolder.getName());
                        er.addListInfoForAllowedValues(udfField.getName(), newListInfo);
                    }
                }
            }
        }
    }

    @Override
    protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValue, APIRequest apiRequest) throws Exception {
        Entity referredEntity = referringField.getRefEntity();
        if ((referredEntity == null) && referringField.isDynamicField() && referringField.isSelectable()) {
            referredEntity = Entity.getByName("option");
            DefaultEntityHandler handler = (DefaultEntityHandler) referredEntity.getHandlerInstance();
            return handler.getAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
        }
        APIResult apiResult = super.getAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        // Only the template field gets its HTML content rewritten: inline image URLs inside the
        // template's HTML fields are converted so they resolve under the allowed-values path.
        if (referringField.getName().equals("template")) {
            String templateEntityName = null;
            List<Field> htmlFields;
            // For template entities the HTML fields belong to the entity the template creates, and
            // their content sits in a nested object named after that entity, so both the field
            // list and the lookup location change.
            if (entity.isDescendantOf(Entity.getByName("template"))) {
                templateEntityName = ((TemplateHandler) entity.getHandlerInstance()).getEntityNameForTemplate();
                htmlFields = EntityFields.getHtmlFields(Entity.getByName(templateEntityName));
            } else {
                htmlFields = EntityFields.getHtmlFields(entity);
            }
            if (!htmlFields.isEmpty()) {
                EntityBeanObject entityBeanObject = (EntityBeanObject) apiResult.er.getData();
                String reqPath = apiRequest.reqPath;
                // With a parent id in the navigation, the path is rebuilt from a copy of the
                // navigation that has the parent id removed, so the converted URLs point at the
                // parent entity's collection rather than one parent record.
                if (navigationInfo.getParentId() != null) {
                    NavigationInfo modifiedNavInfo = new NavigationInfo(navigationInfo.getParentEntity(), null, navigationInfo.getRefField(), navigationInfo.getGrandParentInfo());
                    reqPath = SDPAPIUtil.constructPath(modifiedNavInfo, entity, null, apiRequest.convenienceOperationParam, "", false);
                }
                for (Field field : htmlFields) {
                    // The top-level value is rewritten when there is no template nesting or the
                    // nested value is null; otherwise the nested value is rewritten and stored
                    // back into the nested object.
                    if (templateEntityName == null || entityBeanObject.getEntityBeanObject(templateEntityName).isNull(field)) {
                        if (!entityBeanObject.isNull(field)) {
                            entityBeanObject.put(field, InlineImageUtil.getInstance().convertTemplateToAllowedValuesUrl((String) entityBeanObject.get(field), reqPath));
                        }
                    } else {
                        String content = entityBeanObject.getEntityBeanObject(templateEntityName).optString(field.getName());
                        content = InlineImageUtil.getInstance().convertTemplateToAllowedValuesUrl(content, reqPath);
                        entityBeanObject.getEntityBeanObject(templateEntityName).put(field.getName(), content);
                    }
                }
            }
        }
        // When the entity has media-referencing fields other than images, an image token bound to
        // the navigation parent (not to the user) is added so the client can load those images.
        if (hasImageTypeFieldInAllowedValue()) {
            EntityBeanObject entityBeanObject = ((EntityBeanObject) apiResult.er.getData());
            entityBeanObject.put("image_token", generateImageToken(navigationInfo.getParentEntity().getName(), navigationInfo.getParentId(), apiRequest, false));
        }
        return apiResult;
    }

    /**
     * For list-style allowed values, attaches an image token when any field named by
     * getFieldsForAllowedValues references media. For the allowed_values_for_fields operation the
     * token is bound to the request's own entity and id; for other operations it is bound to the
     * navigation parent.
     */
    public void appendAllowedValues(Entity referringEntity, Field referringField, AllowedValues allowedValuesList, ListInfo info) {
        if (hasImageTypeFieldInAllowedValues()) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            String imageToken;
            if (apiRequest.convenienceOperationName.equals("allowed_values_for_fields")) {
                imageToken = generateImageToken(apiRequest.entity.getName(), apiRequest.entityId, apiRequest, false);
            } else {
                imageToken = generateImageToken(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), apiRequest, false);
            }
            allowedValuesList.setImageToken(imageToken);
        }
    }

    /**
     * The user id is passed only when appendUserId is true; otherwise null is passed, so the token
     * is tied to the entity record alone. Every caller in this class passes false.
     */
    public String generateImageToken(String entityName, Long entityId, APIRequest apiRequest, boolean appendUserId) {
        return InlineImageUtil.getInstance().getImageToken(entityName, entityId, appendUserId ? apiRequest.userId : null);
    }

    /**
     * Checks only the fields listed by getFieldsForAllowedValues, stopping at the first one whose
     * referenced entity is media.
     */
    private boolean hasImageTypeFieldInAllowedValues() {
        boolean hasImageTypeField = false;
        String[] allowedValueFields = getFieldsForAllowedValues();
        for (String fieldName : allowedValueFields) {
            Field field = entity.getFieldByName(fieldName);
            if (field != null && field.getRefEntity() != null && field.getRefEntity().equals(Entity.getByName("media"))) {
                hasImageTypeField = true;
                break;
            }
        }
        return hasImageTypeField;
    }

    /**
     * Unlike the method above, checks every referenced-entity field of the entity, but ignores the
     * field named images.
     */
    private boolean hasImageTypeFieldInAllowedValue() {
        boolean hasImageTypeField = false;
        List<Field> allowedValueFields = EntityFields.getRefEntityFields(entity);
        for (Field field : allowedValueFields) {
            if (field != null && field.getRefEntity() != null && field.getRefEntity().equals(Entity.getByName("media")) && !field.getName().equals("images")) {
                hasImageTypeField = true;
                break;
            }
        }
        return hasImageTypeField;
    }

    /**
     * Results are cached under "<entity>_<holder>", for example "request_udf_fields" for a holder
     * named udf_fields on entity request, together with the list of tables they were built from.
     * There are three ways to build them: dynamic entities use their sub-module and its parents,
     * the new UDF flow uses the module detail and its parents, and the legacy flow reads a UDF
     * table's aliases.
     */
    public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
        Map<String, Field> fields = null;
        String cachekey = udfHolder.getEntity().getName() + "_" + udfHolder.getName();
        fields = (LinkedHashMap) CacheUtil.getFromCache(cachekey);
        if (fields == null) {
            List<String> tableList = new ArrayList<>(2);
            tableList.add("ColumnAliases");
            // For a dynamic entity without a sub-module id, moduleIds stays empty and the
            // EntityFieldMapping lookup is given an empty id list.
            if (entity.isDynamicEntity()) {
                Long subModuleId = ((DynamicEntity) entity).getSubModuleId();
                List<Long> moduleIds = new ArrayList<>();
                if (subModuleId != null) {
                    moduleIds.addAll(CustomModuleUtil.getParentModules(subModuleId));
                    moduleIds.add(subModuleId);
                }
                fields = getDynamicFields(udfHolder, moduleIds);
            } else {
                String udfModuleName = udfHolder.getUdfModuleName();
                SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(entity.getName());
                // The new flow needs both the hook and a module detail for the entity name; a
                // holder with its own UDF module name switches to that module's detail. The cache
                // tables then become all tables of the udf_field entity.
                if (isNewUDFFlow() && sdModuleDetail != null) {
                    if (udfModuleName != null) {
                        sdModuleDetail = CustomModuleUtil.getModuleDetails(udfModuleName);
                    }
                    tableList = Entity.getByName("udf_field").getAllTables();
                    List<Long> moduleIds = new ArrayList<>();
                    moduleIds.add(sdModuleDetail.getId());
                    List<Long> parentIds = CustomModuleUtil.getParentModules(sdModuleDetail.getId());
                    if (!parentIds.isEmpty()) {
                        moduleIds.addAll(parentIds);
                    }
                    fields = getDynamicFields(udfHolder, moduleIds);
                } else {
                    // Legacy flow: the holder's UDF module name is mapped to its dynamic table
                    // name and the fields are read from that table's UDF definition, with
                    // pick-list values added to the cache tables.
                    udfModuleName = MDHSettings.getInstance().getDynamicTableName(udfModuleName);
                    tableList.add("UDF_PickListValues");
                    fields = getDynamicFieldsForTable(udfHolder, udfModuleName);
                }
            }
            CacheUtil.addToCache(cachekey, fields, tableList);
        }
        return fields;
    }

    /**
     * Returns false by default, so getDynamicFields uses the legacy table lookup for non-dynamic
     * entities unless a subclass switches to the module-based flow.
     */
    protected boolean isNewUDFFlow() {
        return false;
    }

    /**
     * Selects the active UDF aliases of one category. The LinkedHashMap keeps database row order
     * and is keyed by field name, so a later row with the same name replaces an earlier one.
     */
    protected final Map<String, Field> getDynamicFields(Field udfHolder, Long categoryId) throws Exception {
        Map<String, Field> fields = new LinkedHashMap<>();
        Criteria cond = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0);
        cond = cond.and(new Criteria(Column.getColumn("ColumnAliases", "INACTIVE"), false, 0));
        cond = cond.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, 8));

        DataObject udfDob = DataAccessUtil.getInstance().get("ColumnAliases", cond);
        Iterator udfRows = udfDob.getRows("ColumnAliases");
        while (udfRows.hasNext()) {
            Row udfRow = (Row) udfRows.next();
            Field f = getDynamicField(udfHolder, udfRow);
            fields.put(f.getName(), f);
        }
        return fields;
    }

    /**
     * Same selection as the category overload, but restricted to aliases whose ids appear in
     * EntityFieldMapping for any of the given module ids; the sub-query is scoped with the
     * helpdesk criteria before it becomes a derived column.
     */
    private Map<String, Field> getDynamicFields(Field udfHolder, List<Long> moduleIds) throws Exception {
        Map<String, Field> fields = new LinkedHashMap<>();
        Criteria cond = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, 0);
        cond = cond.and(new Criteria(Column.getColumn("ColumnAliases", "INACTIVE"), false, 0));

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
        subQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
        Criteria crit = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleIds.toArray(), 8);
        subQuery.setCriteria(crit);
        MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
        DerivedColumn dc = new DerivedColumn("FIELD_ID", subQuery);

        cond = cond.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), dc, 8));
        DataObject udfDob = DataAccessUtil.getInstance().get("ColumnAliases", cond);
        Iterator udfRows = udfDob.getRows("ColumnAliases");
        while (udfRows.hasNext()) {
            Row udfRow = (Row) udfRows.next();
            Field f = getDynamicField(udfHolder, udfRow);
            fields.put(f.getName(), f);
        }
        return fields;
    }

    /**
     * Turns one ColumnAliases row into the JSON definition that DynamicField consumes. Rows
     * without a category get only type, display and mapping data; categorised rows also get
     * naming, reference, option, constraint and additional-attribute settings.
     */
    private Field getDynamicField(Field udfHolder, Row udfRow) throws Exception {
        JSONObject fieldJson = new JSONObject();
        JSONObject constraints = new JSONObject();

        Long id = udfRow.getLong("COLUMNALIASESID");
        String fieldType = udfRow.getString("FIELD_TYPE");
        Long categoryId = udfRow.getLong("CATEGORY_ID");
        Long refEntId = udfRow.getLong("REFERENCE_ENTITY_ID");

        CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
        String defaultValue = (String) udfRow.get("DEFAULT_VALUE");
        String tableName = udfRow.getString("TABLENAME");
        String columnName = udfRow.getString("COLUMNNAME");

        fieldJson.put("type", cusFieldType.getApiType());
        fieldJson.put("display_type", cusFieldType.getFieldName());
        fieldJson.put("display_name", udfRow.getString("ALIASNAME"));
        fieldJson.put("encrypted", udfRow.getBoolean("IS_ENCRYPTED"));
        fieldJson.put("default", defaultValue);
        if (cusFieldType.isSelectable()) {
            fieldJson.put("selectable", Boolean.TRUE);
        }

        // Rows without a category are named "<api name>_<row id>", for example an api name A and
        // id 42 give A_42, and map to their own table unless the holder redirects them to a
        // template table.
        if(categoryId == null) {
            fieldJson.put("name", cusFieldType.getApiName() + "_" + id);
            if(udfHolder.getUdfTemplateTableName() != null) {
                tableName = udfHolder.getUdfTemplateTableName();
            }
            fieldJson.put("relational_mapping", tableName + "." + columnName);
        } else {
            fieldJson.put("name", udfRow.get("API_NAME"));
            JSONObject additionalInfo = new JSONObject();
            JSONObject categoryObj = null;
            String category = null;
            // Failure to read the category record is logged and reported as 4004; a successful
            // read supplies the category name that drives the per-category configuration below.
            try {
                categoryObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), categoryId);
                additionalInfo.put("category", categoryObj);
            } catch(Exception exception) {
                LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
                throw new SDPAPIException(4004);
            }
            category = categoryObj.getString("name");

            // Template holders store values in a different table per category, so the column
            // mapping uses the category's UDF-to-template table map instead of the row's own
            // table.
            if(udfHolder.getUdfTemplateTableName() != null) {
                Map<String, String> udfTableVsTemplateTableMap = AdditionalFieldUtil.getUDFTableVsTemplateTableMap(category, entity.getName());
                fieldJson.put("relational_mapping", udfTableVsTemplateTableMap.get(tableName) + "." + columnName);
            } else {
                fieldJson.put("relational_mapping", tableName + "." + columnName);
            }
            if(udfRow.get("FIELD_GROUP") != null) {
                fieldJson.put("field_group", udfRow.get("FIELD_GROUP"));
            }

            // Attachment fields reference their entity, are not selectable, are added after the
            // referenced entity, support standalone CRUD and are cascade-deleted with their owner.
            if (cusFieldType == CustomModuleConstants.CustomFieldType.ATTACHMENT) {
                String refEntName = CustomModuleUtil.getEntityName(refEntId);
                fieldJson.put("entity", refEntName);
                fieldJson.put("selectable", false);
                fieldJson.put("add_reference_entity", "after");
                fieldJson.put("standalone_crud", true);
                fieldJson.put("delete", "cascade");
            } else if (cusFieldType.isSelectable() && refEntId != null) {
                // Selectable fields with a referenced entity become reference fields; any stored
                // criteria JSON is kept and later applied as a filter on their allowed values by
                // propagateAllowedValuesCriteria.
                String refEntName = CustomModuleUtil.getEntityName(refEntId);
                fieldJson.put("entity", refEntName);
                fieldJson.put("type", FieldType.REFERED_FIELD.name());
                if (udfRow.get("CRITERIA_JSON") != null) {
                    fieldJson.put("criteria", udfRow.getString("CRITERIA_JSON"));
                }
            } else if (cusFieldType.isSelectable()) {
                // Selectable fields without a referenced entity pick from option records; the
                // optional REFERENCE_COLUMN_ID is passed on as refer_field_id.
                if (udfRow.get("REFERENCE_COLUMN_ID") != null) {
                    fieldJson.put("refer_field_id", udfRow.getLong("REFERENCE_COLUMN_ID"));
                }
                Long defaultOption = null;
                // The default is read as an option id: "15" gives option 15, while "0" or a
                // non-numeric value such as "abc" removes the default altogether.
                if (!StringUtils.isEmpty(defaultValue)) {
                    try {
                        defaultOption = Long.parseLong(defaultValue);
                        if (defaultOption.longValue() == 0) {
                            defaultOption = null;
                            fieldJson.remove("default");
                        }
                    } catch (Exception exception) {
                        fieldJson.remove("default");
                    }
                }
                // When the category stores selected values as text, multi-select and checkbox
                // fields become MULTI_SELECT, and a single-select default is replaced by the
                // option's name; if that lookup fails the default is dropped.
                if (AdditionalFieldUtil.saveSelectableValueAsText(category)) {
                    if (cusFieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT || cusFieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX) {
                        fieldJson.put("type", FieldType.MULTI_SELECT.name());
                    } else {
                        if (defaultOption != null) {
                            try {
                                JSONObject jsonObject = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("option"), defaultOption);
                                fieldJson.put("default", jsonObject.getString("name"));
                            } catch (Exception exception) {
                                fieldJson.remove("default");
                            }
                        }
                    }
                } else {
                    // Otherwise the field stores option ids and references the category's
                    // configured option entity.
                    fieldJson.put("type", FieldType.REFERED_FIELD.name());
                    fieldJson.put("entity", (String) AdditionalFieldUtil.getConfig(category, "option_entity"));
                }
                if (udfRow.get("OPTIONS_ADDITIONAL_ATTRIBUTES") != null) {
                    fieldJson.put("options_additional_attribute_config", new JSONObject(udfRow.getString("OPTIONS_ADDITIONAL_ATTRIBUTES")));
                }
                fieldJson.put("options_has_image", udfRow.get("OPTIONS_HAS_IMAGE"));
            }

            // Any field that ended up with an entity is forced to REFERED_FIELD, overriding the
            // type set from the field type or set by the text-storage branch.
            if (fieldJson.has("entity")) {
                fieldJson.put("type", FieldType.REFERED_FIELD.name());
            }
            if (cusFieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT || cusFieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX) {
                fieldJson.put("collection", Boolean.TRUE);
            }
            // Each field type gets its own constraints. Percent allows an optional sign, up to 5
            // integer digits and up to 2 decimals, so "12.5" matches and "123456" does not.
            // Decimal allows up to 13 integer digits. Email is limited to 100 characters, phone to
            // 30 and URL to 500, while single- and multi-line limits come from the category
            // configuration.
            String regexPattern = null;
            if (cusFieldType == CustomModuleConstants.CustomFieldType.EMAIL) {
                regexPattern = "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$";
                constraints.put("max-len", "100");
            } else if (cusFieldType == CustomModuleConstants.CustomFieldType.PERCENT) {
                regexPattern = "^[-+]?[0-9]{0,5}(\\.[0-9]{1,2})?$";
            } else if (cusFieldType == CustomModuleConstants.CustomFieldType.DECIMAL) {
                regexPattern = "^[-+]?[0-9]{0,13}(\\.[0-9]+)?";
            } else if (cusFieldType == CustomModuleConstants.CustomFieldType.BOOLEAN) {
                regexPattern = "true|false";
            } else if (cusFieldType == CustomModuleConstants.CustomFieldType.PHONE) {
                regexPattern = "^([0-9A-Za-z\\-\\(\\)\\ \\+])+$";
                constraints.put("max-len", "30");
            } else if (cusFieldType == CustomModuleConstants.CustomFieldType.SINGLE_LINE) {
                constraints.put("max-len", AdditionalFieldUtil.getConfig(category, "sline_char_limit").toString());
            } else if (cusFieldType == CustomModuleConstants.CustomFieldType.MULTI_LINE) {
                constraints.put("max-len", AdditionalFieldUtil.getConfig(category, "mline_char_limit").toString());
            } else if (cusFieldType == CustomModuleConstants.CustomFieldType.URL) {
                constraints.put("max-len", "500");
            }
            // org.json drops a key when put is given null, so types without a pattern end up with
            // no regex key at all rather than a null one.
            constraints.put("regex", regexPattern);

            // CONFIG_JSON overrides the defaults above. precision, max-len and min-len are only
            // taken when positive, because optInt returns 0 for missing keys; for example
            // {"max-len": 50} replaces an email's 100. The partial_field, unique and nullable
            // flags are copied as booleans.
            String additionalAttributes = udfRow.getString("CONFIG_JSON");
            if (!StringUtils.isEmpty(additionalAttributes)) {
                fieldJson.put("additional_attributes", additionalAttributes);
                JSONObject additionalAttributesObj = new JSONObject(additionalAttributes);
                if (additionalAttributesObj.optInt("precision") > 0) { //No I18N
                    String precision = String.valueOf(additionalAttributesObj.get("precision")); //No I18N
                    constraints.put("decimal", precision); //No I18N
                }
                if (additionalAttributesObj.optInt("max-len") > 0) { //No I18N
                    constraints.put("max-len", String.valueOf(additionalAttributesObj.get("max-len"))); //No I18N
                }
                if (additionalAttributesObj.optInt("min-len") > 0) { //No I18N
                    constraints.put("min-len", String.valueOf(additionalAttributesObj.get("min-len"))); //No I18N
                }
                if (additionalAttributesObj.has("num_range")) { //No I18N
                    constraints.put("num_range", additionalAttributesObj.get("num_range")); //No I18N
                }
                if (additionalAttributesObj.has("partial_field")) { //No I18N
                    fieldJson.put("partial_field", additionalAttributesObj.getBoolean("partial_field")); //No I18N
                }
                if (additionalAttributesObj.has("unique")) { //No I18N
                    fieldJson.put("unique", additionalAttributesObj.getBoolean("unique")); //No I18N
                }
                if (additionalAttributesObj.has("nullable")) { //No I18N
                    fieldJson.put("nullable", additionalAttributesObj.getBoolean("nullable")); //No I18N
                }
            }
            fieldJson.put("additional_info", additionalInfo);
        }

        // The numeric-only flag is applied to both legacy and categorised rows, since it sits
        // outside the category branch.
        if (udfRow.getBoolean("ONLY_NUMERIC")) { //No I18N
            constraints.put("only-num", true);
        }
        fieldJson.put("constraints", constraints);

        return new DynamicField(udfHolder, fieldJson, id);
    }

    /**
     * Legacy lookup: reads the UDF definitions of one table. Map keys use API_NAME when present
     * and otherwise "<api name>_<id>", and a DataObject without ColumnAliases rows yields an empty
     * map.
     */
    protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName) throws Exception {
        LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap<>();
        DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
        if (dob.containsTable("ColumnAliases")) { //No I18N
            Iterator<Row> udfRows = dob.getRows("ColumnAliases"); //No I18N
            while (udfRows.hasNext()) {
                Row row = udfRows.next();
                Long id = (Long) row.get("COLUMNALIASESID"); //No I18N
                String fieldType = (String) row.get("FIELD_TYPE");
                CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
                String name = row.get("API_NAME") != null ? (String) row.get("API_NAME") : cusFieldType.getApiName() + "_" + id;
                dynamicFields.put(name, getDynamicField(udfHolder, row));
            }
        }
        return dynamicFields;
    }

    /**
     * For referenced entities other than user, technician and orguser, replaces the stored id with
     * the referenced record's name so history shows readable values; user-type ids stay as ids.
     * The value must be a Long.
     */
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        if (!"user".equals(field.getRefEntityName()) && !"technician".equals(field.getRefEntityName()) && !"orguser".equals(field.getRefEntityName())) {
            JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
            if (partialData != null && partialData.has("name")) {
                value = partialData.get("name");
            }
        }
        return value;
    }

    /**
     * Example: support_group offered as an allowed value for request skips the account filter, but
     * for change it does not; user and technician skip it for every referrer except the
     * user-for-asset case handled in getSearchCriteria.
     */
    private void populateEntityVsReferringEntityMap(){
        entityMap.put("user",null);
        entityMap.put("technician",null);
        entityMap.put("support_group", Arrays.asList( "request", "release", "request_task","problem_task","change_task","release_task"));
        entityMap.put("asset",Arrays.asList( "request", "request_maintenance"));
    }

    @Override
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
        Criteria ret = super.getSearchCriteria(input, sq);
        if (ServiceDeskUtil.isMSPLicense()) {
            ArrayList<Long> accountIds = new ArrayList<>();
            String entityName = entity.getName();
            if (input.getAllowedValuesInfo() != null && entityMap.containsKey(entityName)){
                String referringEntity = input.getAllowedValuesInfo().getReferringEntity().getName();
                // Skips the filter when the entity's map entry is null or lists the referrer,
                // except that user referred from asset is always filtered, because the first test
                // is false for that pair.
                if ((!entityName.equals("user") || !referringEntity.equals("asset")) && (entityMap.get(entityName) == null || entityMap.get(entityName).contains(referringEntity))){
                    return ret;
                }
            }
            // Example: entity category filters on associated_accounts and includes null, so with
            // current account 12 the criterion matches account ids 12 or null; cab adds the MSP
            // organisation only when the default CAB feature is enabled.
            String accountFieldName = accountFieldMap.getOrDefault(entityName, "account");
            if(EntityFields.getFieldMap(entity).containsKey(accountFieldName)) {
                Long accountID = AccountThreadLocal.getAccountId();
                // No current account, or account 0, leaves the criteria unchanged.
                if (accountID != null && !accountID.equals(0L)) {
                    accountIds.add(accountID);
                    getColumn(accountFieldName, sq);
                    if (includeNullMapping.containsKey(entityName)) {
                        accountIds.add(null);
                    }
                    if (checkForIncludeMSPAccountMapping(entityName)) {
                        Long msp = MSPFactory.getAccountUtil().getMSPOrganization();
                        accountIds.add(msp);
                    }
                    Field accountField = EntityFields.getFieldMap(entity).get(accountFieldName);
                    Criteria accountCri = getCriteriaForField(accountField, accountIds.toArray(), 8);
                    ret = APIFrameworkUtil.mergeCriteria(ret, accountCri);
                    List<String> requiredFields = input.getRequiredFields();
                    // The account column is added to the select list unless the caller already
                    // asked for that field.
                    if (requiredFields == null || !requiredFields.contains(accountFieldName)) {
                        addColumnInSelectQuery(sq, accountField);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * The cab entity is decided by the feature setting; every other entity by its presence in
     * includeMSPAccountMapping.
     */
    private boolean checkForIncludeMSPAccountMapping(String entityName){
        if ("cab".equals(entityName)) {
            return MSPFactory.getMSPDeskUtil().isDefaultCABFeatureEnabled();
        }
        return includeMSPAccountMapping.containsKey(entityName);
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        if (ServiceDeskUtil.isMSPLicense()) {
            try {
                APIRequest apiRequest = APIContext.getAPIRequest();
                if (apiRequest != null && apiRequest.getTransientValue("PROJECT_IMPORT_MSP") != null) {
                    Criteria origCri = query.getCriteria();
                    Criteria accountCri = getSearchCriteria(new ListInfo(), query);
                    query.setCriteria(APIFrameworkUtil.mergeCriteria(origCri, accountCri));
                }
            }catch(Exception ex){
                LOGGER.log(Level.INFO,"Exception in applyEntityScope, \n",ex);
            }
        }
    }

    public List<FieldDiff> getFieldDifference(DataObject olddo, DataObject newdo) throws Exception {
        return getDiff(olddo, newdo);
    }

    /**
     * Walks every field of the entity and collects the changes between the old and new DataObject,
     * returning an empty list when either is null. Media fields record only that they changed,
     * regular fields go through addDiffForField, and UDF holders expand into their dynamic fields.
     */
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        // These bookkeeping fields never produce history entries.
        List<String> excludeFieldList = Arrays.asList("internal_name", "last_updated_time", "last_updated_by");
        if (newdo != null && olddo != null) {
            List<Field> list = EntityFields.getFields(entity);
            for (Field field : list) {
                if (field.getRefEntity() != null && "media".equals(field.getRefEntity().getName())) {
                    if (!"images".equals(field.getName()) && !"videos".equals(field.getName())) {
                        boolean mediaFieldUpdated = false;
                        // Media collections are compared as ordered lists of non-null ids, so old
                        // [4, 5] against new [5, 4] counts as a change. Only the field name is
                        // recorded, with null old and new values.
                        if (field.isCollection()) {
                            ArrayList<Long> oldList = new ArrayList<>();
                            ArrayList<Long> newList = new ArrayList<>();
                            Iterator newDOIterator = newdo.getRows(field.getTableName());
                            while (newDOIterator.hasNext()) {
                                Row row = (Row) newDOIterator.next();
                                Long val = row.getLong(field.getColumnName());
                                if (val == null) {
                                    continue;
                                }
                                newList.add(val);
                            }
                            Iterator oldDOIterator = olddo.getRows(field.getTableName());
                            while (oldDOIterator.hasNext()) {
                                Row row = (Row) oldDOIterator.next();
                                Long val = row.getLong(field.getColumnName());
                                if (val == null) {
                                    continue;
                                }
                                oldList.add(val);
                            }
                            mediaFieldUpdated = !oldList.equals(newList);
                        } else {
                            Object oldValue = olddo.containsTable(field.getTableName()) ? olddo.getFirstValue(field.getTableName(), field.getColumnName()) : null;
                            Object newValue = newdo.containsTable(field.getTableName()) ? newdo.getFirstValue(field.getTableName(), field.getColumnName()) : null;
                            mediaFieldUpdated = APIFrameworkUtil.valueDiffers(oldValue, newValue, field);
                        }
                        if (mediaFieldUpdated) {
                            String fieldOrColName = getColumnNameForHistoryDiff(field);
                            historyDiffValues.add(new FieldDiff(fieldOrColName, null, null));
                        }
                    }
                } else if (!field.isDummyColumn() && !field.isHtml() && !field.isInternal() && !field.isStandaloneCRUD() && !excludeFieldList.contains(field.getName())) {
                    addDiffForField(olddo, newdo, field, null, historyDiffValues);
                } else {
                    // Fields skipped by the previous test only contribute when they are UDF
                    // holders; their dynamic fields, except HTML and standalone-CRUD ones, are
                    // diffed with the holder's name attached.
                    if (field.isUDFFieldHolder()) {
                        Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);
                        for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
                            if (!fieldEntry.getValue().isHtml() && !fieldEntry.getValue().isStandaloneCRUD()) {
                                addDiffForField(olddo, newdo, fieldEntry.getValue(), field, historyDiffValues);
                            }
                        }
                    }
                }
            }
        }
        return historyDiffValues;
    }

    /**
     * Single-valued fields compare the first value in each DataObject after decrypting encrypted
     * fields and putting doubles into display form. Referenced ids are turned into names only
     * after the comparison, so the comparison itself is done on ids.
     */
    protected final void addDiffForField(DataObject olddo, DataObject newdo, Field field, Field udfHolder, List<FieldDiff> historyDiffValues) throws Exception {
        String udfHolderName = udfHolder != null ? udfHolder.getName() : null;
        if (!field.isCollection()) {
            Object oldVal = null;
            if (olddo.containsTable(field.getTableName())) {
                oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());
                if (field.isEncrypted()) {
                    oldVal = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(String.valueOf(oldVal));
                }
            }
            Object newVal = null;
            if (newdo.containsTable(field.getTableName())) {
                newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
                if (field.isEncrypted()) {
                    newVal = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(String.valueOf(newVal));
                }
            }
            if (FieldType.DOUBLE.equals(field.getFieldType())) {
                if (oldVal instanceof Double) {
                    oldVal = SDPAPIUtil.getDisplayValue(field, oldVal);
                }
                if (newVal instanceof Double) {
                    newVal = SDPAPIUtil.getDisplayValue(field, newVal);
                }
            }
            // Only differing values are recorded, under a name chosen by
            // getColumnNameForHistoryDiff, with the holder name for UDF fields.
            if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {
                String fieldOrColName = getColumnNameForHistoryDiff(field);
                if (!JSONObject.NULL.equals(oldVal) && field.getRefEntityName() != null) {
                    oldVal = getNameForReferEntity(oldVal, field);
                }
                if (!JSONObject.NULL.equals(newVal) && field.getRefEntityName() != null) {
                    newVal = getNameForReferEntity(newVal, field);
                }
                historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, oldVal, newVal));
            }
        } else {
            // Collections compare names or values as sets, ignoring nulls: old [A, B] and new [B,
            // C] yield one entry with removed [A] and another with added [C].
            String tableName = field.getTableName();
            String columnName = field.getColumnName();
            ArrayList<Object> oldList = new ArrayList<>();
            ArrayList<Object> newList = new ArrayList<>();
            Iterator<Row> oldIter = olddo.getRows(tableName);
            while (oldIter.hasNext()) {
                Row row = oldIter.next();
                Object val = row.get(columnName);
                if (val == null) continue;
                if (field.getRefEntityName() != null) {
                    val = getNameForReferEntity(val, field);
                }
                oldList.add(val);
            }
            Iterator<Row> newIter = newdo.getRows(tableName);
            while (newIter.hasNext()) {
                Row row = newIter.next();
                Object val = row.get(columnName);
                if (val == null) continue;
                if (field.getRefEntityName() != null) {
                    val = getNameForReferEntity(val, field);
                }
                newList.add(val);
            }
            String fieldOrColName = getColumnNameForHistoryDiff(field);
            List<Object> deleteList = new ArrayList();
            List<Object> addedList = new ArrayList();
            for (Object temp : oldList) {
                if (newList.contains(temp)) continue;
                deleteList.add(temp);
            }
            for (Object temp : newList) {
                if (oldList.contains(temp)) continue;
                addedList.add(temp);
            }
            // When every value was removed, a single entry with null old and new values is
            // recorded instead of a removal list.
            if (oldList.size() > 0 && newList.size() == 0) {
                historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, null, null));
            } else {
                if (deleteList.size() > 0) {
                    historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, deleteList, null));
                }
                if (addedList.size() > 0) {
                    historyDiffValues.add(new FieldDiff(fieldOrColName, udfHolderName, null, addedList));
                }
            }
        }
    }

    /**
     * HTML fields are compared as strings taken from the old and new beans. Fields saved as
     * attachments, where either side has an attachment id, have their old and new contents written
     * to files and get marker entries; all other changed HTML fields get a plain diff entry.
     */
    protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject oldDo, EntityBeanObject newBean, DataObject newDo, List<FieldDiff> diffForHistory) throws Exception {
        if (oldBean != null && newBean != null) {
            if (!EntityFields.hasHtmlFields(entity)) {
                return;
            }
            List<Field> fields = EntityFields.getHtmlFields(entity);
            for (Field field : fields) {
                String oldVal = oldBean.optString(field);
                String newVal = newBean.optString(field);
                if (!oldVal.equals(newVal)) {
                    if (field.saveAsAttachment()) {
                        Long oldAttachId = null;
                        Long newAttachId = null;
                        Iterator tmpItr = oldDo.getRows(field.getTableName());
                        if (tmpItr.hasNext()) {
                            Row tmpRow = (Row) tmpItr.next();
                            oldAttachId = (Long) tmpRow.get(field.getAttachmetColumnName());
                        }

                        tmpItr = newDo.getRows(field.getTableName());
                        if (tmpItr.hasNext()) {
                            Row tmpRow = (Row) tmpItr.next();
                            newAttachId = (Long) tmpRow.get(field.getAttachmetColumnName());
                        }

                        // With no attachment on either side the content is short enough to sit in
                        // the row, so it is diffed inline like any other HTML field.
                        if (oldAttachId == null && newAttachId == null) {
                            diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
                            continue;
                        }

                        createHistoryDiffFiles(oldVal, newVal, APIContext.getAPIRequest().inputData.getCurrentEntityID(), field, diffForHistory);
                        continue;
                    }
                    diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
                }
            }
        }
    }

    /**
     * History entries use the field name when the entity is configured that way and the column
     * name otherwise; getJSONForDiffRow resolves fields with the same rule when reading them back.
     */
    protected String getColumnNameForHistoryDiff(Field field) {
        if (entity.isFieldNameInHistoryDiff()) {
            return field.getName();
        }
        return field.getColumnName();
    }

    /**
     * Builds history for one operation and appends its rows to newdo without saving them, so the
     * caller's later persist of newdo also stores the history. Returns the diff list, which is
     * null for deletes and when neither this entity nor the navigation parent needs history.
     */
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Long userId = APIContext.getLoggedInUserId();
        String historyTable = entity.getHistoryTable();
        String hisdiff = entity.getHistoryDiffTable();
        List<FieldDiff> historyDiffValues = null;
        // Diffs are computed when the parent needs history even if this entity does not, so the
        // caller can use them for the parent's history.
        if (!operation.equals("delete") && (entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()))) {
            historyDiffValues = getDiff(olddo, newdo);
            getDiffForHtmlField(oldBean, olddo, newBean, newdo, historyDiffValues);
        }
        if (entity.isHistoryNeeded() && newdo != null) {
            Row row = null;
            Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
            // An edit that changed nothing writes no history row; every other operation always
            // writes one.
            if (!operation.equals("edit") || !historyDiffValues.isEmpty()) {
                row = new Row(historyTable);
                fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), userId, desc, newdo, null, entityIDMap, null);
                row.set(entity.getHistoryFKCol(), id);
                newdo.addRow(row);
                if (hisdiff != null) {
                    fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
                }
            }
        }
        return historyDiffValues;
    }

    /**
     * Every key of the partial child bean becomes a diff entry with only a new value, and
     * referenced ids are turned into names. Each key must name a field of the child entity.
     */
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        List<FieldDiff> historyDiffValues = new ArrayList<>();
        Iterator<?> iterator = partialObj.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = partialObj.get(key);
            Field field = childEntity.getFieldByName(key);
            String fieldOrColName = getColumnNameForHistoryDiff(field);
            if (value != null && JSONObject.NULL != value && field.getRefEntityName() != null) {
                value = getNameForReferEntity(value, field);
            }
            historyDiffValues.add(new FieldDiff(fieldOrColName, null, value));
        }
        return historyDiffValues;
    }

    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        String childOprName = getOperationNameForHistory(childEntity, operation, entityIDMap);
        List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
        addHistoryForChildEntity(childEntity, childOprName, desc, differingValues, childDO, entityIDMap);
    }

    protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        String childOprName = getOperationNameForHistory(childEntity, operationName, entityIDMap);
        addHistoryForChildEntity(childEntity, childOprName, desc, differingValues, newdo, entityIDMap);
    }

    /**
     * Copies this entity's id from entityIDMap into its history foreign-key column; fillHistoryRow
     * writes every key of the returned object as a column. Example: FK column C with this entity
     * mapped to 42 gives C = 42.
     */
    protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName, Map<String, Long> entityIDMap) {
        JSONObject additionalInfo = new JSONObject();
        additionalInfo.put(entity.getHistoryFKCol(), entityIDMap.get(entity.getName()));
        return additionalInfo;
    }

    /**
     * Writes a child operation into this entity's history, but only when history and sub-entity
     * history are both enabled and a history table exists. Rows go into newdo, and newdo is saved
     * here only when there are differing values; otherwise the rows wait for the caller's save.
     */
    private void addHistoryForChildEntity(Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap) throws DataAccessException, Exception {
        if (entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {
            String historyTable = entity.getHistoryTable();
            String diffTable = entity.getHistoryDiffTable();
            if (historyTable == null) {
                return;
            }
            Row historyRow = new Row(historyTable);
            fillHistoryRow(historyRow, operationName, APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap, fillFKMappingsForChildHistory(operationName, childEntity.getName(), entityIDMap));
            newdo.addRow(historyRow);
            if (diffTable != null) {
                fillHistoryDiffRow(childEntity, differingValues, diffTable, newdo, null, historyRow);
            }
            if (!differingValues.isEmpty()) {
                DataAccessUtil.getInstance().update(newdo);
            }
        }
    }

    /**
     * Returns false by default, so fillHistoryDiffRow writes per-field rows for every operation
     * unless a subclass enables single summary rows for adds and deletes.
     */
    protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
        return false;
    }

    /**
     * Uses the entity's name field, or title when there is no name field, and reads it from the
     * first row of that field's table. Entities with neither field cannot use this method.
     */
    protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {
        Field field = EntityFields.getFieldByName(entityObj, "name");
        if (field == null) {
            field = EntityFields.getFieldByName(entityObj, "title");
        }
        Row newRow = dataObject.getRow(field.getTableName());
        return (String) newRow.get(field.getColumnName());
    }

    /**
     * For the handler's own entity, the diff row's field is the entity name; for a child, it is
     * the name of the navigation's referring field.
     */
    protected String getColNameValueForHisDiffAddDelOper(Entity entityObj) {
        if (entity.equals(entityObj)) {
            return entity.getName();
        }
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        return navigationInfo.getRefField().getName();
    }

    /**
     * Works in one of two modes. When the hook is on and the operation is not an edit, a single
     * summary row names the added or deleted record. Otherwise one diff row is written per
     * FieldDiff, with encrypted or SCHAR values going into the encrypted columns.
     */
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
        String operation = (String) historyRow.get(historyColumns.get("operation"));
        if (!operation.toLowerCase().contains("edit") && isHistoryDiffRowNeededForAddDeleteOper()) {
            Row historyDiffRow = new Row(hisDiff);
            historyDiffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
            // Operations whose name contains "add" store the record name as the new value; all
            // others are treated as deletes.
            if (operation.contains("add")) {
                historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
                historyDiffRow.set(historyDiffColumns.get("new_value"), getNameFieldValueForEntity(entityObj, newDO, historyDiffValues));
            } else {
                if (oldDO == null) {
                    historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
                    historyDiffRow.set(historyDiffColumns.get("old_value"), getNameFieldValueForEntity(entityObj, newDO, historyDiffValues));
                } else {
                    // With an old DataObject the delete is recorded as a change of the inactive
                    // field from its old value to the inactive value, and the history row's
                    // operation is rewritten to edit.
                    Field inactiveField = APIFrameworkUtil.getInactiveField(entityObj);
                    Row rowToBeDeleted = oldDO.getRow(inactiveField.getTableName());
                    historyDiffRow.set(historyDiffColumns.get("field"), inactiveField.getName());
                    historyDiffRow.set(historyDiffColumns.get("old_value"), rowToBeDeleted.get(inactiveField.getColumnName()));
                    historyDiffRow.set(historyDiffColumns.get("new_value"), APIFrameworkUtil.getInactiveValueForField(inactiveField.getName()));
                    historyRow.set(historyColumns.get("operation"), "edit");
                }
            }
            newDO.addRow(historyDiffRow);
        } else if (historyDiffValues != null) {
            for (FieldDiff fieldDiff : historyDiffValues) {
                Row diffRow = new Row(hisDiff);
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();
                boolean isSCHARField = false;
                Field field = EntityFields.getFieldByName(entityObj, fieldDiff.getFieldOrColName());
                if (field != null) {
                    // Password fields keep their diff row but lose both values, so only the fact
                    // of a change is stored.
                    if ("password".equals(field.getType())) {
                        oldVal = null;
                        newVal = null;
                    } else if (field.isEncrypted()) {
                        isSCHARField = true;
                    } else if (field.getColumnName() != null) {
                        Column column = Column.getColumn(field.getTableName(), field.getColumnName());
                        if ("SCHAR".equals(column.getDataType())) {
                            isSCHARField = true;
                        }
                    }
                }
                // Null sides are left unset rather than written as null, so an added value has no
                // old-value column set.
                if (oldVal != null) {
                    diffRow.set(isSCHARField ? historyDiffColumns.get("old_encrypted_value") : historyDiffColumns.get("old_value"), oldVal);
                }
                if (newVal != null) {
                    diffRow.set(isSCHARField ? historyDiffColumns.get("new_encrypted_value") : historyDiffColumns.get("new_value"), newVal);
                }
                diffRow.set(historyDiffColumns.get("field"), fieldDiff.getFieldOrColName());
                diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
                newDO.addRow(diffRow);
            }
        }
    }

    /**
     * Writes operation, user and time. IP address and user agent are written only when
     * historyColumns has the ip_address or user_agent key, though into fixed column names. Every
     * non-null key of additionalInfo is written as a column, and the description is written when
     * given.
     */
    protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        r.set(historyColumns.get("operation"), operation);
        r.set(historyColumns.get("by"), userId);
        r.set(historyColumns.get("time"), getOperTimeForHistory());
        if (historyColumns.containsKey("ip_address")) {
            r.set("IPADDRESS", APIContext.getClientIP());
        }
        if (historyColumns.containsKey("user_agent")) {
            r.set("USERAGENT", APIContext.getUserAgent());
        }
        if (additionalInfo != null) {
            Iterator<?> additionalValues = additionalInfo.keySet().iterator();
            while (additionalValues.hasNext()) {
                String key = (String) additionalValues.next();
                Object value = additionalInfo.opt(key);
                if (value == null) continue;
                r.set(key, value);
            }
        }
        if (desc != null) {
            r.set("DESCRIPTION", desc);
        }
    }

    /**
     * Returns the operation unchanged by default; subclasses may return a different operation name
     * for the history row.
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        return operation;
    }

    /**
     * Returns null by default, so handleHistoryGet reads the entity's own history and diff tables.
     */
    protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
        return null;
    }

    /**
     * Reads history in two steps: a distinct, ranged and sorted query picks one page of history
     * ids, and a second query loads full history and diff rows for just those ids. Any failure
     * yields an empty list that carries the error as a failure message instead of throwing.
     */
    protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
        EntityMessages messages = new EntityMessages();
        ListResponse response = null;
        try {
            // Dynamic entities can only list history for one record, so a list request without an
            // id is rejected.
            if (entity.isDynamicEntity() && entityId == null) {
                throw new SDPAPIException("sdp.api.errormessage.operation.notsupported", 4007);
            }
            String historyTable;
            String hisDiff;
            Map<String, String> historyTablesMap = getHistoryTables(navigationInfo);
            if (historyTablesMap != null) {
                historyTable = historyTablesMap.get("historyTable");
                hisDiff = historyTablesMap.get("historyDiffTable");
            } else {
                historyTable = entity.getHistoryTable();
                hisDiff = entity.getHistoryDiffTable();
            }
            List<String> tableList = new ArrayList<>();
            tableList.add(historyTable);
            if (hisDiff != null && !hisDiff.isEmpty()) {
                tableList.add(hisDiff);
            }
            SelectQuery histIdQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);
            // Selecting distinct ids keeps one entry per history record even though the join to
            // the diff table repeats it once per diff row.
            histIdQuery.addSelectColumn(Column.getColumn(historyTable, historyColumns.get("id")).distinct());
            Criteria criteria = null;
            if (entityId != null) {
                criteria = new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, 0);
            }
            Criteria historySearchCriteria = getHistoryFilterCriteria(input, entityId, navigationInfo);
            criteria = SDPAPIUtil.mergeCriteria(criteria, historySearchCriteria);
            Criteria scopeCriteria = getHistoryScopeCriteria(navigationInfo);
            criteria = SDPAPIUtil.mergeCriteria(criteria, scopeCriteria);
            if (criteria != null) {
                histIdQuery.setCriteria(criteria);
            }
            Range range = getRange(input, true);
            histIdQuery.setRange(range);
            List<SortColumn> sortColumns = getHistorySortColumn(input, histIdQuery);
            histIdQuery.addSortColumns(sortColumns);
            List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);
            Iterator<Object[]> idRows = resultObj.iterator();
            if (resultObj.size() == 0) {
                return new ListResponse("history", new JSONArray(), input, messages, 0, false);
            }
            Long[] histIds = new Long[resultObj.size()];
            int i = 0;
            while (idRows.hasNext()) {
                // Ids go through String.valueOf and Long.parseLong, so any numeric type returned
                // by the database becomes a Long.
                histIds[i++] = Long.parseLong(String.valueOf(idRows.next()[0]));
            }
            Criteria histIDSCriteria = new Criteria(Column.getColumn(historyTable, historyColumns.get("id")), histIds, 8);
            if (entity.getIdentifierField() != null) {
                Field field = EntityFields.getIdentifierField(entity);
                if (field.getTableName() != null) {
                    tableList.add(field.getTableName());
                }
            }
            SelectQuery histDiffQuery = buildHistorySelectQuery(tableList, navigationInfo);
            histDiffQuery.addSelectColumn(Column.getColumn(historyTable, "*"));
            if (!(hisDiff == null || "".equals(hisDiff))) {
                histDiffQuery.addSelectColumn(Column.getColumn(hisDiff, "*"));
            }
            modifyHistoryQuery(histDiffQuery);
            List<Field> partialFields = null;
            // Except for the admin entity, each partial field's table is joined through a suitable
            // foreign key when missing, with its first primary-key column selected, and the
            // field's column is added for getHistoryJSON.
            if (!entity.getName().equals("admin")) {
                partialFields = EntityFields.getPartialFields(entity);
                for (Field pField : partialFields) {
                    if (pField.getTableName() == null) continue;
                    if (!histDiffQuery.getTableList().contains(Table.getTable(pField.getTableName()))) {
                        List<Table> selectedTableList = histDiffQuery.getTableList();
                        List<String> selectQueryTableNames = new ArrayList<>(selectedTableList.size());
                        selectedTableList.forEach(table -> selectQueryTableNames.add(table.getTableName()));
                        ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(selectQueryTableNames, pField.getTableName());
                        QueryConstructor.addJoin(histDiffQuery, pField.getTableName(), foreignKeyDefinition, true);
                        TableDefinition partialFieldTableDefinition = MetaDataUtil.getTableDefinitionByName(pField.getTableName());
                        PrimaryKeyDefinition partialFieldTablePK = partialFieldTableDefinition.getPrimaryKey();
                        histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(), partialFieldTablePK.getColumnList().get(0)));
                    }
                    histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(), pField.getColumnName()));
                }
            }
            Criteria origCriteria = histDiffQuery.getCriteria();
            origCriteria = SDPAPIUtil.mergeCriteria(origCriteria, histIDSCriteria);
            if (origCriteria != null) {
                histDiffQuery.setCriteria(origCriteria);
            }
            // The diff-sort hook returns null by default, so the second query reuses the same sort
            // columns as the id query.
            List<SortColumn> diffSortColumns = getHistoryDiffSortColumn(input, histDiffQuery, sortColumns);
            if (diffSortColumns == null || diffSortColumns.isEmpty()) {
                histDiffQuery.addSortColumns(sortColumns);
            } else {
                histDiffQuery.addSortColumns(diffSortColumns);
            }
            DataObject dob = DataAccessUtil.getInstance().get(histDiffQuery);
            DataObject historyDiffDO = null;
            // When a diff table exists, the same DataObject serves as both the history and the
            // diff source.
            if (!(hisDiff == null || "".equals(hisDiff))) {
                historyDiffDO = dob;
            }
            JSONArray list = getHistoryJSON(dob, historyTable, hisDiff, historyDiffDO, entityId, partialFields);
            try {
                // When the built list reaches the range size, the last entry is dropped and more
                // rows are reported: with a range of 11 and 11 entries, 10 are returned with
                // has-more set.
                int limit = range.getNumberOfObjects();
                int historyRowCount = list.length();
                boolean hasMoreRows = false;
                if (historyRowCount == limit) {
                    hasMoreRows = true;
                    list.remove(historyRowCount - 1);
                    --historyRowCount;
                }
                response = new ListResponse("history", list, input, messages, historyRowCount, hasMoreRows);
                // The total count is taken from the id query, so it counts distinct history
                // records rather than diff rows.
                if (input.getTotalCount()) {
                    long total = this.getTotalCount(histIdQuery, Column.getColumn(historyTable, historyColumns.get("id")).distinct());
                    response.setTotalCount(total);
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        } catch (Exception ex) {
            response = new ListResponse("history", new JSONArray(), input, messages, 0, false);
            messages.addFailure(ex);
        }
        return response;
    }

    /**
     * Returns null by default; a subclass can restrict history listing further through this hook.
     */
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
        return null;
    }

    /**
     * Turns list_info.search_criteria, given as one object or an array, into criteria on the
     * history and diff tables. Entries are combined left to right with each entry's
     * logical_operator, starting from the first one. Example: "by" in [5, 6], then old_value
     * contains "x" with "and", gives by in (5, 6) AND (PREV_VALUE contains "x" OR
     * PREV_ENCRYPTED_VALUE contains "x").
     */
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        Criteria historySearchCriteria = null;
        if (input.getSearchRule() != null) {
            JSONArray searchCriteria = new JSONArray();
            Object search = input.getListInfo().get("search_criteria");
            if (search instanceof JSONArray) {
                searchCriteria = (JSONArray) search;
            } else {
                JSONObject jsonObject = (JSONObject) search;
                searchCriteria = new JSONArray();
                searchCriteria.put(jsonObject);
            }
            for (int index = 0; index < searchCriteria.length(); ++index) {
                JSONObject jsonObject = searchCriteria.getJSONObject(index);
                String fieldName = jsonObject.getString("field");
                Column column = null;
                String columnName;
                if (historyColumns.get(fieldName) != null) {
                    columnName = historyColumns.get(fieldName);
                    column = new Column(entity.getHistoryTable(), columnName);
                } else if (historyDiffColumns.get(fieldName) != null) {
                    columnName = historyDiffColumns.get(fieldName);
                    column = new Column(entity.getHistoryDiffTable(), columnName);
                } else if ("value".equals(fieldName)) {
                    // The value field is not a single column: it searches the previous and current
                    // value columns together, built below when no column was set.
                    columnName = "VALUE";
                } else {
                    throw new SDPAPIException(4001, "list_info.search_criteria");
                }
                if (columnName != null) {
                    Criteria criteria = null;
                    String condition = jsonObject.getString("condition");
                    Object value = null;
                    int queryConditionValue = 0;
                    switch (condition) {
                        case "is": {
                            queryConditionValue = 0;
                            break;
                        }
                        case "is not": {
                            queryConditionValue = 1;
                            break;
                        }
                        case "like": {
                            queryConditionValue = 2;
                            break;
                        }
                        case "contains": {
                            queryConditionValue = 12;
                            break;
                        }
                        case "in": {
                            queryConditionValue = 8;
                            value = convertJsonArrayToObjectArray(jsonObject.getJSONArray("values"));
                            break;
                        }
                        case "between": {
                            queryConditionValue = 14;
                            value = convertJsonArrayToObjectArray(jsonObject.getJSONArray("values"));
                            break;
                        }
                        default: {
                            throw new SDPAPIException(4001, "list_info.search_criteria.condition");
                        }
                    }
                    // The by field always reads a values array and is later matched with the in
                    // comparator whatever condition was given; other fields without an array read
                    // a single value string.
                    if (value == null) {
                        if ("by".equals(fieldName)) {
                            value = convertJsonArrayToObjectArray(jsonObject.getJSONArray("values"));
                        } else {
                            value = jsonObject.getString("value");
                            // "-1" for site_id means no site and matches null; this applies only
                            // when a subclass has added site_id to historyColumns.
                            if ("-1".equals(value) && historyColumns.get(fieldName) != null && fieldName.equals("site_id")) {
                                value = null;
                            }
                        }
                    }
                    if (column != null) {
                        if (fieldName.equals("by")) {
                            criteria = new Criteria(column, value, 8);
                        } else {
                            criteria = new Criteria(column, value, queryConditionValue);
                        }
                        // The Row is created only to find out which columns the diff table has;
                        // where an encrypted counterpart exists, it is ORed in so encrypted values
                        // are searched too.
                        Row historyDiffRow = new Row(entity.getHistoryDiffTable());
                        if (columnName.equals("PREV_VALUE") && historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE")) {
                            Criteria prevEncryptedValueCriteria = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "PREV_ENCRYPTED_VALUE"), value, queryConditionValue);
                            criteria = criteria.or(prevEncryptedValueCriteria);
                        } else if (columnName.equals("CURRENT_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE")) {
                            Criteria newEncryptedValueCriteria = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "CURRENT_ENCRYPTED_VALUE"), value, queryConditionValue);
                            criteria = criteria.or(newEncryptedValueCriteria);
                        }
                    } else {
                        // Value searches match any of the previous or current columns, including
                        // the encrypted ones when the table has both.
                        Criteria prevValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "PREV_VALUE"), value, queryConditionValue);
                        Criteria currValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "CURRENT_VALUE"), value, queryConditionValue);
                        Row historyDiffRow = new Row(entity.getHistoryDiffTable());
                        if (historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE")) {
                            Criteria prevEncryptValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "PREV_ENCRYPTED_VALUE"), value, queryConditionValue);
                            Criteria currEncryptValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "CURRENT_ENCRYPTED_VALUE"), value, queryConditionValue);
                            criteria = prevValCrit.or(currValCrit).or(prevEncryptValCrit).or(currEncryptValCrit);
                        } else {
                            criteria = prevValCrit.or(currValCrit);
                        }
                    }
                    if (historySearchCriteria == null) {
                        historySearchCriteria = criteria;
                        continue;
                    }
                    if (jsonObject.getString("logical_operator").equals("and")) {
                        historySearchCriteria = historySearchCriteria.and(criteria);
                        continue;
                    }
                    // Entries after the first whose operator is neither and nor or are silently
                    // ignored.
                    if (!jsonObject.getString("logical_operator").equals("or")) continue;
                    historySearchCriteria = historySearchCriteria.or(criteria);
                }
            }
        }
        return historySearchCriteria;
    }

    /**
     * Takes sort_fields, or the single sort_field with its direction, and accepts only keys of
     * historyColumns. Time is always included, added last and descending when not requested. Each
     * sort column is also selected. Example: sort_field by, descending, gives [by desc, time
     * desc].
     */
    protected List<SortColumn> getHistorySortColumn(ListInfo listInfo, SelectQuery selectQuery) throws Exception {
        List<SortColumn> sortColumns = new ArrayList<>();
        JSONArray sortFieldsArray = new JSONArray();
        boolean isSortByTimeAdded = false;
        if (listInfo.getSortFields() != null) {
            sortFieldsArray = listInfo.getSortFields();
        } else {
            if (listInfo.getSortField() != null) {
                JSONObject sortFieldObj = new JSONObject();
                sortFieldObj.put("field", listInfo.getSortField());
                sortFieldObj.put("order", listInfo.isAscending() ? "asc" : "desc");
                sortFieldsArray.put(sortFieldObj);
            }
        }
        for (int index = 0; index < sortFieldsArray.length(); ++index) {
            JSONObject sortFieldObj = sortFieldsArray.getJSONObject(index);
            String sortField = sortFieldObj.getString("field");
            if (sortField.equals("time")) {
                isSortByTimeAdded = true;
            } else if (historyColumns.get(sortField) == null) {
                throw new SDPAPIException(4001, "list_info.sort_field");
            }
            String sortOrder = sortFieldObj.optString("order");
            // A missing order counts as ascending.
            SortColumn sortColumn = new SortColumn(Column.getColumn(entity.getHistoryTable(), historyColumns.get(sortField)), sortOrder.equals("asc") || sortOrder.isEmpty());
            sortColumns.add(sortColumn);
            selectQuery.addSelectColumn(sortColumn.getColumn());
        }
        if (!isSortByTimeAdded) {
            SortColumn sortColumn = new SortColumn(Column.getColumn(entity.getHistoryTable(), historyColumns.get("time")), false);
            sortColumns.add(sortColumn);
            selectQuery.addSelectColumn(sortColumn.getColumn());
        }
        return sortColumns;
    }

    protected List<SortColumn> getHistoryDiffSortColumn(ListInfo listInfo, SelectQuery selectQuery, List<SortColumn> sortColumns) throws Exception {
        return null;
    }

    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);
    }

    /**
     * Both plain values null together with encrypted columns present means fillHistoryDiffRow
     * stored the values encrypted, so they are read from PREV_ENCRYPTED_VALUE and
     * CURRENT_ENCRYPTED_VALUE instead.
     */
    protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        if (previousValue == null && currentValue == null && historyDiffRowData.getColumns().containsAll(Arrays.asList("PREV_ENCRYPTED_VALUE", "CURRENT_ENCRYPTED_VALUE"))) {  //No I18N
            previousValue = historyDiffRowData.get("PREV_ENCRYPTED_VALUE"); //No I18N
            currentValue = historyDiffRowData.get("CURRENT_ENCRYPTED_VALUE"); //No I18N
        }
        return transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
    }

    /**
     * A collection value stored as JSON array text, such as "[12,15]", becomes a List of Longs
     * [12, 15] before the superclass builds the JSON; elements that are not numbers, such as
     * names, stay as they are.
     */
    @Override
    protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {
        // The stored name is resolved as a field name or a column name by the same flag
        // getColumnNameForHistoryDiff used when writing, with dynamic fields as the fallback.
        Field diffField = null;
        if (entity.isFieldNameInHistoryDiff()) {
            diffField = EntityFields.getFieldByName(entity, fieldOrColName);
        } else {
            diffField = EntityFields.getFieldByColumnName(entity, fieldOrColName);
        }
        if (diffField == null) {
            diffField = APIFrameworkUtil.getDynamicField(fieldOrColName, entity);
        }
        if (diffField != null && diffField.isCollection()) {
            if (prevVal != null && prevVal.toString().startsWith("[")) {
                List<Object> prevList = new ArrayList<>();
                new JSONArray(prevVal.toString()).forEach(obj -> prevList.add(obj instanceof Number ? Long.parseLong(obj.toString()) : obj));
                prevVal = prevList;
            }
            if (curVal != null && curVal.toString().startsWith("[")) {
                List<Object> curList = new ArrayList<>();
                new JSONArray(curVal.toString()).forEach(obj -> curList.add(obj instanceof Number ? Long.parseLong(obj.toString()) : obj));
                curVal = curList;
            }
        }
        return transformHistoryDiffJson(super.getJSONForDiffRow(fieldOrColName, curVal, prevVal));
    }

    /**
     * Replaces the plain field name with an object holding name and, when known, display_name.
     * Boolean values of dynamic fields are shown as the localized yes and no strings, and nulls
     * stay null.
     */
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        JSONObject fieldObject = new JSONObject();
        String fieldName = histDiff.getString("field");
        Field field = EntityFields.getFieldByName(entity, fieldName);
        if (field != null) {
            if (field.getDisplayValue() != null) {
                fieldObject.put("display_name", field.getDisplayValue());
            }
            if (field.isDynamicField() && field.getFieldType().equals(FieldType.BOOLEAN)) {
                histDiff.put("previous_value", histDiff.isNull("previous_value") ? null : (histDiff.getBoolean("previous_value") ? SDPAPIUtil.getI18NString("common.yes") : SDPAPIUtil.getI18NString("common.no")));
                histDiff.put("current_value", histDiff.isNull("current_value") ? null : (histDiff.getBoolean("current_value") ? SDPAPIUtil.getI18NString("common.yes") : SDPAPIUtil.getI18NString("common.no")));
            }
        }
        fieldObject.put("name", fieldName);
        histDiff.put("field", fieldObject);
        return histDiff;
    }

    /**
     * Each element is normalised through BaseType, and JSON objects contribute their id string, so
     * a value given as an object with an id is searched by that id.
     */
    private Object[] convertJsonArrayToObjectArray(JSONArray jsonArray) {
        Object[] objArray = new Object[jsonArray.length()];
        for (int index = 0; index < jsonArray.length(); ++index) {
            Object value = BaseType.getBaseType(jsonArray.get(index)).getValue();
            if (value instanceof JSONObject) {
                objArray[index] = ((JSONObject) value).getString("id");
                continue;
            }
            objArray[index] = value;
        }
        return objArray;
    }

    /**
     * Builds a criterion for one field in four ways. A Criteria on a non-collection field becomes
     * a sub-select of referenced ids. A dynamic collection becomes owner ids taken from the field
     * table. A referenced collection goes through its relationship table. Any other field gets a
     * direct comparison, passed through getAddtionalCriteria.
     */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        Column criCol;
        // Inside an API request the field's own table and column are used; outside one, the
        // getCriteriaColumnForField hook picks the column, which by default is the same.
        if (APIContext.getAPIRequest() != null) {
            criCol = Column.getColumn(field.getTableName(), field.getColumnName());
        } else {
            criCol = getCriteriaColumnForField(field);
        }
        Entity refEntity = field.getRefEntity();
        if ((val instanceof Criteria) && (refEntity == null || !field.isCollection())) {
            Field idField = EntityFields.getIdentifierField(refEntity);
            SelectQuery sq = getSubQueryForRefEntity(refEntity);
            sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
            sq.setCriteria((Criteria) val);
            MDHSettings.getInstance().updateHelpdeskCriteria(sq);
            DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), sq);
            return new Criteria(criCol, derivedCol, comparator);
        }
        if (field.isDynamicField() && field.isCollection()) {
            int mainQueryComparator = 8;
            Field udfHolder = ((DynamicField) field).getUdfHolder();
            Field idField = EntityFields.getIdentifierField(entity);
            String fieldTable = field.getTableName();
            String fieldColumn = field.getColumnName();
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable(fieldTable));
            subQuery.addSelectColumn(Column.getColumn(fieldTable, udfHolder.getUdfTemplateTablePK() != null ? udfHolder.getUdfTemplateTablePK() : idField.getColumnName()));
            if (val instanceof Criteria && refEntity != null) {
                Field refEntityIdentifierField = refEntity.getIdentifierField();
                SelectQuery refEntitySubQuery = new SelectQueryImpl(Table.getTable(refEntityIdentifierField.getTableName()));
                refEntitySubQuery.addSelectColumn(Column.getColumn(refEntityIdentifierField.getTableName(), refEntityIdentifierField.getColumnName()));
                refEntitySubQuery.setCriteria((Criteria) val);
                MDHSettings.getInstance().updateHelpdeskCriteria(refEntitySubQuery);

                DerivedColumn derivedColumn = new DerivedColumn(refEntityIdentifierField.getColumnName(), refEntitySubQuery);
                subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), derivedColumn, comparator));
            } else if (val == null) {
                // A null value inverts the test: the sub-query selects owners that have a value,
                // and comparators 0 or 8 turn the main comparator into 9, any other into 8.
                mainQueryComparator = (comparator == 0 || comparator == 8) ? 9 : 8;
                subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), null, 1));
            } else {
                // A scalar is wrapped into an array. Comparator 0 maps to 8 and 1 maps to 9 on the
                // main query. Example: value 5 with comparator 0 selects the owners whose field
                // rows hold 5, then matches ids in that set.
                subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), val.getClass().isArray() ? val : new Object[]{val}, 8));
                if (comparator == 0) {
                    mainQueryComparator = 8;
                } else if (comparator == 1) {
                    mainQueryComparator = 9;
                }
            }
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, mainQueryComparator);
        }
        if (refEntity != null && field.isCollection()) {
            Field idField = EntityFields.getIdentifierField(entity);
            Field refEntityIDField = EntityFields.getIdentifierField(refEntity);
            String refEntityTable = refEntityIDField.getTableName();
            String refColumn = getReferringColumnName(field);
            String fieldTable = field.getTableName();
            int mainQueryComparator = 8;
            SelectQuery subQuery = null;
            // When the relationship table differs from the referenced entity's table, owners are
            // found through the relationship table's referring column.
            if (!fieldTable.equals(refEntityTable)) {
                String relationshipTable = field.getTableName();
                subQuery = new SelectQueryImpl(Table.getTable(relationshipTable));
                subQuery.addSelectColumn(Column.getColumn(relationshipTable, refColumn));
                if (val instanceof Criteria) {
                    Criteria origCrit = (Criteria) val;
                    // The criterion's column, or its right-hand sub-criterion's column, decides
                    // the path. A filter on anything other than the referenced id goes through a
                    // sub-query on the referenced entity first.
                    String colName = origCrit.getColumn() == null ? origCrit.getRightCriteria().getColumn().getColumnName() : origCrit.getColumn().getColumnName();
                    Field criteriaField = EntityFields.getFieldByColumnName(refEntity, colName);
                    if (criteriaField == null || !criteriaField.getName().equals(refEntityIDField.getName())) {
                        subQuery = getSubQueryForRefEntity(refEntity);
                        subQuery.setRange(null);
                        subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()));
                        if (val instanceof Criteria) {
                            subQuery.setCriteria((Criteria) val);
                        } else {
                            subQuery.setCriteria(new Criteria(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val, comparator));
                        }
                        MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
                        DerivedColumn derivedCol = new DerivedColumn(field.getColumnName(), subQuery);
                        Criteria crit = new Criteria(criCol, derivedCol, 8);

                        SelectQuery sq = new SelectQueryImpl(Table.getTable(field.getTableName()));
                        sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
                        sq.setRange(null);
                        // For a null value, rows whose referring column is null are ORed in, so
                        // records with no related rows also match.
                        if (val == null) {
                            Criteria crit2 = new Criteria(criCol, null, 0);
                            sq.setCriteria(crit.or(crit2));
                        } else {
                            sq.setCriteria(crit);
                        }
                        MDHSettings.getInstance().updateHelpdeskCriteria(sq);
                        DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);
                        return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, 8);
                    } else {
                        subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), origCrit.getValue(), origCrit.getComparator()));
                    }
                } else if (val == null) {
                    // A null value only flips the main comparator (0 or 8 become 9, others 8),
                    // leaving the relationship sub-query without criteria.
                    mainQueryComparator = (comparator == 0 || comparator == 8) ? 9 : 8;
                } else {
                    // Relationship rows whose value column holds any of the values are found
                    // first; comparator 0 becomes 8 and 1 becomes 9 when matching the referring
                    // column against them.
                    SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable(relationshipTable));
                    subQuery2.addSelectColumn(Column.getColumn(relationshipTable, refColumn));
                    subQuery2.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), val.getClass().isArray() ? val : new Object[]{val}, 8));
                    MDHSettings.getInstance().updateHelpdeskCriteria(subQuery2);
                    DerivedColumn derivedColumn = new DerivedColumn(refColumn, subQuery2);
                    if (comparator == 0) {
                        comparator = 8;
                    } else if (comparator == 1) {
                        comparator = 9;
                    }
                    subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, refColumn), derivedColumn, comparator));
                }
            } else {
                // When the collection is stored in the referenced table itself, that table is
                // filtered directly and its referring column gives the owner ids.
                subQuery = getSubQueryForRefEntity(refEntity);
                subQuery.setRange(null);
                if (val instanceof Criteria) {
                    subQuery.setCriteria((Criteria) val);
                } else {
                    subQuery.setCriteria(new Criteria(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val, comparator));
                }
                subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refColumn));
            }
            MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
            DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
            return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, mainQueryComparator);
        }
        Criteria crit = new Criteria(criCol, val, comparator, false);
        // For nullable fields, comparators 1 and 9 also match rows with no value. Example: value 5
        // with comparator 1 also returns rows where the column is null. This is skipped when the
        // value array already contains a null.
        if (!this.checkForNullValue(val) && val != null && field.isNullable() && (comparator == 1 || comparator == 9)) {
            crit = crit.or(new Criteria(criCol, null, 0));
        }
        return this.getAddtionalCriteria(crit, field);
    }

    /**
     * True only for an Object[] holding at least one null element; scalars and other types give
     * false.
     */
    private boolean checkForNullValue(Object obj) {
        if (obj instanceof Object[]) {
            for (Object arr : (Object[]) obj) {
                if (arr != null) continue;
                return true;
            }
        }
        return false;
    }

    protected Column getCriteriaColumnForField(Field field) {
        return Column.getColumn(field.getTableName(), field.getColumnName());
    }

    /**
     * For modules in CUSTOMFILTERMODULES, resolves filter_by by id or by name against the module's
     * filters. The trash filter name and filter id 0 give null criteria. Otherwise a saved
     * criteria array is returned when non-empty, else the dynamic filter criteria. Every
     * exception, including the invalid-filter error raised inside, is reported as 4001 for
     * list_info.filter_by.
     */
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        Object criteriaObj = null;
        if (CUSTOMFILTERMODULES.contains(module)) {
            try {
                LinkedHashMap<String, String> filtersMap = (LinkedHashMap<String, String>) CustomFilterUtil.getInstance().getFilterAsMap(module);
                if (filterBy != null) {
                    Long filterId = null;
                    if (filterBy.has("id")) {
                        filterId = filterBy.getLong("id");
                    } else if (filterBy.has("name")) {
                        if (this.isTrashable() && filterBy.optString("name").equals(this.getTrashFilterName())) {
                            return criteriaObj;
                        }
                        filterId = Long.parseLong(CustomFilterUtil.getInstance().getFilterIDFromName(module, filterBy.getString("name")));
                    }
                    // Filter map keys are strings, so the id is compared through toString; an
                    // unknown id or a filter_by with neither id nor name is rejected.
                    if (filterId == null || !filtersMap.containsKey(filterId.toString())) throw new SDPAPIException(4001, "list_info.filter_by");
                    if (filterId.longValue() == 0) return criteriaObj;
                    JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("list_view_filter"), filterId);
                    if (partialData != null) {
                        JSONArray tempCri = partialData.optJSONArray("criteria");
                        if (tempCri != null && tempCri.length() > 0) {
                            criteriaObj = tempCri;
                            return criteriaObj;
                        }
                        criteriaObj = CustomFilterUtil.getInstance().getDynamicFilterCriteria(partialData, module);
                        return criteriaObj;
                    }
                    return criteriaObj;
                }
            } catch (Exception e) {
                throw new SDPAPIException(4001, "list_info.filter_by");
            }
        }
        return criteriaObj;
    }

    /**
     * By default the metainfo cache is built from all tables of the udf_field entity.
     */
    protected List<String> getTableListForMetaInfoCache(String module) {
        return Entity.getByName("udf_field").getAllTables();
    }

    /**
     * Builds the allowed-values query and then replaces its criteria with the result of
     * propagateAllowedValuesCriteria, which also adds any joins the hooks introduced.
     */
    public final SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest) throws Exception {
        SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null, apiRequest);
        Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest, query);
        query.setCriteria(criteria);
        return query;
    }

    /**
     * Builds allowed-value criteria in order: the superclass's base criteria, the stored criteria
     * of a dynamic field, this handler's getBaseCriteriaForAllowedValues hook, then the referring
     * entity handler's modify hook. Joins that the hooks append to the shared list are then added
     * to the query.
     */
    protected final Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest, SelectQuery query) throws Exception {
        ArrayList<Join> joins = null;
        ArrayList<Join> joinsInQuery = null;
        if (query != null) {
            // The joins present before the hooks run are remembered, so that afterwards only the
            // newly appended joins are added to the query.
            joins = (ArrayList<Join>) query.getJoins();
            joinsInQuery = new ArrayList<>(joins);
        }

        Criteria allowedValuesCriteria = null;
        if (referringField.isCollection()) {
            allowedValuesCriteria = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray) thisEntityData, (ArrayList) currentValueInDB, apiRequest);
        } else {
            allowedValuesCriteria = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject) thisEntityData, (Long) currentValueInDB, apiRequest);
        }

        // Dynamic reference fields with stored criteria parse them into a rule against the
        // referenced entity and convert it either against the query or, without a query, through a
        // standalone criteria convertor.
        if (referringField != null && referringField.isDynamicField() && ((DynamicField) referringField).getCriteria() != null) {
            DynamicField dynamicField = (DynamicField) referringField;
            Object criteria = dynamicField.getCriteria();
            Rule rule;
            if (criteria instanceof JSONObject) {
                rule = RuleParser.getRule((JSONObject) criteria, new EntityRuleValidator(dynamicField.getRefEntity(), null));
            } else {
                rule = RuleParser.getRule((JSONArray) criteria, new EntityRuleValidator(dynamicField.getRefEntity(), null));
            }
            Criteria referEntityAdditionalFieldCriteria = null;
            if (query != null) {
                referEntityAdditionalFieldCriteria = getCriteria(rule, query);
            } else {
                referEntityAdditionalFieldCriteria = rule.getAsCriteria(new AbstractEntityHandler.EntityCriteriaRuleConvertor(this, dynamicField.getRefEntity(), null,
                        new EntityDOHolder(dynamicField.getRefEntity(), null, null)));
            }

            // The rule's criterion is merged with one matching the value currently stored, a
            // single id or a non-empty id list, before being joined to the base criteria.
            if (referEntityAdditionalFieldCriteria != null && currentValueInDB != null) {
                Field identifierField = EntityFields.getIdentifierField(entity);
                Criteria currentValueCriteria = null;
                if (!referringField.isCollection()) {
                    currentValueCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), currentValueInDB, 0);
                } else if (referringField.isCollection() && !((ArrayList) currentValueInDB).isEmpty()) {
                    currentValueCriteria = new Criteria(Column.getColumn(identifierField.getTableName(), identifierField.getColumnName()), ((ArrayList) currentValueInDB).toArray(), 8);
                }
                referEntityAdditionalFieldCriteria = SDPAPIUtil.mergeCriteria(referEntityAdditionalFieldCriteria, currentValueCriteria, false);
            }
            allowedValuesCriteria = SDPAPIUtil.mergeCriteria(allowedValuesCriteria, referEntityAdditionalFieldCriteria);
        }

        Criteria criteria = getBaseCriteriaForAllowedValues(allowedValuesCriteria, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        APIHandler handler = referringEntity.getHandlerInstance();
        if (handler instanceof DefaultEntityHandler) {
            criteria = ((DefaultEntityHandler) handler).modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringEntityId, referringField, thisEntityData, currentValueInDB, joins, apiRequest);
        } else if (handler instanceof MtoNRelationshipHandlerImpl) {
            criteria = ((MtoNRelationshipHandlerImpl) handler).modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringField, thisEntityData, joins, apiRequest);
        }

        if (query != null) {
            joins.removeAll(joinsInQuery);
            for (Join join : joins) {
                query.addJoin(join);
            }
        }
        return criteria;
    }

    @Override
    public final Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
        return super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
    }

    /**
     * Adapter to the deprecated overload: a single id becomes a one-element list, for example 9
     * becomes [9], and a JSONArray of entity data is reduced to its first object.
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        ArrayList<Long> currentValue = currentValueInDB != null ? currentValueInDB instanceof ArrayList ? (ArrayList) currentValueInDB : new ArrayList<>(Arrays.asList((Long) currentValueInDB)) : null;
        JSONObject thisEntityJSON = thisEntityData != null ? thisEntityData instanceof JSONArray ? ((JSONArray) thisEntityData).getJSONObject(0) : (JSONObject) thisEntityData : null;
        return getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValue, apiRequest);
    }

    @Deprecated
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return crit;
    }

    /**
     * Same normalisation as getBaseCriteriaForAllowedValues, applied on the referring handler's
     * side before calling its deprecated overload.
     */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        ArrayList<Long> currentValue = currentValueInDB != null ? currentValueInDB instanceof ArrayList ? (ArrayList) currentValueInDB : new ArrayList<>(Arrays.asList((Long) currentValueInDB)) : null;
        JSONObject referEntJSON = referEntData != null ? referEntData instanceof JSONArray ? ((JSONArray) referEntData).getJSONObject(0) : (JSONObject) referEntData : null;
        return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValue, apiRequest);
    }

    @Deprecated
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    /**
     * For long, int and sequence-number fields, rejects values that are not numeric or are longer
     * than 19 characters; "12a" raises 4001 with the field name. All other values are returned
     * unchanged.
     */
    protected String validateAndTransformSearchString(String value, Field field) throws SDPAPIException {
        boolean isNumeric = NumberUtils.isNumber(value);
        if (field.getType() != null && (field.getType().equals("long") || field.getType().equals("sequence_number") || field.getType().equals("int")) && (value.length() > 19 || !isNumeric)) {//Restricting the length as 19 in order to avoid number format exception as it can reside the allowed limit
            throw new SDPAPIException(4001, field.getName());
        }
        return value;
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        if (apiRequest.convenienceOperationName.equals("export")) {
            // Export is allowed only when the entity has a get_list operation; it is authorised as
            // a list GET with that operation's roles, builds the same list query a list call
            // would, and passes it with the optional export settings from the input to the export
            // utility.
            Operation oper = SDPAPIUtil.getEntityOperation(entity, "get_list");
            if (oper != null) {
                NavigationInfo navInfo = apiRequest.navigationInfo;
                navInfo = modifyNavigationInfo(null, navInfo);
                AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, navInfo, apiRequest.convenienceOperationName, true);
                apiRequest.authInfo = info;
                apiRequest.requestPolicy.fromClient = true;
                JSONArray roles = null;
                if (oper.getRoles() != null && !oper.getRoles().isEmpty()) {
                    roles = new JSONArray(oper.getRoles());
                }
                if (!isAuthorized(info, roles, null, apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                ListInfo input = getListInfo(apiRequest);
                SelectQuery query = getSelectQueryForList(input, apiRequest, navInfo);
                JSONObject exportJson = apiRequest.inputData.getInputJSON() != null
                        ? apiRequest.inputData.getInputJSON().optJSONObject("export") : null;
                FileResponse fr = ExportUtil.export(entity, query, apiRequest.userId, exportJson);
                return new APIResult(fr);
            } else {
                throw new SDPAPIException(4007);
            }

        } else if ("upload".equals(apiRequest.convenienceOperationName)) {
            // Upload limits attachment counts when the entity has an attachments field and the
            // request has no for parameter.
            InputData inputdata = apiRequest.inputData;
            AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);


            Field attachmentField = entity.getFieldByName("attachments");

            if (attachmentField != null && !apiRequest.inputData.getParams().containsKey("for")) {
                // The condition holds when an entity id is present and the operation is not an
                // add. For fields without tuple properties, existing attachments are counted with
                // a _total_count call, and 50 or more raises 4018.
                if (inputdata.getEntityId() != null && (inputdata.getEntityId() == null || !apiRequest.operation.equals(EntityOperation.ADD))) {
                    if (attachmentField.getTuplePropertyList() == null) {
                        Entity attachmentEntity = Entity.getByName("attachment");
                        NavigationInfo navInfo = new NavigationInfo(entity, apiRequest.entityId, attachmentField, apiRequest.navigationInfo);
                        APIRequest totalCountRequest = APIRequest.getInstance(new InputData(attachmentEntity, new ListInfo()), navInfo, true, EntityOperation.GET);
                        totalCountRequest.convenienceOperationName = "_total_count"; //No I18N
                        attachmentEntity.getHandlerInstance().handleAPICall(totalCountRequest);
                        APIResult result = totalCountRequest.result;
                        long count = ((JSONObject) result.er.getData()).getLong("attachments");
                        if (50L <= count) {
                            throw new SDPAPIException(4018);
                        }
                    }
                } else {
                    // For new records the limit is the first tuple property's maximum, else 50,
                    // compared with the user's unassociated uploads: a limit of 10 with 10
                    // unassociated raises 4018.
                    List<TupleProperty> tuplePropertiesList = attachmentField.getTuplePropertyList()!=null ? attachmentField.getTuplePropertyList() : null;
                    long tupleLimit;
                    if (tuplePropertiesList != null && !tuplePropertiesList.isEmpty()) {
                        tupleLimit = tuplePropertiesList.get(0).getMaximumLimit();
                    } else {
                        tupleLimit=50;
                    }
                    long unassociatedAttachments = AttachmentUtil.getInstance().countUnassociatedAttachments(apiRequest.userId, apiRequest.entity, apiRequest.navigationInfo);
                    if (tupleLimit <= unassociatedAttachments) {
                        throw new SDPAPIException(4018);
                    }
                }
            }

            EntityBeanObject entityJSON = null;
            // For an existing record the current bean is loaded and authorisation is treated as an
            // update of it.
            if (apiRequest.entityId != null) {
                entityJSON = get(apiRequest.entityId);
                authInfo.oldBean = entityJSON;
                authInfo.originalEntityOperation = EntityOperation.UPDATE;
            }
            if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            // An add never carries an entity id into attachment handling, even if one was
            // supplied.
            if (inputdata.getEntityId() != null && apiRequest.operation.equals(EntityOperation.ADD)) {
                inputdata.setEntityId(null);
            }
            return AttachmentUtil.getInstance().handleAttachments(apiRequest, entity);
        } else if ("get_history_attachments".equals(apiRequest.convenienceOperationName)) {
            // Authorises against a temporary bean of the record, then reads the stored before and
            // after contents for the history id given in the input.
            AuthInfo authInfo = APIFrameworkUtil.getAuthInfoForCustomOperation(apiRequest.entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
            EntityBeanObject bean = null;
            if (apiRequest.entityId != null) {
                bean = EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId);
            }
            if (!isAuthorized(authInfo, null, bean, apiRequest)) {
                throw new SDPAPIException(4002);
            }
            return getHistoryAttachments(apiRequest.inputData.getEntityId());
        } else if (apiRequest.convenienceOperationName.equals("import")) {
            // Import runs only for callers isAuthorizedForImport accepts, and its result becomes
            // the response data.
            if (!isAuthorizedForImport(apiRequest)) {
                throw new SDPAPIException(4002);
            }
            JSONObject importResult = ImportUtil.getInstance().handleImport(apiRequest);
            apiRequest.er.setData(importResult);
            return new APIResult(apiRequest.er);
        } else {
            return super.handleOperation(apiRequest);
        }
    }

    /**
     * Licence check by entity name alone.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest){
        return SDPAPIUtil.validateLicenseForEntity(entity.getName());
    }

    /**
     * The time object's value is replaced by the client-formatted date-time object. The JSON must
     * contain a time object, since getJSONObject throws otherwise.
     */
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        if (historyJson != null && historyJson.getJSONObject("time") != null && historyJson.getJSONObject("time").get("value") != null) {
            historyJson.put("time", SDPAPIUtil.getClientDateTimeObj(historyJson.getJSONObject("time").get("value")));
        }
        return historyJson;
    }

    @Override
    public void addMappingRowsForSubEntity(NavigationInfo navigationInfo,Entity childEntity,DataObject entityDO,Object idValue,EntityOperation ep) throws Exception{
        if(!"media".equals(childEntity.getName())) {
            super.addMappingRowsForSubEntity(navigationInfo,childEntity,entityDO,idValue,ep);
        }
    }

    /**
     * Runs in order: inline media in HTML fields, then image-type fields, then moving oversized
     * save-as-attachment HTML into files. The DataObject must hold the entity's identifier row,
     * because the id is read from it first.
     */
    protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
        Field identifierField = EntityFields.getIdentifierField(entity);
        Long entityId = (Long) dobj.getFirstValue(identifierField.getTableName(), identifierField.getColumnName());
        processInlineMediaFiles(entityJSON, entityId, dobj, apiRequest, fieldDiff);
        processImageFields(entityJSON, entityId, apiRequest, fieldDiff);
        List<Field> fields = EntityFields.getHtmlFields(entity);
        for (Field field : fields) {
            if (field.saveAsAttachment()) {
                moveContentToFile(field, dobj, apiRequest.operation);
            }
        }
    }

    /**
     * Rewrites inline media in each non-empty HTML field and stores the converted HTML back in the
     * bean. For template entities the content lives under the templated entity's object, and on
     * update the request's content is also written to the template's TemplateFieldValues row.
     */
    protected void processInlineMediaFiles(EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
        String templateEntityName = null;
        List<Field> htmlFields;
        if (entity.isDescendantOf(Entity.getByName("template"))) {
            templateEntityName = ((TemplateHandler) entity.getHandlerInstance()).getEntityNameForTemplate();
            htmlFields = EntityFields.getHtmlFields(Entity.getByName(templateEntityName));
        } else {
            htmlFields = EntityFields.getHtmlFields(entity);
        }
        if (!htmlFields.isEmpty()) {
            for (Field field : htmlFields) {
                String content = null;
                if (templateEntityName != null) {
                    content = entityJSON.getJSONObject(templateEntityName).optString(field.getName());
                } else if (field.getGroup() != null && !entityJSON.isNull(field.getGroup())) {
                    content = entityJSON.getJSONObject(field.getGroup()).optString(field.getName());
                } else if (field.isDynamicField()) {
                    content = entityJSON.optString(field.getName());
                } else {
                    content = entityJSON.optString(field.getName());
                }
                if (StringUtils.isNotEmpty(content)) {
                    // The request path is used unless it is missing or a convenience operation is
                    // running. The entity id is appended for adds, bulk operations, a missing path
                    // or convenience operations, so ".../requests" with id 42 becomes
                    // ".../requests/42".
                    String path = apiRequest.reqPath != null && apiRequest.convenienceOperationName == null ? apiRequest.reqPath : SDPAPIUtil.constructPath(apiRequest.navigationInfo, entity, null, "", "", true);
                    if (apiRequest.operation == EntityOperation.ADD || apiRequest.isBulkOperation() || apiRequest.reqPath == null || apiRequest.convenienceOperationName != null) {
                        path = path.endsWith("/") ? path + entityId : path + "/" + entityId;
                    }
                    String result = InlineImageUtil.handleHTMLContent(dobj, entity, entityId, field, apiRequest.userId.longValue(), content, path);
                    if (templateEntityName != null) {
                        entityJSON.getJSONObject(templateEntityName).put(field.getName(), result);
                        if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                            Long moduleId = TemplateUtil.getTemplatingEntityId(entity.getName());
                            BidiMap<Long, String> entityFieldMap = CustomModuleUtil.getFieldIdNameMap(moduleId);
                            Long fieldId = entityFieldMap.getKey(field.getName());
                            Criteria criteria = new Criteria(Column.getColumn("TemplateFieldValues", "TEMPLATE_ID"), entityId, 0);
                            criteria = criteria.and(new Criteria(Column.getColumn("TemplateFieldValues", "FIELD_ID"), fieldId, 0));
                            // The TemplateFieldValues row for this template and field is updated,
                            // or created when absent; it stores the content as given in the
                            // request, while the bean gets the converted result.
                            Row templateFieldValuesRow = dobj.getRow("TemplateFieldValues", criteria);
                            if (templateFieldValuesRow == null) {
                                templateFieldValuesRow = new Row("TemplateFieldValues");
                                templateFieldValuesRow.set("TEMPLATE_ID", entityId);
                                templateFieldValuesRow.set("FIELD_ID", fieldId);
                                templateFieldValuesRow.set("DEFAULT_VALUE", content);
                                dobj.addRow(templateFieldValuesRow);
                            } else {
                                templateFieldValuesRow.set("DEFAULT_VALUE", content);
                                dobj.updateRow(templateFieldValuesRow);
                            }
                        }
                    } else {
                        entityJSON.put(field.getName(), result);
                    }
                }
            }
            // Adds save the DataObject here so the rewritten rows are stored; other operations
            // leave saving to the caller.
            if (apiRequest.operation.equals(EntityOperation.ADD)) {
                DataAccessUtil.getInstance().update(dobj);
            }
        }
    }

    /**
     * Keeps image-field media in step with the record. Ids newly present are marked associated
     * and, where the field's table is not the images table, mapped into images. On update, ids
     * that were removed are marked deleted in MediaDetails. Example: old [1, 2] and new [2, 3]
     * associate 3 and delete 1.
     */
    public void processImageFields(EntityBeanObject entityJSON, Long entityId, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
        List<Field> imageFields = InlineImageUtil.getInstance().getImageTypeFields(entity);
        if (!imageFields.isEmpty()) {
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            List<Long> idsToBeAssociated = new ArrayList<>();
            List<Long> idsToBeMarkedAsDeleted = new ArrayList<>();
            // The old and new id lists accumulate across every image field in the loop rather than
            // being reset for each field.
            List<Long> oldIds = new ArrayList<>();
            List<Long> newIds = new ArrayList<>();
            for (Field field : imageFields) {
                FieldDiff diff = fieldDiff.get(field.getName());
                if (diff != null && field.isCollection() && apiRequest.operation == EntityOperation.UPDATE) {
                    JSONArray oldValues = (JSONArray) diff.getOldValue();
                    for (int index = 0; index < oldValues.length(); ++index) {
                        Long oldImageId = oldValues.getJSONObject(index).getLong("id");
                        oldIds.add(oldImageId);
                    }
                }
                // A field is processed on add when it has a value, or in any operation when it has
                // a diff entry.
                if (apiRequest.operation == EntityOperation.ADD && !entityJSON.isNull(field) || fieldDiff.containsKey(field.getName())) {
                    JSONArray jsonArray = null;
                    if (field.isCollection()) {
                        jsonArray = (JSONArray) entityJSON.get(field);
                    } else {
                        jsonArray = new JSONArray();
                        if (!entityJSON.isNull(field)) {
                            jsonArray.put(entityJSON.get(field));
                        }
                    }
                    for (int index = 0; index < jsonArray.length(); ++index) {
                        JSONObject jsonObject = jsonArray.getJSONObject(index);
                        long newId = jsonObject.getLong("id");
                        newIds.add(newId);
                        if (!oldIds.contains(newId)) {
                            idsToBeAssociated.add(newId);
                            if (!field.getTableName().equals(entity.getFieldByName("images").getTableName())) {
                                InlineImageUtil.getInstance().populateMappingTable(dataObject, entity, entityId, newId, "images");
                            }
                        }
                    }
                    if (apiRequest.operation == EntityOperation.UPDATE) {
                        if (field.isCollection()) {
                            for (long oldImageId : oldIds) {
                                if (!newIds.contains(oldImageId)) {
                                    idsToBeMarkedAsDeleted.add(oldImageId);
                                }
                            }
                            continue;
                        }
                        // Single-valued fields on update have their previous media id from the
                        // diff marked deleted.
                        Long oldValue = (Long) diff.getOldValue();
                        idsToBeMarkedAsDeleted.add(oldValue);
                    }
                }
            }
            if (!idsToBeAssociated.isEmpty()) {
                InlineImageUtil.getInstance().markAsAssociated(idsToBeAssociated);
            }
            if (!idsToBeMarkedAsDeleted.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("MediaDetails");
                updateQuery.setCriteria(new Criteria(new Column("MediaDetails", "MEDIAID"), idsToBeMarkedAsDeleted.toArray(), 8));
                updateQuery.setUpdateColumn("ISDELETED", true);
                DataAccessUtil.getInstance().update(updateQuery);
            }
            if (!dataObject.isEmpty()) {
                DataAccessUtil.getInstance().update(dataObject);
            }
        }
    }

    public boolean canCopyInlineMedia(String imageUrl, String destinationReqPath, Long mediaId, Map<String, String> imgSrcVsToken, NavigationInfo mediaNavigationInfo, Long userId) throws Exception {
        return InlineImageUtil.getInstance().canCopyInlineMedia(imageUrl, destinationReqPath, mediaId, imgSrcVsToken, mediaNavigationInfo, userId);
    }

    /**
     * Returns true by default, allowing every image API URL to be converted to a static URL.
     */
    public boolean isImageAPIToStaticUrlConversionAllowed(Row imageRow, String apiUrl, String staticDestinationPath) {
        return true;
    }

    /**
     * Returns false by default, so media-type values are not copied.
     */
    protected boolean canCopyMediaTypeValue(Row mediaDetailRow, Field referringField, Long referringEntityId) {
        return false;
    }

    /**
     * Returns false by default, so convertToDO and updateDOForEdit never mark primary images
     * unless a subclass enables it.
     */
    protected boolean isPrimaryImageMarkingNeeded() {
        return false;
    }

    /**
     * Removes the record's inline content first and then deletes each listed HTML attachment.
     */
    protected void deleteHTMLContent(Long id, APIRequest apiRequest, List<Long> attachmentIds) throws Exception {
        InlineImageUtil.getInstance().deleteHTMLContent(apiRequest.navigationInfo, entity, id);
        for (Long attachmentId : attachmentIds) {
            deleteHTMLAttachment(attachmentId);
        }
    }

    protected boolean isAuthorizedToViewMediaInNonLogin(AuthInfo info, JSONArray definedRoles, EntityBeanObject entityJSON, APIRequest apiRequest) throws Exception {
        return true;
    }

    @Override
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
        markAssociatedFilesAsDeleted(apiRequest.inputData.getCurrentEntityID(), entity);
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
        InlineImageUtil.getInstance().markAssociatedFilesAsDeleted(id, entity);
    }

    /**
     * Shared by all handler instances and filled lazily on first use: entity name to title_field,
     * url prefix, module_name and, for request only, an image entry.
     */
    private static HashMap<String, HashMap<String, String>> recentItemConfig = new HashMap<>();

    private void loadRecentItemConfig() {
        //request
        HashMap<String, String> reqMap = new HashMap<>();
        reqMap.put("title_field", "subject");
        reqMap.put("url", "WorkOrder.do?woMode=viewWO&woID=");
        reqMap.put("module_name", "Request");
        reqMap.put("image", "");
        recentItemConfig.put("request", reqMap);

        //solution
        HashMap<String, String> solMap = new HashMap<>();
        solMap.put("title_field", "title");
        solMap.put("url", "ui/solutions?mode=detail&entity_id=");
        solMap.put("module_name", "Solution");
        recentItemConfig.put("solution", solMap);

        //problem
        HashMap<String, String> prbMap = new HashMap<>();
        prbMap.put("title_field", "title");
        prbMap.put("url", "ProblemDetails.cc?PROBLEMID=");
        prbMap.put("module_name", "Problem");
        recentItemConfig.put("problem", prbMap);

        //change
        HashMap<String, String> cngMap = new HashMap<>();
        cngMap.put("title_field", "title");
        cngMap.put("url", "ChangeDetails.do?CHANGEID=");
        cngMap.put("module_name", "Change");
        recentItemConfig.put("change", cngMap);

        //release
        HashMap<String, String> relMap = new HashMap<>();
        relMap.put("title_field", "title");
        relMap.put("url", "ui/releases?mode=detail&entity_id=");
        relMap.put("module_name", "Release");
        recentItemConfig.put("release", relMap);

        //project
        HashMap<String, String> prjMap = new HashMap<>();
        prjMap.put("title_field", "title");
        prjMap.put("url", "ProjectAction.do?submitaction=ViewProject&projectid=");
        prjMap.put("module_name", "Project");
        recentItemConfig.put("project", prjMap);

        //purchase_order
        HashMap<String, String> poMap = new HashMap<>();
        poMap.put("title_field", "title");
        poMap.put("url", "PurchaseOrder.do?module=view&sectionLoad=false&poID=");
        poMap.put("module_name", "PurchaseOrder");
        recentItemConfig.put("purchase_order", poMap);

        //purchase_request
        HashMap<String, String> prMap = new HashMap<>();
        prMap.put("title_field", "title");
        prMap.put("url", "PurchaseRequest.do?task=viewPR&sectionLoad=false&requestId=");
        prMap.put("module_name", "PurchaseRequest");
        recentItemConfig.put("purchase_request", prMap);

        //contract
        HashMap<String, String> conMap = new HashMap<>();
        conMap.put("title_field", "title");
        conMap.put("url", "ContractDef.do?contractMode=viewContract&contractID=");
        conMap.put("module_name", "Contract");
        recentItemConfig.put("contract", conMap);

        //asset
        HashMap<String, String> astMap = new HashMap<>();
        astMap.put("title_field", "name");
        astMap.put("url", "ViewWSDetails.do?wsId=");
        astMap.put("module_name", "Asset");
        recentItemConfig.put("asset", astMap);

        //Workstation
        HashMap<String, String> wsMap = new HashMap<>();
        wsMap.put("title_field", "name");
        wsMap.put("url", "ViewWSDetails.do?wsId=");
        wsMap.put("module_name", "Workstation");
        recentItemConfig.put("workstation", wsMap);

        //ci
        HashMap<String, String> ciMap = new HashMap<>();
        ciMap.put("title_field", "name");
        ciMap.put("url", "ViewCIDetails.do?ciId=");
        ciMap.put("module_name", "CI");
        recentItemConfig.put("ci", ciMap);

        //cmdbuser_ci
        HashMap<String, String> uciMap = new HashMap<>();
        uciMap.put("title_field", "name");
        uciMap.put("url", "ViewCIDetails.do?ciId=");
        uciMap.put("module_name", "CMDBUser");
        recentItemConfig.put("user_ci", uciMap);

        //user
        HashMap<String, String> usrMap = new HashMap<>();
        usrMap.put("title_field", "name");
        usrMap.put("url", "SetUpWizard.do?forwardTo=requester&isUser=true&viewType=detail&userId=");
        usrMap.put("module_name", "AdminUser");
        recentItemConfig.put("user", usrMap);

        // technician
        HashMap<String, String> techMap = new HashMap<>();
        techMap.put("title_field", "name");
        techMap.put("url", "SetUpWizard.do?forwardTo=technician&isUser=false&viewType=detail&userId=");
        techMap.put("module_name", "AdminUser");
        recentItemConfig.put("technician", techMap);
        HashMap<String, String> maintenanceMap = new HashMap<>();
        maintenanceMap.put("title_field", "name");
        maintenanceMap.put("url", "ui/maintenances?mode=details&id=");
        maintenanceMap.put("module_name", "Maintenance");
        recentItemConfig.put("request_maintenance", maintenanceMap);
    }

    /**
     * The map is filled under a lock on itself, but reads happen outside it. The link is the url
     * prefix followed by the id and the title is the bean's title_field; for a request with id 42
     * the title comes from subject. Entities not in the map are ignored.
     */
    public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
        synchronized (recentItemConfig) {
            if (recentItemConfig.isEmpty()) {
                loadRecentItemConfig();
            }
        }
        if (recentItemConfig.containsKey(entity.getName())) {
            HashMap<String, String> riConf = recentItemConfig.get(entity.getName());
            Long entityId = ebo.getId();
            String title = ebo.getString(riConf.get("title_field"));
            String module = riConf.get("module_name");
            String image = riConf.get("image");
            String url = riConf.get("url") + entityId.toString();

            ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);
        }
    }

    /**
     * Uses the entity argument, which shadows the handler's own entity, to find the module name,
     * and removes the recent items for the user in the API context.
     */
    public void deleteRecentItems(Long id, Entity entity) throws Exception {
        synchronized (recentItemConfig) {
            if (recentItemConfig.isEmpty()) {
                loadRecentItemConfig();
            }
        }
        if (recentItemConfig.containsKey(entity.getName())) {
            HashMap<String, String> riConf = recentItemConfig.get(entity.getName());
            String module = riConf.get("module_name");
            ServiceDeskUtil.getInstance().deleteRecentItems(id, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), module);
        }
    }

    @Override
    protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception {
        try{
            Entity userEntity = Entity.getByName("user");
            return APIFrameworkUtil.getRefEntityPartialData(userEntity, userId);
        }catch(SDPAPIException sdpAPIException){
            return super.getUserObject(dobj, userId);
        }
    }

    /**
     * Loads the referred record under both its id and the allowed-value criteria. If that finds
     * nothing, the record is reloaded by id alone to tell a missing record (4007) apart from one
     * that is not allowed (4002). Collection fields are filled only for entities without a
     * personality name.
     */
    public DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId, Long referredEntityId, Object currentValueInDB, APIRequest apiRequest) throws Exception {
        SelectQuery query = getSelectQueryForEntityGet(referredEntityId);
        Criteria idCriteria = query.getCriteria();
        Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, null, currentValueInDB, apiRequest, query);
        query.setCriteria(APIFrameworkUtil.mergeCriteria(idCriteria, criteria));
        DataObject dobj = DataAccessUtil.getInstance().get(query);
        if (dobj.isEmpty()) {
            query.setCriteria(idCriteria);
            dobj = DataAccessUtil.getInstance().get(query);
            if (dobj.isEmpty()) {
                throw new SDPAPIException(4007);
            } else {
                throw new SDPAPIException(4002);
            }
        }
        if (entity.getPersonalityName() == null) {
            fillDOForCollectionFields(dobj, referredEntityId);
        }
        return dobj;
    }

    /**
     * Each key of the referenced-entity search object adds one criterion, and all are ANDed. The
     * id key compares the referring column directly; any other key becomes a sub-query on the
     * referenced entity, using contains for string columns and equality otherwise. Example:
     * {"name": "abc"} keeps rows referring to records whose name contains "abc". With no search
     * object, the criterion is that the referring column is null.
     */
    protected Criteria getSearchCriteriaForRefEntity(Field originalField, Entity refEntity, ListInfo.SearchInput searchInput) throws Exception {
        JSONObject refEntityJson = searchInput.getRefEntitySearch();
        if (refEntityJson != null && refEntityJson != JSONObject.NULL) {
            Criteria crit = null;
            Iterator keys = refEntityJson.keys();
            Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
            while (keys.hasNext()) {
                Criteria tmpcrit = null;
                String refEntityFieldName = (String) keys.next();
                String value = null;
                if (!refEntityJson.isNull(refEntityFieldName)) {
                    value = refEntityJson.optString(refEntityFieldName);
                }
                if (refEntityFieldName.equals(refEntityIdField.getName())) {
                    Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
                    tmpcrit = new Criteria(column, value, 0);
                } else {
                    Field field = EntityFields.getFieldByName(refEntity, refEntityFieldName);
                    Column col = Column.getColumn(field.getTableName(), field.getColumnName());
                    SelectQuery query = new SelectQueryImpl(Table.getTable(refEntityIdField.getTableName()));
                    query.addSelectColumn(Column.getColumn(refEntityIdField.getTableName(), refEntityIdField.getColumnName()));
                    Criteria tmpcrit1 = null;
                    value = validateAndTransformSearchString(value.toString(), field);
                    if (field.isStringInDB()) {
                        tmpcrit1 = new Criteria(col, value, 12, false);
                    } else {
                        tmpcrit1 = new Criteria(col, value, 0);
                    }
                    query.setCriteria(tmpcrit1);
                    // When the searched field lives in another table, joins are added over every
                    // foreign key between the identifier table and that table, in whichever
                    // direction the key runs.
                    if (!refEntityIdField.getTableName().equals(field.getTableName())) {
                        Iterator<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(refEntityIdField.getTableName(), field.getTableName()).iterator();
                        while (foreignKeys.hasNext()) {
                            ForeignKeyDefinition fkd = foreignKeys.next();
                            String[] fkref = new String[fkd.getFkRefColumns().size()];
                            String[] fk = new String[fkd.getFkColumns().size()];
                            Join join = null;
                            if (refEntityIdField.getTableName().equals(fkd.getMasterTableName())) {
                                join = new Join(fkd.getMasterTableName(), fkd.getSlaveTableName(), fkd.getFkRefColumns().toArray(fkref), fkd.getFkColumns().toArray(fk), Join.INNER_JOIN);
                            } else {
                                if (!field.getTableName().equals(fkd.getMasterTableName())) continue;
                                join = new Join(fkd.getSlaveTableName(), fkd.getMasterTableName(), fkd.getFkColumns().toArray(fk), fkd.getFkRefColumns().toArray(fkref), Join.INNER_JOIN);
                            }
                            if (join == null) continue;
                            query.addJoin(join);
                        }
                    }
                    MDHSettings.getInstance().updateHelpdeskCriteria(query);
                    DerivedColumn derivedCol = new DerivedColumn(refEntityIdField.getTableName(), query);
                    tmpcrit = new Criteria(Column.getColumn(originalField.getTableName(), originalField.getColumnName()), derivedCol, 8);
                }
                if (crit == null) {
                    crit = tmpcrit;
                    continue;
                }
                crit = crit.and(tmpcrit);
            }
            return crit;
        }
        Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
        return new Criteria(column, null, 0);
    }

    /**
     * Returns true by default, treating every field as templatable.
     */
    protected boolean isTemplatableField(Field field) {
        return true;
    }

    @Override
    protected Column getFunctionalColumn(Field field, String fun) {
        Column toRet = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
        if (fun != null) {
            FieldType fieldType = field.getFieldType();
            if (fieldType == FieldType.DATETIME || fieldType == FieldType.DATE) {
                if (fun.equals("day")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "dd", new Function.ReservedParameter("dd")});
                    toRet.setType(Types.BIGINT);
                } else if (fun.equals("date")) {
                    toRet = Column.createFunction("LONG_TO_DATE_2", new Object[]{toRet, "dd/MM/yyyy"});
                    toRet.setType(Types.CHAR);
                } else if (fun.equals("dayname")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "D", new Function.ReservedParameter("dw")});
                    toRet.setType(Types.CHAR);
                } else if (fun.equals("month")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "mm", new Function.ReservedParameter("mm")});
                    toRet.setType(Types.BIGINT);
                } else if (fun.equals("year")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "yyyy", new Function.ReservedParameter("yyyy")});
                    toRet.setType(Types.BIGINT);
                } else if (fun.equals("hour")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "hh24", new Function.ReservedParameter("hh")});
                    toRet.setType(Types.CHAR);
                } else if (fun.equals("week")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "IW", new Function.ReservedParameter("isoww")});
                    toRet.setType(Types.CHAR);
                } else if (fun.equalsIgnoreCase("count")) {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "yyyy", new Function.ReservedParameter("yyyy")});
                    toRet = Column.createFunction("COALESCE2", new Object[]{toRet, "-"});
                    toRet = Column.createFunction("COUNT", new Object[]{toRet});
                    toRet.setType(Types.CHAR);
                } else {
                    toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet, "yyyy", new Function.ReservedParameter("yyyy")});
                    toRet.setType(Types.CHAR);
                }
                String holderName = null;
                if (field.isDynamicField()) {
                    holderName = ((DynamicField) field).getUdfHolder().getName();
                }
                if (holderName == null) {
                    toRet.setColumnAlias(field.getName() + ":" + fun);
                } else {
                    toRet.setColumnAlias(holderName + "." + field.getName() + ":" + fun);
                }
            } else {
                toRet = super.getFunctionalColumn(field, fun);
            }
        }
        return toRet;
    }

    /**
     * Empty by default; subclasses can act before child history is written.
     */
    protected void preHookForChildHistory(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
    }

    /**
     * With a bean, rules are validated against the entity that the processing handler says the
     * bean refers to, and the processing entity's name becomes the rule context when the two
     * differ.
     */
    public RuleValidator getRuleValidatorInstance(Entity processingEntity, EntityBeanObject currentBean) throws SDPAPIException {
        Entity ruleEntity = processingEntity;
        String ruleContext = null;
        if (currentBean != null) {
            ruleEntity = ((PreDefaultEntityHandler) processingEntity.getHandlerInstance()).getRefferedEntity(currentBean);
            if (!processingEntity.equals(ruleEntity)) {
                ruleContext = processingEntity.getName();
            }
        }
        return new DefaultRuleValidator(ruleEntity, currentBean, ruleContext);
    }

    @Override
    protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        if (!(input == null || input.getGlobalSearchString() == null || "".equals(input.getGlobalSearchString()))) {
            String entityName = entity.getName();
            LuceneIndexUtil luceneIndexUtil = LuceneIndexUtil.getInstance();
            DataObject obj = luceneIndexUtil.getSearchModules();
            Iterator<Row> itr = obj.getRows("SearchModule");
            while (itr.hasNext()) {
                String moduleName = itr.next().getString("NAME");
                if (!moduleName.equalsIgnoreCase(entityName)) continue;
                Field identifierField = entity.getIdentifierField();
                List<Long> ids = luceneIndexUtil.search(luceneIndexUtil.getSearchModuleID(moduleName), input.getGlobalSearchString());
                Column col = Column.getColumn(identifierField.getTableName(), identifierField.getColumnName());
                return new Criteria(col, ids.toArray(), 8);
            }
        }
        return super.getGlobalSearchCriteria(input, query);
    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        Criteria crit = super.getFilterCriteria(sq, input, navigationInfo);
        // An empty filter name is filled with the internal name of the filter whose id is in
        // filter_by, after the superclass has built its criteria.
        if (input.getFilterName() != null && input.getFilterName().equals("")) {
            input.setFilterName(CustomFilterUtil.getInstance().getInternalNameForFilterID(entity.getName(), new JSONObject(input.getFilterBy()).getLong("id")));
        }
        return crit;
    }

    protected long getDescriptionSize() throws Exception {
        return ServiceDeskUtil.getInstance().getDescriptionSize();
    }

    /**
     * When the cleaned text exceeds the description size limit, the full HTML is stored as an
     * attachment and the column keeps a trimmed copy. A new attachment is created only when the
     * content differs from the stored one, and a superseded attachment is deleted on update.
     * Shorter content unlinks any previous attachment. Example: a limit of 1000 and 1500
     * characters of text gives an attachment plus a trimmed column.
     */
    private void moveContentToFile(Field field, DataObject daob, EntityOperation operation) throws Exception {
        int descSizeLimit = (int) getDescriptionSize();
        if (!daob.containsTable(field.getTableName())) {
            return;
        }
        String htmlString = (String) daob.getFirstRow(field.getTableName()).get(field.getColumnName());
        // The length test uses the cleaned text, while the trimmed value written back is derived
        // from the original HTML.
        String desc = StringUtil.getInstance().getCleanHTML(htmlString);
        Iterator tmpItr = daob.getRows(field.getTableName());
        Row tmpRow = null;
        Long prevDescAttachmentID = null;
        if (tmpItr.hasNext()) {
            tmpRow = (Row) tmpItr.next();
            prevDescAttachmentID = (Long) tmpRow.get(field.getAttachmetColumnName());
        }
        if (desc != null && desc.length() > descSizeLimit) {
            String oldDesc = AttachmentUtil.getInstance().readDescriptionAsAttachment(prevDescAttachmentID);
            Long attachID = null;
            if (!oldDesc.equals(htmlString)) {
                attachID = addAttachmentForHTMLField(htmlString);
            } else {
                attachID = prevDescAttachmentID;
            }
            if (attachID != null) {
                tmpRow.set(field.getAttachmetColumnName(), attachID);
                htmlString = StringUtil.getInstance().getUnHTMLTrimmedString(htmlString, descSizeLimit);
                tmpRow.set(field.getColumnName(), htmlString);
                this.setIsEntityAssociatedManually(attachID);
                daob.updateRow(tmpRow);
                ResourcesUtil.getInstance().update(daob);
                if (operation == EntityOperation.UPDATE && prevDescAttachmentID != null && !attachID.equals(prevDescAttachmentID)) {
                    this.deleteHTMLAttachment(prevDescAttachmentID);
                }
            }
        } else if (prevDescAttachmentID != null) {
            tmpRow.set(field.getAttachmetColumnName(), null);
            daob.updateRow(tmpRow);
            ResourcesUtil.getInstance().update(daob);
            if (operation == EntityOperation.UPDATE) {
                this.deleteHTMLAttachment(prevDescAttachmentID);
            }
        }
    }

    /**
     * Writes the content to a temporary HTML file named with a millisecond timestamp and uploads
     * it as an attachment of this entity. Returns null when the file was not created, the upload
     * did not succeed or no attachment object came back.
     */
    private Long addAttachmentForHTMLField(String content) throws Exception {
        Long attachID = null;
        Long attCreator = APIContext.getLoggedInUserId();
        String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss_SSS").format(new Date().getTime());
        String fileName = "FULL_DESCRIPTION_" + date + ".html";
        File descTempFile = AttachmentUtil.getInstance().createTempFile(content, fileName);
        if (descTempFile.isFile()) {
            HashMap<File, Long> fileMap = new HashMap<File, Long>();
            fileMap.put(descTempFile, null);
            APIResult descFile = AttachmentUtil.getInstance().handleAttachments(fileMap, null, this.entity, null, attCreator, null, null);
            if (descFile.er.getFinalStatus() == MessageType.SUCCESS) {
                JSONObject descResultJson = descFile.er.getResultJSON(EntityOperation.ADD);
                JSONObject attachJson = descResultJson.optJSONObject("attachment");
                if (attachJson != null) {
                    attachID = attachJson.optLong("id");
                }
            }
        }
        return attachID;
    }

    /**
     * Marks the attachment as associated with its entity, so it is not counted among the user's
     * unassociated attachments.
     */
    private void setIsEntityAssociatedManually(Long attID) throws Exception {
        UpdateQuery uquery = new UpdateQueryImpl("SDeskAttachment");
        uquery.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attID, 0));
        uquery.setUpdateColumn("IS_ENTITY_ASSOCIATED", Boolean.TRUE);
        ResourcesUtil.getInstance().update(uquery);
    }

    private void deleteHTMLAttachment(Long attID) throws Exception {
        AttachmentUtil.getInstance().deleteAttachments(attID);
    }

    /**
     * Collects the fields used by a rule expression. A conditional right operand is taken
     * directly, otherwise it is searched recursively, and the left operand is always searched. A
     * dotted variable such as site.name adds the field site, and a field already in the list is
     * not added again.
     */
    protected void extractFieldsFromExpression(Expression expression, List<Field> fields) {
        ConditionalOperator conditionalOperator = null;
        if (expression instanceof LogicalOperator) {
            LogicalOperator logicalOperator = (LogicalOperator) expression;
            if (logicalOperator.getRightOperand() instanceof ConditionalOperator) {
                conditionalOperator = (ConditionalOperator) logicalOperator.getRightOperand();
            } else {
                this.extractFieldsFromExpression(logicalOperator.getRightOperand(), fields);
            }
            this.extractFieldsFromExpression(logicalOperator.getLeftOperand(), fields);
        } else if (expression instanceof ConditionalOperator) {
            conditionalOperator = (ConditionalOperator) expression;
        }
        if (conditionalOperator != null) {
            Variable v = conditionalOperator.getLeftOperand();
            if (v.getName().contains(".")) {
                Field field = this.entity.getFieldByName(v.getName().substring(0, v.getName().indexOf(".")));
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            } else {
                Field field = this.entity.getFieldByName(v.getName());
                if (!fields.contains(field)) {
                    fields.add(field);
                }
            }
        }
    }

    /**
     * Allowed when the request skips authorisation, or when the entity is among the user's
     * permitted entities for the module and that module allows its import wizard for the given
     * parent. Any exception means not allowed.
     */
    public boolean isAuthorizedForImport(APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        try {
            String entity = apiRequest.entity.getName();
            String module = apiRequest.inputData.getInputJSON().optString("module");
            if (!ImportUtil.getInstance().userAllowedEntities(module).containsKey(entity)) {
                return false;
            }
            JSONObject inputFromClient = apiRequest.inputData.getInputJSON();
            if (ImportUtil.getModuleInstance(module).isAuthorizedToViewImportWizard(inputFromClient.optString("parentEntity"), inputFromClient.optLong("parentEntityId"))) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Builds the history folder for one record as base/fileAttachments/<portal
     * path>History/<entity>/<id range folder>/<id>, using the server home directory as the base
     * when the attachment path does not exist.
     */
    private String getHistoryAttachmentPath(Long entityId) throws Exception {
        String fileRange = AttachmentUtil.getInstance().getFolderNameForID(entityId);
        String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
        String attachmentPathHome = ServiceDeskUtil.getInstance().getAttachmentPath();
        if (!new File(attachmentPathHome).exists()) {
            attachmentPathHome = ServiceDeskUtil.getInstance().getServerHomeDir();
        }
        return attachmentPathHome + File.separator + "fileAttachments" + File.separator + portalBasedPath + "History" + File.separator + SecurityUtil.getInstance().removeDirectoryTraversalChars(entity.getName()) + File.separator + fileRange + File.separator + entityId;
    }

    /**
     * Writes the new and old HTML into timestamped _CURRENT and _PREV files in a folder for the
     * field, and records a diff whose values are the #HISTORY_IN_FILE# marker plus each file name;
     * getHistoryAttachments finds the rows by that marker. Nothing is written when the new content
     * is null.
     */
    protected void createHistoryDiffFiles(String oldContent, String newContent, Long entityId, Field field, List<FieldDiff> diffForHistory) throws Exception {
        if (newContent != null) {
            try {
                String filePath = getHistoryAttachmentPath(entityId) + File.separator
                        + SecurityUtil.getInstance().removeDirectoryTraversalChars(getColumnNameForHistoryDiff(field).toLowerCase());
                String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm_ss_SSS").format(new Date().getTime());
                File file = new File(filePath);
                file.mkdirs();
                String cfileName = date + "_CURRENT.html";
                BufferedWriter out = new BufferedWriter(new FileWriter(filePath + File.separator + cfileName));
                out.write(newContent);
                out.close();
                String pfileName = date + "_PREV.html";
                BufferedWriter oldOut = new BufferedWriter(new FileWriter(filePath + File.separator + pfileName));
                oldOut.write(oldContent);
                oldOut.close();
                diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), "#HISTORY_IN_FILE#-" + pfileName, "#HISTORY_IN_FILE#-" + cfileName));
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * Reads the history id from the input's id key, finds that history's diff row whose old value
     * carries the file marker, and returns both stored files' contents as old_val and new_val. An
     * unknown id raises 4001; without a diff table the response has no data.
     */
    protected APIResult getHistoryAttachments(Long entityId) throws Exception {
        Long historyId = APIContext.getAPIRequest().inputData.getInputJSON().getLong("id");
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history_attachmnet");
        JSONObject historyObj = new JSONObject();
        if (this.entity.getHistoryDiffTable() != null) {
            String hisdiff = this.entity.getHistoryDiffTable();
            SelectQuery sq = new SelectQueryImpl(Table.getTable(hisdiff));
            sq.addSelectColumn(new Column(this.entity.getHistoryDiffTable(), "*"));
            Criteria criteria = new Criteria(Column.getColumn(hisdiff, "HISTORYID"), historyId, 0);
            Criteria criteria1 = new Criteria(Column.getColumn(hisdiff, this.historyDiffColumns.get("old_value")), "#HISTORY_IN_FILE#", 12);
            sq.setCriteria(criteria.and(criteria1));
            DataObject obj = DataAccessUtil.getInstance().get(sq);
            if (obj.isEmpty()) {
                throw new SDPAPIException(4001, "history_id");
            }
            Row r = obj.getFirstRow(this.entity.getHistoryDiffTable());
            String fieldName = (String) r.get(this.historyDiffColumns.get("field"));
            String oldValue = (String) r.get(this.historyDiffColumns.get("old_value"));
            String newValue = (String) r.get(this.historyDiffColumns.get("new_value"));
            String oldContent = this.getHistoryContentFromFile(fieldName, entityId, oldValue);
            String newContent = this.getHistoryContentFromFile(fieldName, entityId, newValue);
            historyObj.put("old_val", oldContent);
            historyObj.put("new_val", newContent);
            er.setData(historyObj);
        }
        er.addMessages(new EntityMessages());
        return new APIResult(er);
    }

    private String getHistoryContentFromFile(String fieldName, Long entityId, String fileName) throws Exception {
        fieldName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fieldName);
        fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
        String filePath = this.getHistoryAttachmentPath(entityId) + File.separator + fieldName;
        // Everything up to the first hyphen of the "#HISTORY_IN_FILE#-" marker is stripped and
        // only the file name remains.
        filePath = filePath + File.separator + fileName.substring(fileName.indexOf('-') + 1, fileName.length());
        return CommonUtil.getInstance().readFile(filePath);
    }

    /**
     * Gathers the HTML attachment ids and history files of the current record and of its
     * sub-entities that save HTML as attachments.
     */
    protected void getAttachmentstoDelete(ArrayList<Long> htmlAttchments, ArrayList<File> historyAttachments) throws Exception {
        this.getFileIds(new ArrayList<Long>(Arrays.asList(APIContext.getAPIRequest().inputData.getCurrentEntityID())), this.entity, htmlAttchments, historyAttachments);
    }

    /**
     * Recursive: save-as-attachment fields add history files for every id plus their attachment
     * ids, while sub-entities with such fields are followed using the ids read from their mapping
     * table.
     */
    private void getFileIds(ArrayList<Long> entityIds, Entity entity, ArrayList<Long> htmlAttchments, ArrayList<File> historyAttachments) throws Exception {
        List<Field> fields = new ArrayList<>(EntityFields.getStandaloneCrudFields(entity));
        fields.addAll(EntityFields.getHtmlFields(entity));
        for (Field field : fields) {
            PreDefaultEntityHandler hdlr = (PreDefaultEntityHandler) field.getEntity().getHandlerInstance();
            if (field.saveAsAttachment()) {
                for (Long entityId : entityIds) {
                    historyAttachments.addAll(this.getHistoryAttachmentsToDelete(entity.getName(), entityId));
                }
                htmlAttchments.addAll(this.getEntityIds(entityIds, field.getTableName(), field.getAttachmetColumnName(), entity.getIdentifierField().getColumnName(), entity));
                continue;
            }
            if (!field.isStandaloneCRUD() && !field.isAddRefEntityEnabled() || field.getTableName() == null || !hdlr.getSubEntitiesWithSaveAsAttachment().contains(field)) {
                continue;
            }
            ArrayList<Long> subentityIds = this.getEntityIds(entityIds, field.getTableName(), field.getColumnName(), entity.getIdentifierField().getColumnName(), entity);
            if (subentityIds.isEmpty()) continue;
            this.getFileIds(subentityIds, field.getRefEntity(), htmlAttchments, historyAttachments);
        }
    }

    /**
     * When the table lacks the criteria column, the local column of the foreign key between the
     * table and the entity's identifier table is used instead. Returned ids are distinct and
     * non-null.
     */
    private ArrayList<Long> getEntityIds(ArrayList<Long> entityIds, String tableName, String columnName, String critColumnName, Entity entity) throws DataAccessException {
        if (!new Row(tableName).getColumns().contains(critColumnName)) {
            ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(tableName, entity.getIdentifierField().getTableName());
            critColumnName = foreignKeyDefinition.getForeignKeyColumns().get(0).toJSON().getString("localcolumnname");
        }
        ArrayList<Long> ids = new ArrayList<Long>();
        SelectQuery sq = new SelectQueryImpl(new Table(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, columnName));
        sq.addSelectColumn(Column.getColumn(tableName, critColumnName));
        Criteria c = new Criteria(Column.getColumn(tableName, critColumnName), entityIds.toArray(), 8);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        Iterator it = dob.getRows(tableName);
        while (it.hasNext()) {
            Row r = (Row) it.next();
            Long attachmentId = r.getLong(columnName);
            if (attachmentId == null || ids.contains(attachmentId)) continue;
            ids.add(attachmentId);
        }
        return ids;
    }

    /**
     * Uses the same folder layout as getHistoryAttachmentPath but without the server-home
     * fallback, and also strips traversal characters from the range folder name.
     */
    protected List<File> getHistoryAttachmentsToDelete(String entityName, Long entityId) throws Exception {
        String rootDir = ServiceDeskUtil.getInstance().getAttachmentPath();
        String fileRange = AttachmentUtil.getInstance().getFolderNameForID(entityId);
        String portalBasedPath = ServiceDeskUtil.getInstance().getPortalBasedPath();
        entityName = SecurityUtil.getInstance().removeDirectoryTraversalChars(entityName);
        fileRange = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileRange);
        String targetFolderPath = rootDir + File.separator + "fileAttachments" + File.separator + portalBasedPath + "History" + File.separator + entityName + File.separator + fileRange + File.separator + entityId;
        File file = new File(targetFolderPath);
        List<File> historyAttachment = new ArrayList<>();
        getDirectoryContents(file, historyAttachment);
        return historyAttachment;
    }

    /**
     * A missing directory lists as null and adds nothing; subfolders are walked depth-first and
     * only files are collected.
     */
    private void getDirectoryContents(File directory, List<File> historyAttachment) throws Exception {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                getDirectoryContents(file, historyAttachment);
                continue;
            }
            historyAttachment.add(file);
        }
    }

    /**
     * Entities that cannot be trashed always report false; otherwise the loaded bean is checked.
     */
    public boolean isTrashedInstance(Long entityId) throws Exception {
        if (this.isTrashable()) {
            return this.isTrashedInstance(this.get(entityId));
        }
        return false;
    }

    public void attachmentPostDBOperation(EntityEvent event, Long entityId) throws Exception {
    }

    public void mediaPostDBOperation(EntityEvent event, Long entityId) throws Exception {
    }

    /**
     * Custom field types left out of metainfo for the udf_refer_entity_fields context.
     */
    private static final List<CustomModuleConstants.CustomFieldType> IGNORED_TYPES_FOR_FILTER = Arrays.asList(CustomModuleConstants.CustomFieldType.HTML, CustomModuleConstants.CustomFieldType.ATTACHMENT, CustomModuleConstants.CustomFieldType.EMAIL, CustomModuleConstants.CustomFieldType.URL, CustomModuleConstants.CustomFieldType.COLOR, CustomModuleConstants.CustomFieldType.PHONE, CustomModuleConstants.CustomFieldType.DATE, CustomModuleConstants.CustomFieldType.DATE_TIME);

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        String contextParam = null;
        if (inputData != null && inputData.getContextParam() != null) {
            contextParam = inputData.getContextParam();
        }
        if ("reports".equals(contextParam) && field.isEncrypted()) {
            return false;
        }
        if ("udf_refer_entity_fields".equals(contextParam) && (field.isDynamicField() && field.getDisplayType() != null && IGNORED_TYPES_FOR_FILTER.contains(CustomModuleConstants.CustomFieldType.getFieldType(field.getDisplayType())))) {
            return false;
        }
        if (field.isDynamicField() && "attachment".equals(field.getRefEntityName())) {
            return true;
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    /**
     * Turns each workflow detail into a display entry with a localized field name, a display value
     * and a filter entity. The filter entity comes from the detail or, failing that, from the
     * operation; an unmatched operation passes an empty key to the localizer. Errors are logged
     * and leave any entries already added.
     */
    protected void populateWorkFlowHistory(String operation, JSONObject historyJSON, JSONArray diffArray) {
        try {
            if (historyJSON.has("details")) {
                JSONArray detailsArr = historyJSON.getJSONArray("details");
                for (Object detail : detailsArr) {
                    JSONObject diffObject = new JSONObject();
                    JSONObject detailJSON = (JSONObject) detail;
                    JSONObject displayObj = new JSONObject();
                    JSONObject fieldObj = new JSONObject();
                    fieldObj.put("display_name", SDPAPIUtil.getI18NString(detailJSON.getString("field")));
                    fieldObj.put("name", detailJSON.getString("field"));
                    displayObj.put("field", fieldObj);
                    String currentValue = getDisplayValueFromHistoryJSON(detailJSON);
                    displayObj.put("current_value", currentValue);
                    if (detailJSON.has("filter_entity")) {
                        displayObj.put("filter_entity", SDPAPIUtil.getI18NString(detailJSON.getString("filter_entity")));
                    } else {
                        String filterEntityStr = "";
                        switch (operation) {
                            case "WORKFLOW_CUSTOM_MENU": {
                                filterEntityStr = "common.custom.menu";
                                break;
                            }
                            case "WORKFLOW_NEGATE": {
                                filterEntityStr = "request.history.operationdenied";
                                break;
                            }
                            case "WORKFLOW_EXTERNAL_ACTION": {
                                filterEntityStr = "external.action";
                                break;
                            }
                            case "WORKFLOW_EMAIL_NOTIFICATION": {
                                filterEntityStr = "sdp.admin.security.settings.email.notification";
                                break;
                            }
                            case "WORKFLOW_SMS_NOTIFICATION": {
                                filterEntityStr = "notification.sms.action";
                                break;
                            }
                            case "WORKFLOW_WEBHOOK": {
                                filterEntityStr = "common.webhook";
                                break;
                            }
                            case "WORKFLOW_TIMER_ACTION": {
                                filterEntityStr = "timer.action";
                                break;
                            }
                        }
                        filterEntityStr = SDPAPIUtil.getI18NString(filterEntityStr);
                        displayObj.put("filter_entity", filterEntityStr);
                    }
                    diffArray.put(displayObj);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while constructing workflow history for the entity " + this.entity.getName());
            e.printStackTrace();
        }
    }

    /**
     * A value_key is localized, with value_params as arguments when present. Params alone are
     * localized one by one and joined with ", ", so two elements give "x, y", while a non-array
     * param is used as text. With neither, the result is an empty string.
     */
    private String getDisplayValueFromHistoryJSON(JSONObject detailJSON) {
        String currentValue = "";
        if (detailJSON.has("value_key")) {
            if (detailJSON.has("value_params")) {
                currentValue = SDPAPIUtil.getI18NString(detailJSON.getString("value_key"), detailJSON.getJSONArray("value_params").toList().toArray());
            } else {
                currentValue = SDPAPIUtil.getI18NString(detailJSON.getString("value_key"));
            }
        } else if (detailJSON.has("value_params")) {
            Object params = detailJSON.get("value_params");
            if (params instanceof JSONArray) {
                JSONArray values = (JSONArray) params;
                for (Object val : values) {
                    if (!currentValue.isEmpty()) {
                        currentValue = currentValue + ", ";
                    }
                    currentValue = currentValue + SDPAPIUtil.getI18NString(val.toString());
                }
            } else {
                currentValue = params.toString();
            }
        }
        return currentValue;
    }
}
