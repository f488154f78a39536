/*
 * Wraps one rule literal after normalize has reduced JSON values to a small set of Java types. The
 * criteria convertor therefore sees Long rather than Integer or BigInteger, and null rather than
 * JSONObject.NULL.
 */
package com.calvodex.sdpod.v3api.rule;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A literal of a rule. JSON null becomes null, integral numbers become Long, other numbers
 * Double, arrays Object[] of such values; strings, booleans and objects stay as they are.
 */
public class BaseType {

    private final Object value;

    private BaseType(Object value) {
        this.value = value;
    }

    public static BaseType getBaseType(Object raw) {
        return new BaseType(normalize(raw));
    }

    private static Object normalize(Object raw) {
        if (raw == null || JSONObject.NULL.equals(raw)) {
            return null;
        }
        if (raw instanceof Integer || raw instanceof Short || raw instanceof Byte || raw instanceof BigInteger) {
            return ((Number) raw).longValue();
        }
        if (raw instanceof Float || raw instanceof BigDecimal) {
            BigDecimal dec = new BigDecimal(raw.toString());
            // Whole numbers within the long range become Long. BigDecimal "1E+3" has scale -3 and
            // gives 1000L, while Float 2.0 prints as "2.0" with scale 1 and gives 2.0 as a Double.
            return dec.scale() <= 0 && dec.abs().compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) <= 0 ? (Object) dec.longValue() : (Object) dec.doubleValue();
        }
        if (raw instanceof JSONArray) {
            JSONArray arr = (JSONArray) raw;
            Object[] values = new Object[arr.length()];
            for (int i = 0; i < values.length; i++) {
                // Nested arrays are normalized recursively, so they too become Object[].
                values[i] = normalize(arr.opt(i));
            }
            return values;
        }
        return raw;
    }

    public Object getValue() {
        return value;
    }
}
