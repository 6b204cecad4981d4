/*
 * Turns the facets selected in the "activefacets" request parameter into JCR query constraints
 * when the tag ends. FacetActiveList builds the constraints and calls back into comparison on this
 * tag to create each one. Each constraint is added to the nearest enclosing CompoundConstraintTag
 * if there is one; otherwise it is ANDed into the query builder.
 */
package com.jalsarex.jahia.taglib;

import com.jalsarex.jahia.model.FacetActiveList;

import java.util.Collections;
import java.util.List;

import javax.jcr.query.qom.Constraint;
import javax.jcr.query.qom.Literal;
import javax.jcr.query.qom.PropertyValue;
import javax.servlet.jsp.JspException;

import org.jahia.taglibs.query.CompoundConstraintTag;
import org.jahia.taglibs.query.QOMBuildingTag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper to build query on a specific handle
 */
public class FacetsQueryTagLib extends QOMBuildingTag {

    /**
     * The logger
     */
    protected static final Logger logger = LoggerFactory.getLogger(FacetsQueryTagLib.class);

    /**
     * The listFacet identifier
     */
    private String listFacetIdentifier;

    /** (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    public final int doEndTag() throws JspException {
        // Any failure is rethrown as a JspException, and resetState runs in every case, even when
        // an exception is thrown.
        try {
            CompoundConstraintTag compoundConstraintTag = (CompoundConstraintTag) findAncestorWithClass(this, CompoundConstraintTag.class);
            List<Constraint> list = getConstraints();
            for (Constraint c : list) {
                // The ancestor is looked up once; when it is null, the constraints are ANDed
                // directly into the query being built.
                if (compoundConstraintTag !=null ) {
                    compoundConstraintTag.addConstraint(c);
                } else {
                    getQOMBuilder().andConstraint(c);
                }
            }
        } catch (Exception e) {
            throw new JspException(e);
        } finally {
            resetState();
        }
        return EVAL_PAGE;
    }

    /**
     * Extract the constraint corresponding to the facet
     * @return The constraints
     * @throws Exception If error occured
     */
    private List<Constraint> getConstraints() throws Exception {
        try {
            FacetActiveList activeList = new FacetActiveList(this.pageContext.getRequest().getParameter("activefacets"));
            // A ClassCastException while building the constraints is treated as having no active
            // facets, so the query is left unchanged.
            return activeList.getConstraints(this);
        } catch (ClassCastException e ) {
            return Collections.<Constraint>emptyList();
        }
    }

    /**
     * Helper
     */
    public Constraint comparison(String propertyName, String operator, String value)
            throws Exception {
        // Compares the given property of the current selector with a literal created from the
        // string value; operator must be one of the JCR QOM operator names.
        final PropertyValue operand1 = getQOMFactory().propertyValue(getSelectorName(), propertyName);
        final Literal operand2 = getQOMFactory().literal(getQOMBuilder().getValueFactory().createValue(value));
        return getQOMFactory().comparison(operand1, operator, operand2);
    }

    /**
     * Accessors
     */
    public String getListFacetIdentifier() {
        return listFacetIdentifier;
    }

    public void setListFacetIdentifier(String listFacetIdentifier) {
        this.listFacetIdentifier = listFacetIdentifier;
    }
}
