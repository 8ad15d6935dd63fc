// Stand-in for Mixpanel (served, but it sends data off the machine): events only go to android.util.Log.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MixpanelAPI {
    private static final String TAG = "Mixpanel";
    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private final String token;

    private MixpanelAPI(String token) {
        this.token = token;
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI(token);
            instances.put(token, instance);
        }
        return instance;
    }

    public void track(String eventName, JSONObject properties) {
        // Only logs the event in this stub, unlike the Mixpanel library, which queues events and
        // uploads them.
        Log.i(TAG, token + " " + eventName + (properties != null ? " " + properties : ""));
    }
}
