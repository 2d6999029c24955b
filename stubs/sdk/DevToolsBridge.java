/*
 * Stand-in for the analytics SDK's DevTools bridge (the SDK can't be had here). While enabled, the
 * SDK's notifications are published on bus.EventBus as (topic, JSON data with the "appId"). With no
 * SDK in this build, tests play the SDK through send().
 */
package sdk;

import bus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public final class DevToolsBridge {
    private static volatile boolean enabled;

    private DevToolsBridge() {}

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /** The SDK's notification of [topic] for the app [appId]; dropped while the bridge is off. */
    public static void send(String topic, String appId, JSONObject data) {
        if (!enabled) {
            return;
        }
        try {
            JSONObject event = new JSONObject(data == null ? "{}" : data.toString());
            event.put("appId", appId);
            EventBus.getInstance().publish(topic, event);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
