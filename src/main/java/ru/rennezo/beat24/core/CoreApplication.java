/*
 * Holds the app-wide PIN lock state. A paused activity schedules a lock after its timeout; a
 * resumed one cancels that and, if the app is already locked, opens PinCodeActivity to enter the
 * PIN. Locking stops the SignalR service and unlocking starts it, with signalRServiceRunning
 * preventing repeated starts or stops. The static helpers reach the single instance through
 * getApplicationContext.
 */
package ru.rennezo.beat24.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import ru.rennezo.beat24.api.signalR.SignalR;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.security.PinCodeActivity;

public class CoreApplication extends Application {

    private static final String LOG_TAG = CoreApplication.class.getSimpleName();

    /**
     * 30 * 1000 ms = 30 seconds in the background before the app locks.
     */
    public static final long DEFAULT_PIN_TIMEOUT = 30 * 1000;

    private Handler handler;
    private Runnable runnable;

    /**
     * Starts true, so after process start the first resume of any activity other than
     * PinCodeActivity shows the PIN screen.
     */
    private boolean locked = true;

    private Class<? extends Activity> currentActivity;
    private boolean signalRServiceRunning = false;

    @Override public void onCreate() {
        super.onCreate();
        handler = new Handler();
        runnable = new Runnable() {
            @Override public void run() {
                lock();
                EMP.e(LOG_TAG, "application will be locked");
            }
        };
    }

    private Context getContext() {
        return this;
    }

    public static void trackActivityPause(Context ctx) {
        EMP.d(LOG_TAG, "trackActivityPause(" + ctx.getClass().getSimpleName() + ");" + isLocked(ctx));
        // The Application must be a CoreApplication and ctx an Activity; otherwise these casts
        // throw ClassCastException.
        CoreApplication app = (CoreApplication) ctx.getApplicationContext();
        app.trackActivityPause((Activity) ctx);
    }

    public static void trackActivityResume(Context ctx) {
        EMP.d(LOG_TAG, "trackActivityResume(" + ctx.getClass().getSimpleName() + ");" + isLocked(ctx));
        CoreApplication app = (CoreApplication) ctx.getApplicationContext();
        app.trackActivityResume((Activity) ctx);
    }

    public static Class<? extends Activity> getCurrentClassName(Context context){
        CoreApplication app = (CoreApplication) context.getApplicationContext();
        return app.currentActivity;
    }

    /**
     * PinCodeActivity never schedules a lock, so leaving the PIN screen does not restart the
     * countdown. Example: an activity returning 60000 locks after one minute paused; a negative
     * value is treated by Handler as no delay, so the lock runs at once.
     */
    private synchronized void trackActivityPause(Activity ctx) {
        currentActivity = ctx.getClass();
        if (!(ctx instanceof PinCodeActivity)) {
            long timeoutMS = DEFAULT_PIN_TIMEOUT;
            if (ctx instanceof SecurityListener) {
                timeoutMS = ((SecurityListener) ctx).getPinTimeOut();
            }
            handler.postDelayed(runnable, timeoutMS);
        }
    }

    private synchronized void trackActivityResume(Activity ctx) {
        // Cancelling first means moving between activities never locks: one activity's pause
        // schedules the lock and the next one's resume removes it.
        handler.removeCallbacks(runnable);
        currentActivity = ctx.getClass();
        if (locked && !(ctx instanceof PinCodeActivity)) {
            EMP.d(LOG_TAG, "showLockScreen();");
            Intent intent = new Intent(this, PinCodeActivity.class);
            // тип 3 — экран ввода пин-кода для авторизации
            intent.putExtra(PinCodeActivity.KEY_TYPE, PinCodeActivity.TYPE_ENTER_PIN);
            ctx.startActivity(intent);
        }
    }

    public static boolean isLocked(Context ctx) {
        return ((CoreApplication) ctx.getApplicationContext()).isLocked();
    }

    public boolean isLocked() {
        return locked;
    }

    public static void lock(Context ctx) {
        ((CoreApplication) ctx.getApplicationContext()).lock();
    }

    public void lock() {
        locked = true;
        onApplicationLock();
    }

    public static void unlock(Context ctx) {
        ((CoreApplication) ctx.getApplicationContext()).unlock();
    }

    public void unlock() {
        EMP.d(LOG_TAG, "unlock();");
        locked = false;
        onApplicationUnlock();
        EMP.d(LOG_TAG, "unlock();" + isLocked());
    }

    /**
     * The flag is cleared before stopping, so a repeated lock does not stop the service twice.
     */
    protected synchronized void onApplicationLock() {
        EMP.d(LOG_TAG, "onApplicationLock()");
        if (signalRServiceRunning) {
            signalRServiceRunning = false;
            SignalR.stopService(getContext());
        }
    }

    protected synchronized void onApplicationUnlock() {
        EMP.d(LOG_TAG, "onApplicationUnlock()");
        if (!signalRServiceRunning) {
            signalRServiceRunning = true;
            SignalR.startService(getContext());
        }
    }

    /**
     * Overwrites the flag checked by onApplicationLock and onApplicationUnlock; setting false
     * makes the next unlock start SignalR again.
     */
    public static void setSignalRState(Context context, boolean running) {
        CoreApplication app = (CoreApplication) context.getApplicationContext();
        app.signalRServiceRunning = running;
    }

    public static boolean isSignalRServiceRunning(Context context) {
        CoreApplication app = (CoreApplication) context.getApplicationContext();
        return app.signalRServiceRunning;
    }
}
