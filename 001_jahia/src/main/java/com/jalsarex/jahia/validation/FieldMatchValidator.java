/*
 * Bean Validation calls initialize once with the annotation, then isValid on the annotated object;
 * both properties are read as strings through BeanUtils and compared.
 */
package com.jalsarex.jahia.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Valid when both named properties are null or equal.
 */
public class FieldMatchValidator implements ConstraintValidator<FieldMatch, Object> {
	private static Logger logger = LoggerFactory.getLogger(FieldMatchValidator.class);

    private String firstFieldName;
    private String secondFieldName;

	@Override
	public void initialize(FieldMatch constraintAnnotation) {
		firstFieldName = constraintAnnotation.first();
		secondFieldName = constraintAnnotation.second();
	}

	@Override
	public boolean isValid(Object value, ConstraintValidatorContext context) {
		try {
			String first = BeanUtils.getProperty(value, firstFieldName);
			String second = BeanUtils.getProperty(value, secondFieldName);
			// The comparison is of the string forms, so an Integer 5 and a String "5" match.
			return first == null ? second == null : first.equals(second);
		} catch (Exception e) {
			// Any read failure, such as a misspelled property name, is logged and counts as a
			// mismatch.
			logger.error("Failed to validate field match", e);
			return false;
		}
	}

}
