/*
 * Signs the user out on the device. clearUserData wipes the stored preference groups, unregisters
 * push messaging locally and on the server, asks the content provider to clean its data and stops
 * the SignalR service. requestReAuth runs that wipe and then opens the login screen as the root of
 * a fresh task.
 */
package ru.rennezo.beat24.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.api.gcm.GcmUtils;
import ru.rennezo.beat24.api.signalR.SignalR;
import ru.rennezo.beat24.firstenter.LoginActivity;
import ru.rennezo.beat24.provider.Contract;

/**
 * Класс для работы с аккаунтом пользователя: повторная авторизация и очистка данных.
 */
public class AccManager {

    /**
     * Data is cleared before the login screen starts, so it opens with no token or profile left.
     * NEW_TASK lets a non-activity context start it. CLEAR_TASK drops every existing activity of
     * the task, so Back cannot return to a signed-in screen.
     */
    public static void requestReAuth(Context ctx) {
        clearUserData(ctx);
        final Intent i = new Intent(ctx, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(i);
    }




    /**
     * Each preference file gets its own editor. The token, first_time and pr edits are applied
     * together near the end, after the push unregistration has been started.
     */
    public static void clearUserData(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("token",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor tokenEditor = preferences.edit();
        tokenEditor.clear();

        preferences = ctx.getSharedPreferences("first_time",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor firstTimeEditor = preferences.edit();
        firstTimeEditor.clear();

        preferences = ctx.getSharedPreferences("profile",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor profileEditor = preferences.edit();
        profileEditor.clear();
        profileEditor.apply();

        preferences = ctx.getSharedPreferences("lastSync",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor lastSyncEditor = preferences.edit();
        lastSyncEditor.clear();
        lastSyncEditor.apply();

        ctx.getSharedPreferences("profile",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor unregisterEditor = preferences.edit();
        unregisterEditor.clear();
        unregisterEditor.apply();
        GcmUtils.unregisterFromGcm(ctx);
        // The server-side unregistration is started on a new thread and is not awaited, so this
        // method returns before it completes and its outcome is not checked.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ApiCommands.unregisterFromGCM();
            }
        }).start();

        preferences = ctx.getSharedPreferences("pr",
                Context.MODE_PRIVATE);
        final SharedPreferences.Editor prEditor = preferences.edit();
        prEditor.clear();

        firstTimeEditor.apply();
        tokenEditor.apply();
        prEditor.apply();

        // Calls the provider's "clean" method with an empty argument and empty extras; what gets
        // removed is decided by the provider.
        ctx.getContentResolver().call(Contract.AUTHORITY_URI, "clean", "", Bundle
                .EMPTY);
        SignalR.stopService(ctx);
    }
}
