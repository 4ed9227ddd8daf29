package com.ericsson.android.eda.edalib.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an activity whose WebViews EDAWebClient measures: all of them (ALL), or only the fields
 * marked with {@link EDAView} (MARKED).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EDA {

    enum ViewTarget {
        ALL,
        MARKED
    }

    ViewTarget views() default ViewTarget.ALL;
}
