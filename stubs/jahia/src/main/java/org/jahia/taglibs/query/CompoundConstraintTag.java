// Stand-in for the host CMS API: tag that ANDs the constraints of its nested tags into the query.
package org.jahia.taglibs.query;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.query.qom.Constraint;
import javax.servlet.jsp.JspException;

public class CompoundConstraintTag extends QOMBuildingTag {

    private List<Constraint> constraints = new ArrayList<Constraint>();

    public void addConstraint(Constraint constraint) {
        constraints.add(constraint);
    }

    @Override
    public int doEndTag() throws JspException {
        try {
            Constraint result = null;
            for (Constraint c : constraints) {
                result = result == null ? c : getQOMFactory().and(result, c);
            }
            if (result != null) {
                CompoundConstraintTag parent = (CompoundConstraintTag) findAncestorWithClass(this, CompoundConstraintTag.class);
                if (parent != null) {
                    parent.addConstraint(result);
                } else {
                    getQOMBuilder().andConstraint(result);
                }
            }
        } catch (RepositoryException e) {
            throw new JspException(e);
        } finally {
            resetState();
        }
        return EVAL_PAGE;
    }

    @Override
    protected void resetState() {
        constraints = new ArrayList<Constraint>();
        super.resetState();
    }
}
