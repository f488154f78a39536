/*
 * Static helpers that scan the entity's field map in definition order, so every first match
 * follows the order of entities.json. Only getFieldByName goes beyond the static fields: it falls
 * back to APIFrameworkUtil.getDynamicField.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Field lookups over an entity's definition.
 */
public class EntityFields {

    public static Map<String, Field> getFieldMap(Entity entity) {
        // Returns the entity's live map, so any changes show up in the entity.
        return entity.getFields();
    }

    public static List<Field> getFields(Entity entity) {
        // A new list, so changing it does not change the entity.
        return new ArrayList<>(entity.getFields().values());
    }

    /** A static field, else a dynamic (UDF) field of the entity, else null. */
    public static Field getFieldByName(Entity entity, String name) throws Exception {
        Field field = entity.getFieldByName(name);
        return field != null ? field : APIFrameworkUtil.getDynamicField(name, entity);
    }

    public static Field getFieldByColumnName(Entity entity, String columnName) {
        for (Field field : entity.getFields().values()) {
            // Matching ignores case and returns the first field in definition order; a null column
            // name always gives null.
            if (columnName != null && columnName.equalsIgnoreCase(field.getColumnName())) {
                return field;
            }
        }
        return null;
    }

    public static Field getIdentifierField(Entity entity) {
        return entity.getIdentifierField();
    }

    public static List<Field> getHtmlFields(Entity entity) {
        List<Field> list = new ArrayList<>();
        entity.getFields().values().stream().filter(Field::isHtml).forEach(list::add);
        return list;
    }

    public static boolean hasHtmlFields(Entity entity) {
        return !getHtmlFields(entity).isEmpty();
    }

    /** The identifier and the fields marked "partial": what a reference to a record shows. */
    public static List<Field> getPartialFields(Entity entity) {
        List<Field> list = new ArrayList<>();
        for (Field field : entity.getFields().values()) {
            // The identifier is compared by instance and included even without the partial flag,
            // at its position in the definition.
            if (field.isPartial() || field == entity.getIdentifierField()) {
                list.add(field);
            }
        }
        return list;
    }

    public static List<Field> getRefEntityFields(Entity entity) {
        List<Field> list = new ArrayList<>();
        entity.getFields().values().stream().filter(f -> f.getRefEntityName() != null).forEach(list::add);
        return list;
    }

    public static List<Field> getStandaloneCrudFields(Entity entity) {
        List<Field> list = new ArrayList<>();
        entity.getFields().values().stream().filter(Field::isStandaloneCRUD).forEach(list::add);
        return list;
    }

    /** The field of entity that refers to parent, or null. */
    public static Field getRelationshipField(Entity entity, Entity parent) {
        for (Field field : entity.getFields().values()) {
            // The entities are compared as instances, and when several fields refer to parent the
            // first one wins.
            if (parent != null && parent.equals(field.getRefEntity())) {
                return field;
            }
        }
        return null;
    }
}
