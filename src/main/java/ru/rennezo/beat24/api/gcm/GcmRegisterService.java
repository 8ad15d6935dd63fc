/*
 * Registers or unregisters the device with Google Cloud Messaging in the background, with the
 * action chosen by an integer command extra. A registration ID from GCM is sent to the server
 * through ApiCommands and stored by GcmUtils. A failed registration reschedules this service
 * through AlarmManager with a repeat count that grows each time. Unregistration tells the server
 * first, then GCM, then clears the stored data and the notification.
 */
package ru.rennezo.beat24.api.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;

public class GcmRegisterService extends IntentService {

    /**
     * COMMAND picks the action; REPEAT_COUNT holds how many registration attempts have failed so
     * far.
     */
    public static final String COMMAND = "command";
    public static final String REPEAT_COUNT = "repeat";
    public static final int COMMAND_UNREGISTER = 0;
    public static final int COMMAND_REGISTER = 1;

    private static final String TAG = GcmRegisterService.class.getSimpleName();

    private GoogleCloudMessaging gcm;

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public GcmRegisterService() {
        this("GcmRegisterService");
    }

    public GcmRegisterService(String name) {
        super(name);
        LOG.d(TAG, "GcmRegisterService()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing command yields -1, which matches neither constant, so the intent is ignored;
        // both actions also need Play Services to be available.
        int command = intent.getIntExtra(COMMAND, -1);
        if (GcmUtils.isPlayServicesAvailable(this)) {
            if (command == COMMAND_REGISTER) {
                Bundle params = intent.getExtras();
                registerToGcm(params);
            } else if (command == COMMAND_UNREGISTER) {
                unregisterFromGcm();
            }
        }
    }

    public boolean registerToGcm(Bundle params) {
        boolean result = false;
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(this);
            }
            String regID = gcm.register(SENDER_ID);
            EMP.d(TAG, "regID received");
            // This is set right after register returns, so a retry is scheduled only when
            // getInstance or register fails, not when sending or storing the token throws an
            // IOException.
            result = true;
            String tokenResponse = ApiCommands.sendGCMToken(regID);
            EMP.d(TAG, "gcm token send: " + tokenResponse);
            GcmUtils.storeRegistrationId(this, regID);
        } catch (IOException e) {
            LOG.d(TAG, "error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
        if (!result) {
            // schedule another registration attempt with a growing delay
            int count = params.getInt(REPEAT_COUNT, 0);
            count += 1;
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(this, getClass());
            intent.putExtra(COMMAND, COMMAND_REGISTER);
            intent.putExtra(REPEAT_COUNT, count);
            // The fixed request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new
            // alarm replaces any earlier pending retry instead of adding another.
            PendingIntent pintent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The delay in ms is e to the power of count, truncated, and a bundle without
            // REPEAT_COUNT starts at count 1: count 1 gives 2 ms, count 5 gives 148 ms, count 10
            // gives 22026 ms.
            long delay = (long) Math.exp(count);
            EMP.d(TAG, "repeat: " + count + ", shedule in " + delay + " ms");
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pintent);
        }
        return result;
    }

    public void unregisterFromGcm() {
        // The server is told first and unconditionally; local data and the notification are
        // cleared only if GCM unregister succeeds.
        String response = ApiCommands.unregisterFromGCM();
        EMP.d(this, "unregisterFromGcm(" + response + ");");
        if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(this);
        }
        try {
            gcm.unregister();
            GcmUtils.removeInfo(this);
            GcmUtils.closeNotification(this);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
