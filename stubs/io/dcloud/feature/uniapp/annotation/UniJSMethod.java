package io.dcloud.feature.uniapp.annotation;

/** Stand-in for the uni-app runtime: marks a module method that the page's JavaScript calls. */
public @interface UniJSMethod {
    boolean uiThread() default true;
}
