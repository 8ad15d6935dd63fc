package ru.rennezo.beat24.api.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import ru.rennezo.beat24.log.EMP;

/**
 * Receives GCM intents and hands each to GcmService, keeping the device awake until the service
 * calls completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        EMP.d("GcmBroadcastReceiver", "onReceive " + intent.getAction());
        ComponentName service = new ComponentName(context.getPackageName(), GcmService.class.getName());
        startWakefulService(context, intent.setComponent(service));
    }
}
