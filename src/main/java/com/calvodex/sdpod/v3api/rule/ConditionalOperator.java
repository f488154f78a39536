/*
 * The leaf of a parsed rule, which turns one field, condition and value into Criteria through the
 * entity's convertor.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;

/**
 * One condition: field (left), condition name as in v3 search criteria ("is", "contains", ...),
 * value (right).
 */
public class ConditionalOperator implements Expression {

    private final Variable left;
    private final String condition;
    private final BaseType right;

    public ConditionalOperator(Variable left, String condition, BaseType right) {
        this.left = left;
        this.condition = condition;
        this.right = right;
    }

    public Variable getLeftOperand() {
        return left;
    }

    @Override
    public Criteria toCriteria(AbstractEntityHandler.EntityCriteriaRuleConvertor convertor) throws Exception {
        // The condition text is not checked here; the convertor interprets it, and it gets null
        // for a JSON null value or an Object[] for a "values" list.
        return convertor.getCriteria(left.getName(), condition, right.getValue());
    }
}
