package io.dcloud.feature.uniapp.common;

/** Stand-in for the uni-app runtime: a native module's base class, given its page instance by the runtime. */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
