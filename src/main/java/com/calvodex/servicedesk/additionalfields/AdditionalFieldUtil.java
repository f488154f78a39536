/*
 * Reads per-category settings for additional fields from the CONFIG_JSON column of EntityCategory,
 * falling back to fixed defaults. Every public call re-reads the table through getCategoryConfig.
 * Nothing is cached, so a changed row takes effect on the next call.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Settings of additional-field categories (table EntityCategory, CONFIG_JSON). Keys and
 * defaults: sline_char_limit 250, mline_char_limit 32000, option_entity "option",
 * save_as_text false, template_tables {template entity: {UDF table: template table}}.
 */
public class AdditionalFieldUtil {

    /**
     * Map.of builds an immutable map. template_tables has no default here, so getConfig gives null
     * for it when the category does not set it.
     */
    private static final Map<String, Object> DEFAULTS = Map.of("sline_char_limit", 250, "mline_char_limit", 32000, "option_entity", "option", "save_as_text", false);

    private static JSONObject getCategoryConfig(String category) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("EntityCategory", "NAME"), category, 0, false);
        Iterator<Row> rows = DataAccessUtil.getInstance().get("EntityCategory", criteria).getRows("EntityCategory");
        // Only the first matching row is used. No row, or a null or blank CONFIG_JSON, gives an
        // empty object, so every key falls back to its default.
        if (rows.hasNext()) {
            String config = rows.next().getString("CONFIG_JSON");
            if (config != null && !config.isBlank()) {
                return new JSONObject(config);
            }
        }
        return new JSONObject();
    }

    /**
     * The category's value for key, else the default, else null.
     */
    public static Object getConfig(String category, String key) throws Exception {
        JSONObject config = getCategoryConfig(category);
        // A key present in the stored JSON wins even when its value is JSON null, and that null is
        // returned instead of the default.
        return config.has(key) ? config.get(key) : DEFAULTS.get(key);
    }

    public static Map<String, String> getUDFTableVsTemplateTableMap(String category, String entityName) throws Exception {
        Map<String, String> map = new HashMap<>();
        // A missing template_tables, or no entry for the entity, gives an empty map.
        JSONObject tables = getCategoryConfig(category).optJSONObject("template_tables");
        JSONObject forEntity = tables == null ? null : tables.optJSONObject(entityName);
        if (forEntity != null) {
            for (String udfTable : forEntity.keySet()) {
                map.put(udfTable, forEntity.getString(udfTable));
            }
        }
        return map;
    }

    /**
     * Whether selections of the category's fields are stored as the option text.
     */
    public static boolean saveSelectableValueAsText(String category) throws Exception {
        Object value = getConfig(category, "save_as_text");
        // The value is read as text, so Boolean true or the text "true" in any case gives true;
        // anything else, such as "yes" or 1, gives false.
        return Boolean.parseBoolean(String.valueOf(value));
    }
}
