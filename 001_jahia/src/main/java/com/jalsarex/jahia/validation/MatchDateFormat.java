package com.jalsarex.jahia.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Asserts that the value property match the date format property value.
 *
 */
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = MatchDateFormatValidator.class)
@Documented
public @interface MatchDateFormat {

	// Used on a type; date() and format() are names of bean properties, not values, and
	// MatchDateFormatValidator reads both through BeanUtils, so the validated class needs getters
	// for them.
	String message() default "{validation.constraints.matchdateformat}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	String propertyName() default "";

    /**
     * @return date property, which will be checked for {@link #format()}.
     */
    String date();

	/**
	 * @return format property, which will hold the format the {@link #date()} will be matched to.
	 */
	String format();

	/**
	 * Defines several <code>@MatchDateFormat</code> annotations on the same element.
	 *
	 */
	@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	@Documented
	@interface List {

		// Lets one type carry several date and format pairs, each checked on its own.
		MatchDateFormat[] value();
	}
}
