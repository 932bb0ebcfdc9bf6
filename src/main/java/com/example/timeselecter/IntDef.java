package com.example.timeselecter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Denotes that the element annotated with an annotation carrying this
 * annotation should be one of the constants listed in <code>value</code>.
 * Applies to annotation types and is kept in source only.
 */
@Target({ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.SOURCE)
public @interface IntDef {

    /**
     * Defines the allowed constants for this element.
     */
    long[] value() default {};

    /**
     * Defines whether the constants can be used as a flag, or just as an enum (the default).
     */
    boolean flag() default false;
}
