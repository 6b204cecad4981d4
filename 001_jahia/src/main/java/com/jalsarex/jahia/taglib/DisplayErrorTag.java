/*
 * Body tag that repeats its body once per error message stored in the session under the action
 * name plus .errors, then under the action name plus .server.errors. Each message goes into the
 * page attribute named by var, or err when none is given. Messages are removed from the session's
 * own lists as they are shown, so each appears once.
 */
package com.jalsarex.jahia.taglib;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class DisplayErrorTag extends BodyTagSupport {
	private static final long serialVersionUID = -3964969475922330433L;
	private String var;
	private String action;
	private List<String> listErrors;
	private List<String> listServerErrors;
	
	@Override
	public int doStartTag() throws JspException {
		if(var == null || "".equals(var)){
			var = "err";
		}
		listErrors = (List<String>)pageContext.getSession().getAttribute(action + ".errors");
        if (listErrors == null) {
            listErrors = new ArrayList<String>();
        }
        pageContext.getSession().getAttribute(action + ".errors");
        listServerErrors = (List<String>)pageContext.getSession().getAttribute(action + ".server.errors");
        if (listServerErrors == null) {
        	listServerErrors = new ArrayList<String>();
        }
        return handleErrors(SKIP_BODY, EVAL_BODY_INCLUDE);
	}
    
    @Override
    public int doAfterBody() throws JspException {
        return handleErrors(SKIP_BODY, EVAL_BODY_AGAIN);
    }
    
    /**
     * Shows the next message or ends the loop, draining listErrors before listServerErrors. With
     * errors [a] and server errors [b], the start shows a, the first doAfterBody shows b and the
     * next returns SKIP_BODY.
     */
    private int handleErrors(int noError, int errors) {
        if (!hasErrorsToDisplay()) {
            return noError;
        } else {
            String v = listErrors.size() > 0 ? listErrors.remove(0) : listServerErrors.remove(0);
            pageContext.setAttribute(var, v);
            return errors;
        }
    }
    
    @Override
    public int doEndTag() throws JspException {
    	listErrors = null;
    	listServerErrors = null;
    	// The attribute is removed so the last message does not stay visible after the tag.
    	pageContext.removeAttribute(var);
    	return super.doEndTag();
    }
    
    private boolean hasErrorsToDisplay() {
        return listErrors.size() > 0 || listServerErrors.size() > 0;
    }
    
	public void setVar(String var) {
		this.var = var;
	}

	public void setAction(String action) {
		this.action = action;
	}
}
