package ru.rennezo.beat24.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.rennezo.beat24.api.gcm.GcmUtils;

/**
 * this receiver needs to resend GCM token to server
 * when user does an update
 */
public class PackageUpdateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if(GcmUtils.versionChanged(context)) {
		//register to gcm
			GcmUtils.registerToGcm(context);
		}
	}
}
