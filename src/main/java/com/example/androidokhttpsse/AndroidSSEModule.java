/*
 * Opens a server-sent-events stream with OkHttp when the uni-app JS side asks for one, and
 * forwards each open, message, close and failure to JS as a global event named after the callback.
 * Each call to setAndroidSSE cancels the stream it started earlier before building the next one,
 * so at most one stream is live per module. sse_list holds the current event source, and every
 * listener method checks it so that sources which have since been replaced are ignored.
 */
package com.example.androidokhttpsse;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.sse.RealEventSource;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

public class AndroidSSEModule extends UniModule{

    /**
     * Key names looked up in the JSON object passed from JS.
     */
    public String URL="url";
    public String AUTO_TOKEN="auto_token";
    public String PROMPT="prompt";
    /**
     * Holds only the current source: it is cleared before each new one is added, so its size is
     * zero or one.
     */
    List<Object> sse_list=new ArrayList<>();
    OkHttpClient okHttpClient;
    RealEventSource realEventSource;
    public AndroidSSEModule(){

        // The long read timeout lets a stream stay quiet for up to ten minutes between events
        // before OkHttp fails it, while connecting must succeed within five seconds.
        okHttpClient =new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10,TimeUnit.MINUTES)
                .writeTimeout(10,TimeUnit.MINUTES)
                .build();
    }
    @UniJSMethod(uiThread = false)
    public void setAndroidSSE(JSONObject object, UniJSCallback callback) {

        // Runs on the second and later calls, and realEventSource is set whenever the list is
        // non-empty.
        if(sse_list.size()>0){
            sse_list.clear();
            realEventSource.cancel();
        }
        // A missing key yields null here, which String.valueOf below turns into the text "null".
        String url=object.getString(URL);
        String auto_token=object.getString(AUTO_TOKEN);
        String prompt=object.getString(PROMPT);

        // Query values are encoded so that characters like '&' or '#' in the prompt stay intact
        HttpUrl requestUrl = HttpUrl.get(String.valueOf(url)).newBuilder()
                .addQueryParameter("user", String.valueOf(auto_token))
                .addQueryParameter("prompt", String.valueOf(prompt))
                .build();
        // The token is sent twice: in the query as "user" and in the auth_token header.
        Request request = new Request.Builder()
                .url(requestUrl)
                .header("auth_token",String.valueOf(auto_token))
                .addHeader("Accept", "text/event-stream")
                .get()
                .build();
        EventSourceListener listener = new EventSourceListener() {
            @Override
            public void onOpen(EventSource eventSource, Response response) {
                super.onOpen(eventSource, response);
                // Callbacks run on OkHttp's threads, so a source cancelled by a later call may
                // still report, and this check drops it.
                if(!sse_list.contains(eventSource)) return;
                Map<String,Object> result=new HashMap<>();

                result.put("onOpen","SSE连接已建立");
                mUniSDKInstance.fireGlobalEventCallback("onOpen",result);
            }

            @Override
            public void onClosed(EventSource eventSource) {
                super.onClosed(eventSource);
                if(!sse_list.contains(eventSource)) return;
                Map<String,Object> result=new HashMap<>();

                result.put("onClose","SSE连接已关闭");
                mUniSDKInstance.fireGlobalEventCallback("onClose",result);
            }

            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                super.onEvent(eventSource, id, type, data);
                if(!sse_list.contains(eventSource)) return;
                Map<String,Object> result=new HashMap<>();

                // Only the data field reaches JS, and the event's id and type are discarded.
                result.put("onEvent",data);
                mUniSDKInstance.fireGlobalEventCallback("onEvent",result);
            }

            /**
             * 请求失败
             * */
            @Override
            public void onFailure(EventSource eventSource, Throwable t, Response response) {
                super.onFailure(eventSource, t, response);
                if(!sse_list.contains(eventSource)) return;
                Map<String,Object> result=new HashMap<>();

                result.put("onFailure","SSE连接失败");
                mUniSDKInstance.fireGlobalEventCallback("onFailure",result);
            }
        };
        realEventSource=new RealEventSource(request, listener);
        // Recording the source before it connects is what lets the next call cancel it, and its
        // listener drop what the source reports once it is no longer the recorded one.
        sse_list.add(realEventSource);
        // Connecting returns at once, and events then arrive through the listener.
        realEventSource.connect(okHttpClient);
    }
}
