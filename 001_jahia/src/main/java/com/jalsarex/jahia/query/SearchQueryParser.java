/*
 * Turns a JCR query on transactions into search parameters for a server URL; callers can also set
 * the same fields through the setters. While the base parser walks the query, equality comparisons
 * give the transaction uuid, status and amount, and comparisons on transactionDate bound the date
 * range. addToServerUrl then writes only the fields that are set. Full-text, descendant and
 * ordering constraints are ignored.
 */
package com.jalsarex.jahia.query;

import com.jalsarex.jahia.client.url.ServerUrlGet;

import java.util.Calendar;

import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.qom.PropertyValue;
import javax.jcr.query.qom.QueryObjectModelConstants;

public class SearchQueryParser extends QueryParser {


    private String transactionUuid;
    private Long amount;
    /**
     * Lower bound, taken from transactionDate >=; endDate is the upper bound, from <=. Strict >
     * and < comparisons are ignored.
     */
    private Calendar startDate;
    private Calendar endDate;
    private String transactionStatus;

    public SearchQueryParser() {}

    public String getTransactionUuid() {
        return transactionUuid;
    }

    public void setTransactionUuid(String transactionUuid) {
        this.transactionUuid = transactionUuid;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public Calendar getEndDate() {
        return endDate;
    }

    public void setEndDate(Calendar endDate) {
        this.endDate = endDate;
    }

    public String getTransactionStatus() {
        return transactionStatus;
    }

    public void setTransactionStatus(String transactionStatus) {
        this.transactionStatus = transactionStatus;
    }

    @Override
    public void discoverFullTextSearchConstraint(PropertyValue propertyValue, Value value) throws RepositoryException {

    }

    @Override
    public void discoverComparisonConstraint(PropertyValue propertyValue, String operator, Value value) throws RepositoryException {
        if ("transactionUuid".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.transactionUuid = value.getString();
        }
        // The query property status is kept as transactionStatus and sent as transaction_status.
        if ("status".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.transactionStatus = value.getString();
        }

        if ("amount".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_EQUAL_TO.equals(operator)) {
            this.amount = value.getLong();
        }

        if ("transactionDate".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_GREATER_THAN_OR_EQUAL_TO.equals(operator)) {
            // Uses value.getDate directly, without the string fallback of the base class getDate,
            // so the literal must convert to a JCR date.
            this.startDate = value.getDate();
        }

        if ("transactionDate".equals(propertyValue.getPropertyName()) && QueryObjectModelConstants.JCR_OPERATOR_LESS_THAN_OR_EQUAL_TO.equals(operator)) {
            this.endDate = value.getDate();
        }
    }

    @Override
    public void discoverDescendantConstraint(String selectorName, String ancestorPath) throws RepositoryException {

    }

    @Override
    public void discoverOrdering(PropertyValue propertyValue, String order) throws RepositoryException {

    }

    /**
     * Parameter names are in snake case and differ from the query property names; each parameter
     * is skipped while its field is null.
     */
    public void addToServerUrl(ServerUrlGet url) {
        if (transactionUuid != null) {
            url.addParam("transaction_uuid", transactionUuid);
        }
        if (amount != null) {
            url.addParam("amount", amount);
        }
        if (startDate != null) {
            // Each bound is split into a date and a time parameter; e.g. a start at 9:05 pm gives
            // that day as yyyy-MM-dd and start_time 21:05, with seconds dropped.
            url.addParam("start_date", startDate, "yyyy-MM-dd");
            url.addParam("start_time", startDate, "HH:mm");
        }
        if (endDate != null) {
            url.addParam("end_date", endDate, "yyyy-MM-dd");
            url.addParam("end_time", endDate, "HH:mm");
        }
        if (transactionStatus != null) {
            url.addParam("transaction_status", transactionStatus);
        }
    }
}
