/*
 * Rule tree nodes turn themselves into Criteria recursively, and LogicalOperator treats a null
 * result as no constraint from that side.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.adventnet.ds.query.Criteria;

/**
 * A node of a parsed rule: a condition or a logical group of two nodes.
 */
public interface Expression {

    Criteria toCriteria(AbstractEntityHandler.EntityCriteriaRuleConvertor convertor) throws Exception;
}
