package ru.rennezo.beat24.api;

import android.net.Uri;

public class Urls {

    public static String apiUrl = "https://api.bank.example/";

    public static Uri apiUri = Uri.parse(apiUrl);

    public static final String versionOfApi = "1.4";
}
