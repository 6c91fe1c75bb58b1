package io.dcloud.feature.uniapp.bridge;

/** Stand-in for the uni-app runtime: the page's callback handed to a module method. */
public interface UniJSCallback {
}
