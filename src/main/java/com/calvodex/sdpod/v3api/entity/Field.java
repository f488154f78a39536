/*
 * Wraps one field definition. The relational mapping is split into table and column once, at
 * construction; every other property is read from the JSON on each call, with defaults for missing
 * keys. Several answers derive from others: a field that refers to an entity defaults to
 * selectable and is typed as a reference, and a field without a usable mapping counts as a dummy
 * column.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A field of an entity, read from its definition: "name", "type", "display_name",
 * "display_type", "relational_mapping" ("TABLE.COLUMN"), "entity" (referenced entity),
 * "collection", "constraints" (mandatory, max-len, regex, only-num), "default", flags
 * (selectable, encrypted, internal, dummy, partial, read_only, nullable, standalone_crud,
 * add_reference_entity, udf_holder, save_as_attachment) and the UDF and attachment names.
 */
public class Field {

    protected final Entity entity;
    protected final JSONObject definition;
    private final String tableName;
    private final String columnName;

    public Field(Entity entity, JSONObject definition) {
        this.entity = entity;
        this.definition = definition;
        String mapping = definition.optString("relational_mapping", null);
        // "Table.COL" gives table Table and column COL, and the split is at the first dot, so
        // "A.B.C" gives A and B.C. A mapping without a dot, or one that starts with "null.",
        // leaves both null.
        if (mapping != null && mapping.contains(".") && !mapping.startsWith("null.")) {
            tableName = mapping.substring(0, mapping.indexOf('.'));
            columnName = mapping.substring(mapping.indexOf('.') + 1);
        } else {
            tableName = null;
            columnName = null;
        }
    }

    public JSONObject getDefinition() {
        return definition;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getName() {
        return definition.getString("name");
    }

    public String getType() {
        return definition.optString("type", "string");
    }

    public FieldType getFieldType() {
        FieldType type = FieldType.of(getType());
        // A referring field is reported as REFERED_FIELD whatever its declared type, except
        // MULTI_SELECT, which keeps its own type.
        return type != FieldType.MULTI_SELECT && getRefEntityName() != null ? FieldType.REFERED_FIELD : type;
    }

    public String getDisplayValue() {
        return definition.optString("display_name", null);
    }

    public String getDisplayType() {
        return definition.optString("display_type", null);
    }

    public String getGroup() {
        return definition.optString("field_group", null);
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getRefEntityName() {
        return definition.optString("entity", null);
    }

    public Entity getRefEntity() {
        String name = getRefEntityName();
        // Resolved through Entity.getByName on each call, so a name or a plural works and an
        // unknown name gives null.
        return name == null ? null : Entity.getByName(name);
    }

    public boolean isCollection() {
        return definition.optBoolean("collection");
    }

    public boolean isSelectable() {
        // Without an explicit flag, a field is selectable exactly when it refers to an entity.
        return definition.optBoolean("selectable", getRefEntityName() != null);
    }

    public boolean isEncrypted() {
        return definition.optBoolean("encrypted");
    }

    public boolean isInternal() {
        return definition.optBoolean("internal");
    }

    public boolean isDummyColumn() {
        // Also true for any field without a parsed table, whatever the flag says.
        return definition.optBoolean("dummy") || tableName == null;
    }

    public boolean isHtml() {
        return FieldType.of(getType()) == FieldType.HTML;
    }

    public boolean isNullable() {
        // Nullable unless the definition says false.
        return definition.optBoolean("nullable", true);
    }

    public boolean isPartial() {
        return definition.optBoolean("partial");
    }

    public boolean isReadOnly() {
        return definition.optBoolean("read_only");
    }

    public boolean isMandatory() {
        JSONObject constraints = getConstraints();
        return constraints != null && constraints.optBoolean("mandatory");
    }

    public JSONObject getConstraints() {
        Object constraints = definition.opt("constraints");
        // A constraints value that is not an object counts as absent, and isMandatory is then
        // false.
        return constraints instanceof JSONObject ? (JSONObject) constraints : null;
    }

    public Object getDefaultValue() {
        Object value = definition.opt("default");
        // "default" wins, and "default_value" is read only when "default" is missing.
        return value == null ? definition.opt("default_value") : value;
    }

    public boolean isStandaloneCRUD() {
        return definition.optBoolean("standalone_crud");
    }

    public boolean isAddRefEntityEnabled() {
        // Only presence counts, so even "add_reference_entity": false enables it.
        return definition.has("add_reference_entity");
    }

    public boolean isUDFFieldHolder() {
        return definition.optBoolean("udf_holder");
    }

    public String getUdfModuleName() {
        return definition.optString("udf_module", null);
    }

    public String getUdfTemplateTableName() {
        return definition.optString("udf_template_table", null);
    }

    public String getUdfTemplateTablePK() {
        return definition.optString("udf_template_table_pk", null);
    }

    public boolean saveAsAttachment() {
        return definition.optBoolean("save_as_attachment");
    }

    public String getAttachmetColumnName() {
        return definition.optString("attachment_column", null);
    }

    /** Character columns: strings, html, passwords and dates kept as text. */
    public boolean isStringInDB() {
        FieldType type = FieldType.of(getType());
        // Fields that refer to an entity are excluded even when their declared type is a string
        // type.
        return getRefEntityName() == null && (type == FieldType.STRING || type == FieldType.HTML || type == FieldType.PASSWORD);
    }

    public boolean isDynamicField() {
        return false;
    }

    public List<TupleProperty> getTuplePropertyList() {
        JSONArray tuples = definition.optJSONArray("tuple_properties");
        if (tuples == null) {
            return null;
        }
        // A new list on each call; null when tuple_properties is missing.
        List<TupleProperty> list = new ArrayList<>();
        for (int i = 0; i < tuples.length(); i++) {
            list.add(new TupleProperty(tuples.getJSONObject(i)));
        }
        return list;
    }

    @Override
    public String toString() {
        // For example "request.subject"; without an entity, just the field name.
        return (entity == null ? "" : entity.getName() + ".") + getName();
    }
}
