package com.draroza.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ViewInjector binds the field to the view of the first id; click and longClick make the activity
 * that view's listener.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ViewById {
    int[] value();

    boolean click() default false;

    boolean longClick() default false;
}
