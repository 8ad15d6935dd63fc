// Stand-in for Google Play services GCM (not served): a local registration id; pushes arrive as broadcasts.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Delivering a push: send a broadcast with action "com.google.android.c2dm.intent.RECEIVE" to the
 * app's package, with the message as string extras and optionally "message_type" ("gcm" when
 * absent, "send_error", "deleted_messages"), e.g.
 * context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
 * .setPackage(context.getPackageName()).putExtra("message", "...")...).
 * The app's receiver declared in the manifest with that action picks it up.
 * register() gives an id kept in the "gcm_stand_in" preferences, the same until unregister().
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String TAG = "GoogleCloudMessaging";
    private static final String PREFS = "gcm_stand_in";
    private static final String KEY_ID = "registration_id";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    /** A new one on the application each time: the id lives in its preferences, not here. */
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = "local-" + UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).commit();
        }
        Log.d(TAG, "registered " + id);
        return id;
    }

    public void unregister() throws IOException {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_ID).commit();
        Log.d(TAG, "unregistered");
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
