/*
 * Maps each kind of user-defined field to its stored name, its API name, the type the API uses for
 * its values, and whether it takes its value from a fixed list. getFieldType turns any accepted
 * spelling back into a constant: it normalises the input, then compares it with each constant in
 * declaration order.
 */
package com.calvodex.common.util;

import java.util.Locale;

/**
 * Constants of custom modules and their user-defined fields.
 */
public class CustomModuleConstants {

    /**
     * Types of user-defined fields. FIELD_TYPE in ColumnAliases holds the field name
     * ("single_line", "pick_list", ...); getFieldType also accepts the constant name, the
     * legacy API prefix and spaced forms ("Single Line").
     */
    public enum CustomFieldType {
        /**
         * Arguments are fieldName, apiName, apiType and selectable. Several types share an
         * apiType, so apiType alone does not identify a field type.
         */
        SINGLE_LINE("single_line", "udf_sline", "string", false),
        MULTI_LINE("multi_line", "udf_mline", "string", false),
        PICK_LIST("pick_list", "udf_pick", "string", true),
        RADIO("radio", "udf_radio", "string", true),
        MULTI_SELECT("multi_select", "udf_multiselect", "multi_select", true),
        CHECK_BOX("check_box", "udf_checkbox", "multi_select", true),
        NUMERIC("numeric", "udf_long", "long", false),
        DECIMAL("decimal", "udf_double", "double", false),
        PERCENT("percent", "udf_percent", "double", false),
        DATE("date", "udf_date", "date", false),
        DATE_TIME("date_time", "udf_datetime", "datetime", false),
        BOOLEAN("boolean", "udf_boolean", "boolean", false),
        EMAIL("email", "udf_email", "string", false),
        PHONE("phone", "udf_phone", "string", false),
        URL("url", "udf_url", "string", false),
        COLOR("color", "udf_color", "string", false),
        HTML("html", "udf_html", "html", false),
        ATTACHMENT("attachment", "udf_attachment", "refered_field", false);

        private final String fieldName;
        private final String apiName;
        private final String apiType;
        private final boolean selectable;

        CustomFieldType(String fieldName, String apiName, String apiType, boolean selectable) {
            this.fieldName = fieldName;
            this.apiName = apiName;
            this.apiType = apiType;
            this.selectable = selectable;
        }

        public String getFieldName() {
            return fieldName;
        }

        public String getApiName() {
            return apiName;
        }

        public String getApiType() {
            return apiType;
        }

        public boolean isSelectable() {
            return selectable;
        }

        public static CustomFieldType getFieldType(String stored) {
            // The input is trimmed, lower-cased with the root locale so the default locale's case
            // rules cannot alter letters, and has spaces and hyphens turned into underscores. For
            // example, " Date-Time " becomes date_time and matches DATE_TIME. null becomes the
            // empty string, which matches no constant.
            String key = stored == null ? "" : stored.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
            for (CustomFieldType type : values()) {
                // The constant name is compared ignoring case because key is already lower case
                // while the names are upper case.
                if (type.fieldName.equals(key) || type.apiName.equals(key) || type.name().equalsIgnoreCase(key)) {
                    return type;
                }
            }
            // Unknown input, null included, ends in IllegalArgumentException, never in a null
            // result.
            throw new IllegalArgumentException("Unknown field type " + stored);
        }
    }
}
