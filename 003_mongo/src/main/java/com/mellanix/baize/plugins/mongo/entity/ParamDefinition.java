/*
 * Labels a parameter with a name and whether null is allowed; SOURCE retention keeps it out of
 * class files and reflection.
 */
package com.mellanix.baize.plugins.mongo.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER})
@Retention(RetentionPolicy.SOURCE)
public @interface ParamDefinition {

    boolean nullable() default true;

    String name() default "";
}
