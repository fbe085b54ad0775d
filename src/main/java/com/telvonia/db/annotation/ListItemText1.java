/*
 * Runtime-retained marker annotation for methods; it has no values, only its presence counts.
 */
package com.telvonia.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value=ElementType.METHOD)
public @interface ListItemText1 {

}
