package com.jalsarex.jahia.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Asserts that the text property is at least as long as the length property value.
 *
 */
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = MinLengthValidator.class)
@Documented
public @interface MinLength {

	String message() default "{validation.constraints.minlength}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	String propertyName() default "";

	/**
	 * @return text property, whose length is checked.
	 */
	String text();

	/**
	 * @return length property, which holds the minimum length of {@link #text()}.
	 */
	String length();

	/**
	 * Defines several <code>@MinLength</code> annotations on the same element.
	 *
	 */
	@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
	@Retention(RetentionPolicy.RUNTIME)
	@Documented
	@interface List {

		MinLength[] value();
	}
}
