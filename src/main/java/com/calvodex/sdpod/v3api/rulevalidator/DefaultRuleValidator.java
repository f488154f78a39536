/*
 * Routes each field name a rule names to one of two checks. A name that carries the context prefix
 * is checked against the processing entity; any other name goes to the rule entity's check
 * inherited from EntityRuleValidator.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Rules checked while an entity is processed. With a context (the processing entity's name when
 * the rule entity differs), "context.field" names a field of the processing entity.
 */
public class DefaultRuleValidator extends EntityRuleValidator {

    private final String context;

    public DefaultRuleValidator(Entity entity, EntityBeanObject currentBean, String context) throws SDPAPIException {
        // The holder is passed to the base class as null, because the base class keeps only the
        // entity.
        super(entity, null);
        this.context = context;
    }

    @Override
    public void validateField(String fieldName) throws SDPAPIException {
        // With context "request", the name "request.subject" is checked on the processing entity
        // as "subject". A bare "request" has no dot after it, so it falls to the base check.
        if (context != null && fieldName.startsWith(context + ".")) {
            // The full name is passed along so that an error reports "request.subject" rather than
            // the stripped path.
            validate(Entity.getByName(context), fieldName.substring(context.length() + 1), fieldName);
        } else {
            super.validateField(fieldName);
        }
    }
}
