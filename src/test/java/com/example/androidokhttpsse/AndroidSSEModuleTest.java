/*
 * Tests drive AndroidSSEModule against a local MockWebServer and check the page events it fires
 * and the request it sends. An instance initializer swaps the module's page instance for one that
 * records each fired event as text in a queue. The call helper builds the page's JSON argument,
 * starts the stream, then waits for a fixed number of events, so each test states exactly which
 * events must arrive and in what order.
 */
package com.example.androidokhttpsse;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Rule;
import org.junit.Test;

public class AndroidSSEModuleTest {
    /**
     * As a JUnit rule, the server starts before each test and shuts down after it.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final AndroidSSEModule module = new AndroidSSEModule();

    {
        module.mUniSDKInstance = new UniSDKInstance() {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                // Each event is recorded as its name plus the parameter stored under that same
                // name.
                events.add(eventName + " " + params.get(eventName));
            }
        };
    }

    private List<String> call(String prompt, int count) throws InterruptedException {
        JSONObject object = new JSONObject();
        object.put(module.URL, server.url("/chat").toString());
        object.put(module.AUTO_TOKEN, "token");
        object.put(module.PROMPT, prompt);
        module.setAndroidSSE(object, null);
        List<String> taken = new ArrayList<>();
        // poll gives null after five seconds, so a missing event shows up as "null" in the
        // asserted list instead of hanging the test.
        for (int i = 0; i < count; i++) taken.add(events.poll(5, TimeUnit.SECONDS));
        return taken;
    }

    private static MockResponse stream(String body) {
        return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(body);
    }

    @Test
    public void streamsEachEventThenCloses() throws Exception {
        server.enqueue(stream("data: hello\n\ndata: world\n\n"));
        // The prompt holds & and #, so it only arrives intact if it is encoded as one query value.
        assertEquals("[onOpen SSE连接已建立, onEvent hello, onEvent world, onClose SSE连接已关闭]",
                call("a&b #c", 4).toString());
        RecordedRequest request = server.takeRequest();
        assertEquals("token", request.getRequestUrl().queryParameter("user"));
        assertEquals("a&b #c", request.getRequestUrl().queryParameter("prompt"));
        assertEquals("token", request.getHeader("auth_token"));
        assertEquals("text/event-stream", request.getHeader("Accept"));
        server.enqueue(stream(""));
        module.setAndroidSSE(new JSONObject().fluentPut(module.URL, server.url("/chat").toString()), null);
        // With no AUTO_TOKEN set, the header is sent as the text "null".
        assertEquals("null", server.takeRequest().getHeader("auth_token"));
    }

    @Test
    public void restartCancelsRunningStream() throws Exception {
        // Each "data: old\n\n" event is 11 bytes, so throttling to 11 bytes a second releases one
        // event a second and leaves the first stream still open when the second call starts.
        server.enqueue(stream("data: old\n\ndata: old\n\ndata: old\n\n").throttleBody(11, 1, TimeUnit.SECONDS));
        server.enqueue(stream("data: new\n\n"));
        assertEquals("[onOpen SSE连接已建立, onEvent old]", call("first", 2).toString());
        // The exact list requires that the first stream adds no further "old" events and no
        // onClose once the second call has started.
        assertEquals("[onOpen SSE连接已建立, onEvent new, onClose SSE连接已关闭]", call("second", 3).toString());
    }

    @Test
    public void failureReachesPage() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("[onFailure SSE连接失败]", call("x", 1).toString());
        // Once the server is shut down the connection itself fails, which must also reach the page
        // as onFailure.
        server.shutdown();
        assertEquals("[onFailure SSE连接失败]", call("x", 1).toString());
    }
}
