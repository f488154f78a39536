/*
 * Static helpers for the v3 entity handlers, each standing alone with no shared state: message
 * lookup and formatting, REST path building, display values for JSON responses and criteria
 * merging. Several methods only forward to APIFrameworkUtil or Entity.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.licensing.LicenseStandIn;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Helpers of the v3 entity handlers: i18n strings, licence check, paths, display values.
 */
public class SDPAPIUtil {

    /** Licensing is not rebuilt: the stand-in refuses every entity. */
    public static boolean validateLicenseForEntity(String entityName) {
        return LicenseStandIn.isLicensed(entityName);
    }

    /** The text of key in i18n.properties, formatted with args; the key itself when missing. */
    public static String getI18NString(String key, Object... args) {
        // MessageFormat runs only when arguments are given, so without them quotes and braces come
        // back untouched. With them, text "Hello {0}" and "Ann" gives "Hello Ann", and single
        // quotes act as MessageFormat quoting.
        String text = new SDResourceBundle().getString(key);
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    /**
     * "/api/v3/[<parent plural>/<parent id>/]<plural>[/<id>][/<operation>]<suffix>". The
     * navigation part is left out when withNavigation is false and there is no parent id.
     */
    public static String constructPath(NavigationInfo navigationInfo, Entity entity, Object entityId, String operation, String suffix, boolean withNavigation) {
        StringBuilder path = new StringBuilder("/api/v3/");
        // The parent segment appears when a parent entity exists and either navigation is
        // requested or a parent id is known.
        if (navigationInfo != null && navigationInfo.getParentEntity() != null && (withNavigation || navigationInfo.getParentId() != null)) {
            path.append(navigationInfo.getParentEntity().getPlural()).append('/');
            if (navigationInfo.getParentId() != null) {
                path.append(navigationInfo.getParentId()).append('/');
            }
        }
        // Parent "requests" 5, plural "notes", id 9, operation "close" and suffix null give
        // "/api/v3/requests/5/notes/9/close". With withNavigation true but no parent id the result
        // is "/api/v3/requests/notes".
        path.append(entity.getPlural());
        if (entityId != null) {
            path.append('/').append(entityId);
        }
        // An empty operation adds no segment, so no double slash appears.
        if (operation != null && !operation.isEmpty()) {
            path.append('/').append(operation);
        }
        return path.append(suffix == null ? "" : suffix).toString();
    }

    public static AuthInfo getAuthInfoForCustomOperation(Entity entity, EntityOperation operation, NavigationInfo navigationInfo, String operationName, boolean fromClient) {
        return APIFrameworkUtil.getAuthInfoForCustomOperation(entity, operation, navigationInfo, operationName, fromClient);
    }

    public static Operation getEntityOperation(Entity entity, String name) {
        return entity.getOperation(name);
    }

    /** {"value": millis as text, "display_value": "dd/MM/yyyy HH:mm"}; null stays null. */
    public static Object getClientDateTimeObj(Object value) {
        // Null and JSONObject.NULL both become JSONObject.NULL, so the field serializes as JSON
        // null.
        if (value == null || JSONObject.NULL.equals(value)) {
            return JSONObject.NULL;
        }
        // The value must read as a whole number of millis, otherwise Long.parseLong throws.
        long millis = Long.parseLong(value.toString());
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class; it formats in
        // the JVM default zone.
        return new JSONObject().put("value", String.valueOf(millis)).put("display_value", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(millis)));
    }

    /** Doubles with two decimals, date-times as client objects, anything else as text. */
    public static Object getDisplayValue(Field field, Object value) {
        if (value == null || JSONObject.NULL.equals(value)) {
            // Unlike getClientDateTimeObj, a null value is returned as it came.
            return value;
        }
        FieldType type = field.getFieldType();
        if (type == FieldType.DOUBLE) {
            // Going through the decimal text, "2.345" becomes "2.35" with HALF_UP, and
            // toPlainString avoids exponent forms such as "1E+3".
            return new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
        // DATE fields get the same date-and-time display as DATETIME.
        if (type == FieldType.DATETIME || type == FieldType.DATE) {
            return getClientDateTimeObj(value);
        }
        return value.toString();
    }

    public static JSONObject getRefEntityPartialData(Entity entity, Long id) throws SDPAPIException {
        return APIFrameworkUtil.getRefEntityPartialData(entity, id);
    }

    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        // Merges with AND by default.
        return mergeCriteria(first, second, true);
    }

    /** and: true joins with AND, false with OR; a null side gives the other. */
    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean and) {
        // When both sides are null the result is null.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return and ? first.and(second) : first.or(second);
    }
}
