import com.alibaba.fastjson.JSONObject;
import com.example.androidokhttpsse.AndroidSSEModule;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.util.Map;

/** Example doing the uni-app runtime's part: creates the module, hands it a page, calls setAndroidSSE(url, auto_token, prompt) as the page would. */
public class PageExample {
    public static void main(String[] args) {
        AndroidSSEModule module = new AndroidSSEModule();
        module.mUniSDKInstance = new UniSDKInstance() {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                super.fireGlobalEventCallback(eventName, params);
                if (eventName.equals("onClose") || eventName.equals("onFailure")) System.exit(0);
            }
        };
        JSONObject object = new JSONObject();
        object.put(module.URL, args[0]);
        object.put(module.AUTO_TOKEN, args[1]);
        object.put(module.PROMPT, args[2]);
        module.setAndroidSSE(object, null);
    }
}
