/*
 * Static helpers used across the API layer: they map v3 error codes to HTTP statuses and write
 * response bodies, compare old and new field values, and read a record's partial data from its
 * identifier table. Others collect entity ids along the navigation chain and locate inactive and
 * dynamic fields. The methods share no state apart from the logger, and getEntityIDMap also reads
 * the request bound to the current APIContext.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Framework helpers shared by the handlers, the login helpers and the servlet.
 */
public class APIFrameworkUtil {

    private static final Logger LOGGER = Logger.getLogger(APIFrameworkUtil.class.getName());

    /**
     * HTTP status of a v3 error code: 4002 and 4510 are 403, 4004 and 4007 are 404, other 4xxx
     * codes are 400, 2000 (success) is 200 and anything else is 500.
     */
    public static int getHttpStatusCode(int errorCode) {
        switch (errorCode) {
            case 2000:
                return 200;
            case 4002:
            case 4510:
                return 403;
            case 4004:
            case 4007:
                return 404;
            default:
                // 4001 is not listed and lies in 4000–4999, so it gives 400; 5000 or 1000 give
                // 500.
                return errorCode >= 4000 && errorCode < 5000 ? 400 : 500;
        }
    }

    /**
     * Status, content type and UTF-8 encoding are set before the stream is opened, because headers
     * cannot change once the body is written. The length counts encoded bytes, so "é" counts 2. A
     * write failure is only logged and never rethrown, so the caller sees no error.
     */
    public static void writeResponse(HttpServletResponse response, String body, String contentType, int status) {
        try {
            response.setStatus(status);
            response.setContentType(contentType);
            response.setCharacterEncoding("UTF-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            response.setContentLength(bytes.length);
            try (OutputStream out = response.getOutputStream()) {
                out.write(bytes);
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Cannot write the response", e);
        }
    }

    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean fromClient) {
        return new AuthInfo();
    }

    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return SDPAPIUtil.mergeCriteria(first, second, true);
    }

    /** Null, JSON null and "" are the same; numbers compare by value; others by their text. */
    public static boolean valueDiffers(Object oldValue, Object newValue, Field field) {
        // Both sides are normalized first, so null against "" or JSON null reports no change.
        oldValue = normalize(oldValue);
        newValue = normalize(newValue);
        // After normalizing, the identity test only tells null from non-null: exactly one null
        // side means a difference.
        if (oldValue == null || newValue == null) {
            return oldValue != newValue;
        }
        if (oldValue instanceof Number && newValue instanceof Number) {
            // Going through BigDecimal from the text makes the Integer 5 and the Double 5.0 equal,
            // since compareTo ignores scale.
            return new BigDecimal(oldValue.toString()).compareTo(new BigDecimal(newValue.toString())) != 0;
        }
        // Mixed types compare by text: the Long 5 and the String "5" are equal, while "5" and 5.0
        // differ.
        return !oldValue.toString().equals(newValue.toString());
    }

    private static Object normalize(Object value) {
        return value == null || JSONObject.NULL.equals(value) || "".equals(value) ? null : value;
    }

    /**
     * The partial data of a record ({"id", partial fields}); references among them carry their
     * id only. An unknown entity gives 4000, a missing record 4004.
     */
    public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws SDPAPIException {
        // Both checks come before the query because the identifier's table and column build its
        // criteria.
        if (entity == null || entity.getIdentifierField() == null) {
            throw new SDPAPIException(4000);
        }
        Field idField = entity.getIdentifierField();
        DataObject dobj;
        try {
            // Any lookup failure is logged and reported as 4000, the same code an unknown entity
            // gets.
            dobj = DataAccessUtil.getInstance().get(idField.getTableName(), new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, 0));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new SDPAPIException(4000);
        }
        // Only the first row of the identifier's table is read.
        Row row = dobj.getFirstRow(idField.getTableName());
        if (row == null) {
            throw new SDPAPIException(4004);
        }
        JSONObject data = new JSONObject();
        for (Field field : EntityFields.getPartialFields(entity)) {
            // Collections and fields kept in other tables are skipped, because only the identifier
            // table's row was fetched.
            if (field.isCollection() || !idField.getTableName().equalsIgnoreCase(field.getTableName())) {
                continue;
            }
            Object value = row.get(field.getColumnName());
            // A reference column holds the referenced id, which becomes {"id": "12"} with the id
            // as text.
            if (value != null && field.getRefEntityName() != null) {
                value = new JSONObject().put("id", value.toString());
            }
            // Missing values are written as JSON null so the key is still present. The record's
            // own id is also sent as text, "7" rather than 7.
            data.put(field.getName(), value == null ? JSONObject.NULL : (field == idField ? value.toString() : value));
        }
        return data;
    }

    /** Entity name to id: the served record and every navigation parent above it. */
    public static Map<String, Long> getEntityIDMap(NavigationInfo navigationInfo) {
        Map<String, Long> ids = new HashMap<>();
        APIRequest request = APIContext.getAPIRequest();
        // The served record is put first, so a navigation parent of the same entity overwrites its
        // id.
        if (request != null && request.entity != null && request.inputData != null) {
            ids.put(request.entity.getName(), request.inputData.getCurrentEntityID());
        }
        // Climbs through grandparent links until null; a level without a parent entity adds
        // nothing.
        for (NavigationInfo info = navigationInfo; info != null; info = info.getGrandParentInfo()) {
            if (info.getParentEntity() != null) {
                ids.put(info.getParentEntity().getName(), info.getParentId());
            }
        }
        return ids;
    }

    /** The field that marks records inactive ("inactive"), or null. */
    public static Field getInactiveField(Entity entity) {
        return entity.getFieldByName("inactive");
    }

    /** The value that marks a record removed: true for "inactive", false for "active". */
    public static boolean getInactiveValueForField(String fieldName) {
        // Any name other than exactly "active" gives true, so "inactive" and unknown names both
        // treat true as the removed value.
        return !"active".equals(fieldName);
    }

    /** A dynamic field of one of the entity's UDF holders by name ("holder.field" or "field"). */
    public static Field getDynamicField(String name, Entity entity) throws Exception {
        // Only the text after the first dot is looked up, so "x.y.z" searches for "y.z", and the
        // holder named before the dot does not limit which holders are searched.
        String fieldName = name.contains(".") ? name.substring(name.indexOf('.') + 1) : name;
        // Holders are tried in the iteration order of getFields(), and the first holder that knows
        // the name wins.
        for (Field holder : entity.getFields().values()) {
            if (holder.isUDFFieldHolder()) {
                // The cast requires the entity's handler to be a DefaultEntityHandler; any other
                // handler throws ClassCastException here.
                Field field = ((DefaultEntityHandler) entity.getHandlerInstance()).getDynamicFields(holder).get(fieldName);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }
}
