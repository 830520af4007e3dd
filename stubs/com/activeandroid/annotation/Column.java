// Stand-in for ActiveAndroid (not served here): maps a Model field to a column.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field of a Model class (or of its superclasses) as a stored column. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * Only name is supported in this stub; ActiveAndroid's Column also takes options such as
     * notNull, unique and onDelete.
     */
    String name();
}
