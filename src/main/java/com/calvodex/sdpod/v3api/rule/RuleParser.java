/*
 * Builds an Expression tree from JSON criteria: parseObject turns one item into a condition, and
 * parseArray folds a list of items into a left-leaning chain of LogicalOperators. The optional
 * validator sees every field name before its condition is built. Any malformed item fails with
 * SDPAPIException 4001 for "criteria".
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses rules written like v3 search_criteria.
 * A condition is {"field": "status.name", "condition": "is", "value": "Open"} ("values" for a list).
 * An array joins its items left to right, each item by its own "logical_operator" ("and" when
 * absent). An item with "children" is the item itself (when it has a field) followed by its
 * children; a group without a field, {"logical_operator": "or", "children": [...]}, gives its
 * operator to children that carry none.
 */
public class RuleParser {

    public static Rule getRule(JSONObject json, RuleValidator validator) throws SDPAPIException {
        return new Rule(parseObject(json, validator));
    }

    public static Rule getRule(JSONArray json, RuleValidator validator) throws SDPAPIException {
        return new Rule(parseArray(json, validator, null, "and"));
    }

    private static Expression parseArray(JSONArray items, RuleValidator validator, Expression first, String defaultOp) throws SDPAPIException {
        Expression result = first;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                throw new SDPAPIException(4001, "criteria");
            }
            Expression expr = parseObject(item, validator);
            // The first item's own operator is ignored, and there is no precedence: a, then b with
            // "or", then c gives (a or b) and c.
            result = result == null ? expr : new LogicalOperator(item.optString("logical_operator", defaultOp), result, expr);
        }
        return result;
    }

    private static Expression parseObject(JSONObject item, RuleValidator validator) throws SDPAPIException {
        Expression self = null;
        if (item.has("field")) {
            String field = item.optString("field");
            String condition = item.optString("condition", "is");
            if (field.isEmpty()) {
                throw new SDPAPIException(4001, "criteria");
            }
            if (validator != null) {
                validator.validateField(field);
            }
            // "values" wins over "value" when both are present.
            self = new ConditionalOperator(new Variable(field), condition, BaseType.getBaseType(item.has("values") ? item.opt("values") : item.opt("value")));
        }
        JSONArray children = item.optJSONArray("children");
        if (children == null || children.isEmpty()) {
            // An item with neither a field nor non-empty children is rejected, and an empty
            // children array counts as none.
            if (self == null) {
                throw new SDPAPIException(4001, "criteria");
            }
            return self;
        }
        // Besides being the default between its children, a field-less group's logical_operator
        // also joins the whole group to the items before it in the enclosing array. When the item
        // has a field, its children default to "and".
        return parseArray(children, validator, self, self == null ? item.optString("logical_operator", "and") : "and");
    }
}
