package io.dcloud.feature.uniapp.common;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/** Stand-in for the uni-app runtime's page instance: prints each global event, one line an event. */
public class UniSDKInstance {
    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        System.out.println(eventName + " " + JSON.toJSONString(params));
    }
}
