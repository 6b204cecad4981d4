/*
 * Checks that a text property of the bean is at least as long as the number held in a second
 * property, both named by the annotation. It passes when the text is blank, when the length is
 * null, or when reading the properties fails, so it only rejects a present text that is too short.
 */
package com.jalsarex.jahia.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinLengthValidator implements ConstraintValidator<MinLength, Object> {
	private static Logger logger = LoggerFactory.getLogger(MinLengthValidator.class);

    private String textFieldName;
    private String lengthFieldName;

	@Override
	public void initialize(MinLength constraintAnnotation) {
		textFieldName = constraintAnnotation.text();
		lengthFieldName = constraintAnnotation.length();
	}

	@Override
	public boolean isValid(Object value, ConstraintValidatorContext context) {
		try {
			String text = BeanUtils.getProperty(value, textFieldName);
			Object length = new PropertyUtilsBean().getNestedProperty(value, lengthFieldName);
			// The length is read as an object and cast to Integer; for example "abc" fails with
			// length 5 and passes with length 3.
			return (StringUtils.isBlank(text) || length == null || text.length() >= ((Integer) length).intValue());
		} catch (Exception e) {
			logger.error("Failed to validate min length", e);
			return true;
		}
	}

}
