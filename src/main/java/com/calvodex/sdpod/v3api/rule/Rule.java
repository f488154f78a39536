/*
 * Holds the root of a parsed rule tree and converts it into Criteria through an entity's
 * convertor.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;

/**
 * A parsed rule (see RuleParser for the JSON forms).
 */
public class Rule {

    private final Expression expression;

    public Rule(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * Each condition becomes the convertor's criteria; groups are joined with and / or.
     */
    public Criteria getAsCriteria(AbstractEntityHandler.EntityCriteriaRuleConvertor convertor) throws Exception {
        // A rule parsed from an empty array has no expression, so it yields null criteria rather
        // than an exception.
        return expression == null ? null : expression.toCriteria(convertor);
    }
}
