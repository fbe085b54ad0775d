/*
 * Runtime-retained annotation for methods that carries one required class value for reflective
 * readers.
 */
package com.telvonia.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface Formatter {
	Class<?> value();
}
