/*
 * Joins the Criteria of two sub-expressions with or, or with and for any other operator text,
 * evaluating the left side before the right.
 */
package com.calvodex.sdpod.v3api.rule;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;

/**
 * "and" / "or" of two expressions.
 */
public class LogicalOperator implements Expression {

    private final boolean or;
    private final Expression left;
    private final Expression right;

    public LogicalOperator(String operator, Expression left, Expression right) {
        // Only "or", in any case, selects or; "and", "AND", an empty word or an unknown word all
        // mean and.
        this.or = "or".equalsIgnoreCase(operator);
        this.left = left;
        this.right = right;
    }

    public Expression getLeftOperand() {
        return left;
    }

    public Expression getRightOperand() {
        return right;
    }

    @Override
    public Criteria toCriteria(AbstractEntityHandler.EntityCriteriaRuleConvertor convertor) throws Exception {
        Criteria l = left.toCriteria(convertor);
        Criteria r = right.toCriteria(convertor);
        if (l == null || r == null) {
            // If one side is null the other side is returned alone, and if both are null the
            // result is null.
            return l == null ? r : l;
        }
        return or ? l.or(r) : l.and(r);
    }
}
