package com.jalsarex.jahia.taglib;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

import javax.servlet.jsp.JspException;

import org.jahia.services.render.RenderContext;
import org.jahia.taglibs.jcr.AbstractJCRTag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tag that formats a price, in whole units of the currency, for the page locale and puts the text
 * under the page attribute var. Without var nothing is set.
 */
public class PriceFormatTagLib extends AbstractJCRTag {

    protected static final Logger logger = LoggerFactory.getLogger(PriceFormatTagLib.class);

    private long price;
    private String currencyCode;
    private String var;

    @Override
    public int doStartTag() throws JspException {
        if (var != null) {
            RenderContext renderContext = getRenderContext();
            Locale locale = renderContext != null ? renderContext.getMainResourceLocale() : pageContext.getRequest().getLocale();
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(locale);
            if (currencyCode != null) {
                try {
                    numberFormat.setCurrency(Currency.getInstance(currencyCode));
                } catch (IllegalArgumentException ex) {
                    // An unknown code keeps the locale's currency.
                    logger.error(ex.getMessage(), ex);
                }
            }
            pageContext.setAttribute(var, numberFormat.format(price));
        }
        return SKIP_BODY;
    }

    @Override
    public int doEndTag() throws JspException {
        price = 0;
        currencyCode = null;
        var = null;
        resetState();
        return super.doEndTag();
    }

    public void setPrice(long price) {
        this.price = price;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setVar(String var) {
        this.var = var;
    }
}
