/*
 * Declares the single callback a rule parser invokes for each named field; implementations reject
 * a name by throwing SDPAPIException.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.SDPAPIException;

/**
 * Checks each field a rule names while the rule is parsed.
 */
public interface RuleValidator {

    void validateField(String fieldName) throws SDPAPIException;
}
