/*
 * Static helpers around GCM. They start GcmRegisterService with a register or unregister command,
 * and keep the registration ID and app version code in the private preferences file gcm. They also
 * check Play Services availability and post or cancel the single chat notification. A stored
 * registration is tied to the version code, so after an app update isRegistered and versionChanged
 * report that a new registration is needed until storeRegistrationId runs again.
 */
package ru.rennezo.beat24.api.gcm;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;

public class GcmUtils {

    private static final String TAG = GcmUtils.class.getSimpleName();

    /**
     * Preference file shared by storeRegistrationId, versionChanged, isRegistered and removeInfo.
     */
    private static final String PREFERENCE_NAME = "gcm";

    private static final String KEY_REGISTRATION_ID = "regiID";
    private static final String KEY_VERSION = "version";

    public static void registerToGcm(Context context) {
        EMP.d(TAG, "registerToGcm();");
        Intent intent = new Intent(context, GcmRegisterService.class);
        intent.putExtra(GcmRegisterService.COMMAND, GcmRegisterService.COMMAND_REGISTER);
        context.startService(intent);
    }

    public static void unregisterFromGcm(Context context) {
        EMP.d(TAG, "unregisterFromGcm();");
        Intent intent = new Intent(context, GcmRegisterService.class);
        intent.putExtra(GcmRegisterService.COMMAND, GcmRegisterService.COMMAND_UNREGISTER);
        context.startService(intent);
    }

    /**
     * Writes the ID and the current version code together with commit, which blocks until saved,
     * so isRegistered sees both at once.
     */
    public static void storeRegistrationId(Context context, String regId) {
        EMP.d(TAG, "storeRegistrationId();");
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        int appVersion = getPackageVersion(context);
        EMP.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_REGISTRATION_ID, regId);
        editor.putInt(KEY_VERSION, appVersion);
        editor.commit();
    }

    /**
     * With nothing stored, the default -1 differs from the version code returned, so a fresh
     * install reports a change.
     */
    public static boolean versionChanged(Context context) {
        EMP.d(TAG, "versionChanged();");
        int newVersion = getPackageVersion(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        int oldVersion = prefs.getInt(KEY_VERSION, -1);

        return newVersion != oldVersion;
    }

    /**
     * Returns the manifest versionCode, or 0 if the package lookup throws NameNotFoundException.
     */
    public static int getPackageVersion(Context context) {
        int version = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nnfe) {
            //should never happen
        }
        return version;
    }

    /**
     * True only when an ID is stored and its saved version equals the current one; for example,
     * saved version 5 after an update to 6 gives false.
     */
    public static boolean isRegistered(Context context) {
        EMP.d(TAG, "isRegistered();");
        int curVersion = getPackageVersion(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        int registrationVersion = prefs.getInt(KEY_VERSION, -1);
        String savedRegIdToken = prefs.getString(KEY_REGISTRATION_ID, null);
        return (curVersion == registrationVersion) && (savedRegIdToken != null);
    }

    /**
     * Clears every key in the gcm file, both the ID and the version, so isRegistered returns false
     * afterwards.
     */
    public static void removeInfo(Context context) {
        EMP.d(TAG, "removeInfo();");
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        getPackageVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * The Context overload only checks and shows no dialog, unlike the Activity overload, which is
     * chosen when the argument's static type is Activity.
     */
    public static boolean isPlayServicesAvailable(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For recoverable errors this shows the Play Services error dialog on the activity, otherwise
     * it logs that the device is unsupported; it returns false in both cases.
     */
    public static boolean isPlayServicesAvailable(Activity context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, context,
                        9000).show();
            } else {
                LOG.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public static void showNotification(Context context, int themeID, String author,
                                        String message) {
        // Tapping opens ChatActivity with the theme in the Id extra; CLEAR_TOP and SINGLE_TOP
        // reuse an existing chat instance brought to the top instead of stacking a new one.
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("Id", themeID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
        // replaced by the latest theme ID.
        PendingIntent pintent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(author);
        builder.setContentText(message);
        builder.setContentIntent(pintent);
        builder.setNumber(1);
        builder.setAutoCancel(true);
        builder.setVibrate(new long[]{300, 300});
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        builder.setSound(alarmSound);
        builder.setSmallIcon(R.drawable.ic_notification_logo);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_logo_big);
        builder.setLargeIcon(largeIcon);
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        // build() exists from API 16; older releases use the deprecated getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        notification.contentIntent = pintent;
        // The fixed ID 1 means each new message replaces the previous notification, and
        // closeNotification cancels this same ID.
        notificationManager.notify(1, notification);
    }

    public static void closeNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }
}
