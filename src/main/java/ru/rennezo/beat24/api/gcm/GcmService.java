/*
 * Handles incoming GCM intents on a worker thread. Only when the stored registration is valid for
 * the current app version does it inspect the message type. Send errors and deletions are logged,
 * and ordinary messages become a chat notification. At the end, the intent is handed back to
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package ru.rennezo.beat24.api.gcm;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import ru.rennezo.beat24.api.signalR.SignalR;
import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.core.CoreApplication;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;

public class GcmService extends IntentService {

    private static final String TAG = "GcmService";

    public GcmService() {
        this("GcmService");
    }

    public GcmService(String name) {
        super(name);
    }

    @Override
    @SuppressLint("NewApi")
    protected void onHandleIntent(Intent intent) {
        EMP.d(TAG, "onHandleIntent");
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // Intents with empty extras skip straight to completing the wakeful intent.
        if (!extras.isEmpty()) {
            if (GcmUtils.isRegistered(this)) {
                String messageType = gcm.getMessageType(intent);
                EMP.d(TAG, "gcm message type: " + messageType);
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    LOG.e(TAG, "Send error: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    LOG.e(TAG, "Deleted messages on server: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    for (String key :
                            extras.keySet()) {
                        EMP.i(TAG, key + ": " + extras.get(key));
                    }
                    showNotification(extras);
                }
            }
        }
        // This sits outside the checks, so ignored or unregistered messages still complete the
        // wakeful intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(Bundle extras) {
        // Only payloads with a message key are acted on. The notification is skipped while
        // ChatActivity is the current screen, but the unread count is still refreshed if the
        // SignalR service is running.
        if (extras.containsKey("message")) {
            if (CoreApplication.getCurrentClassName(this) != ChatActivity.class) {
                String message = extras.getString("message");
                String author = extras.getString("author");
                String themeID = extras.getString("theme");
                // The theme extra must be a decimal integer string, or parseInt throws.
                GcmUtils.showNotification(this, Integer.parseInt(themeID), author, message);
            }
            if (CoreApplication.isSignalRServiceRunning(this)) {
                SignalR.updateUnreadMessagesCount(this);
            }
        }
    }
}
