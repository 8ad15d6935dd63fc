package ru.rennezo.beat24.api;

import android.net.Uri;

public class Urls {

    /** The bank's server; the setting {@code beat24.apiUrl} points it elsewhere (the stub server). */
    public static String apiUrl = System.getProperty("beat24.apiUrl", "https://api.bank.example/");

    public static Uri apiUri = Uri.parse(apiUrl);

    public static final String versionOfApi = "1.4";
}
