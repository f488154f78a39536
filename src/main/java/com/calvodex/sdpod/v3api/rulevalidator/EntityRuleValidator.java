/*
 * Checks rule field names against an entity's fields. Dotted paths are walked through reference
 * fields recursively, and the whole name is reported at the first unknown segment. Subclasses
 * reuse the static validate with a different starting entity.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * A rule on an entity may name its fields, and "field.sub" for a field of a referenced entity.
 * Unknown names fail with 4001 and the name.
 */
public class EntityRuleValidator implements RuleValidator {

    protected final Entity entity;

    public EntityRuleValidator(Entity entity, EntityDOHolder holder) {
        this.entity = entity;
    }

    /**
     * Without an entity (a selectable dynamic field whose options entity the handler supplies)
     * names are checked when the rule is converted.
     */
    @Override
    public void validateField(String fieldName) throws SDPAPIException {
        if (entity != null) {
            validate(entity, fieldName, fieldName);
        }
    }

    /**
     * Example "owner.name": the head "owner" must be a field of on; if it refers to an entity,
     * validate recurses with "name" on that entity, still carrying "owner.name" for the error.
     */
    protected static void validate(Entity on, String path, String fullName) throws SDPAPIException {
        int dot = path.indexOf('.');
        // A ":suffix" on a segment is dropped before the lookup, so "status:x" checks the field
        // "status".
        String head = (dot < 0 ? path : path.substring(0, dot)).split(":")[0];
        Field field = on.getFieldByName(head);
        if (field == null) {
            throw new SDPAPIException(4001, fullName);
        }
        // When the field has no referenced entity, whatever follows the dot is not looked at.
        if (dot >= 0 && field.getRefEntity() != null) {
            validate(field.getRefEntity(), path.substring(dot + 1), fullName);
        }
    }
}
