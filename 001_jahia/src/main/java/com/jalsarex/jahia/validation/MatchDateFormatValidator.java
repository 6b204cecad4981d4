/*
 * Validates a bean as a whole by reading two of its properties, a date string and a date pattern.
 * The names of those properties come from the annotation in initialize, so initialize must run
 * before isValid. A blank value in either property, or any failure reading them, makes the bean
 * invalid. Otherwise the date must parse strictly and completely against the pattern.
 */
package com.jalsarex.jahia.validation;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchDateFormatValidator implements ConstraintValidator<MatchDateFormat, Object> {
	private static Logger logger = LoggerFactory.getLogger(MatchDateFormatValidator.class);

    private String dateFieldName;
    private String formatFieldName;

	@Override
	public void initialize(MatchDateFormat constraintAnnotation) {
		dateFieldName = constraintAnnotation.date();
		formatFieldName = constraintAnnotation.format();
	}

	@Override
	public boolean isValid(Object value, ConstraintValidatorContext context) {
        String date = null;
        String format = null;
		try {
			// BeanUtils returns the property as a string; an unknown property name throws, which
			// lands in the catch below and returns false.
			date = BeanUtils.getProperty(value, dateFieldName);
            format = BeanUtils.getProperty(value, formatFieldName);
            // TODO check if format is a valid one
			boolean result = StringUtils.isNotBlank(date) && StringUtils.isNotBlank(format);
            // A blank date or pattern counts as invalid here rather than being left to another
            // constraint.
            if (!result) {
                return false;
            }
		} catch (Exception e) {
			logger.error("Failed to validate field match", e);
			return false;
		}
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // The parse is strict and must read the whole string, so "2020-13-01" or "2020-01-01x"
        // fail with "yyyy-MM-dd".
        sdf.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return sdf.parse(date, position) != null && position.getIndex() == date.length();
	}

}
