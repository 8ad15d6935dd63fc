/*
 * Static front end for SignalRService. Each chat method wraps one action into an Intent whose
 * command string names the action, adds the extras it needs, and hands it to the service with
 * startService. startService and stopService start or stop the service itself. Nothing is returned
 * to the caller.
 */
package ru.rennezo.beat24.api.signalR;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import ru.rennezo.beat24.log.EMP;

public class SignalR {

    /**
     * Starts the service with no command extra.
     */
    public static void startService(Context context) {
        EMP.d(LOG_TAG, "startService();");
        Intent service = new Intent(context, SignalRService.class);
        context.startService(service);
    }

    public static void stopService(Context context) {
        EMP.d(LOG_TAG, "stopService();");
        Intent service = new Intent(context, SignalRService.class);
        context.stopService(service);
    }

    /**
     * The caller's temporary ID is sent under the key localID, the same key that createNewMessage
     * uses.
     */
    public static void createNewTheme(Context context, String tempID) {
        EMP.d(LOG_TAG, "createNewTheme();");
        Intent intent = new Intent(context, SignalRService.class);
        intent.putExtra("command", "CreateTheme");
        intent.putExtra("localID", tempID);
        context.startService(intent);
    }

    public static void createNewMessage(Context context, String tempID) {
        EMP.d(LOG_TAG, "createNewMessage(" + tempID + ");");
        Intent intent = new Intent(context, SignalRService.class);
        intent.putExtra("command", "CreateMessage");
        intent.putExtra("localID", tempID);
        context.startService(intent);
    }

    /**
     * closeTheme, reopenTheme and rateTheme all send the theme as the int extra themeID.
     */
    public static void closeTheme(Context context, int themeID) {
        EMP.d(LOG_TAG, "closeTheme(" + themeID + ");");
        Intent intent = new Intent(context, SignalRService.class);
        intent.putExtra("command", "CloseTheme");
        intent.putExtra("themeID", themeID);
        context.startService(intent);
    }

    public static void reopenTheme(Context context, int themeID) {
        EMP.d(LOG_TAG, "reopenTheme(" + themeID + ");");
        Intent intent = new Intent(context, SignalRService.class);
        intent.putExtra("command", "ReopenTheme");
        intent.putExtra("themeID", themeID);
        context.startService(intent);
    }

    /**
     * rateValue is a boolean stored under rate, so a rating carries only two possible values.
     */
    public static void rateTheme(Context context, int themeID, boolean rateValue) {
        EMP.d(LOG_TAG, "rateTheme(" + rateValue + ");");
        Intent intent = new Intent(context, SignalRService.class);
        intent.putExtra("command", "RateTheme");
        intent.putExtra("themeID", themeID);
        intent.putExtra("rate", rateValue);
        context.startService(intent);
    }

    public static void readTheme(Context context, int themeID) {
        // TODO: реализовать
    }

    /**
     * The list is cast to ArrayList for putExtra's Serializable overload; any other List
     * implementation throws ClassCastException here.
     */
    public static void readMessages(Context context, List<Integer> messagesIds) {
        Intent intent = new Intent(context, SignalRService.class);
        intent.putExtra("command", "ReadMessages");
        intent.putExtra("ids", (ArrayList<Integer>) messagesIds);
        context.startService(intent);
    }

    /**
     * Asks the service to refresh the unread count; GcmService calls this after a chat message
     * arrives while the service is running.
     */
    public static void updateUnreadMessagesCount(Context context) {
        Intent intent = new Intent(context, SignalRService.class);
        intent.putExtra("command", "UpdateUnreadMessagesCount");
        context.startService(intent);
    }

    /**
     * Although declared last, this is a static constant, so it is set before any static method
     * above runs.
     */
    private static final String LOG_TAG = SignalR.class.getSimpleName();
}
