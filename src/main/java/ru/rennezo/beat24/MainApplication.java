package ru.rennezo.beat24;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import ru.rennezo.beat24.api.DigestAuth;
import ru.rennezo.beat24.api.Urls;
import ru.rennezo.beat24.core.CoreApplication;
import ru.rennezo.beat24.utils.FontManager;

/**
 * Приложение: общие для всех экранов объекты (digest-авторизация, шрифты, загрузчик картинок,
 * HTTP-клиент, аналитика).
 */
public class MainApplication extends CoreApplication {

    private static final String MIXPANEL_TOKEN = "beat24-mixpanel-token";
    private static final String TRACKER_ID = "UA-00000000-1";

    /**
     * Loader images take this part of the screen width (the shorter side) on each side.
     */
    private static final float LOADER_SIZE_PART = 0.15f;

    public static MixpanelAPI mixpanel;

    /**
     * Key of the "token" SecurePreferences: empty until a PIN is created or entered.
     */
    public static String key = "";

    /**
     * API base, ending with "/".
     */
    public static String url = Urls.apiUrl;

    /**
     * Digest auth used by every server call. LoginActivity replaces it with one holding the
     * password; after a restart the HA1 stored in the "token" preferences is used.
     */
    public static DigestAuth digestToken;

    private static HttpClient threadSafeClient;

    public ImageLoader imageLoader;

    private FontManager fontManager;
    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        url = Urls.apiUrl;
        mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN);
        SharedPreferences sPref = getSharedPreferences("userIdToken", MODE_PRIVATE);
        digestToken = new DigestAuth(this, sPref.getString("login", ""), "", false);
        imageLoader = getImageLoader(this);
    }

    /**
     * Makes a loader image square, LOADER_SIZE_PART of the screen width (the shorter side,
     * so a landscape screen gives the same size).
     */
    public static void setLoaderSize(View loader) {
        DisplayMetrics metrics = loader.getResources().getDisplayMetrics();
        int size = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) * LOADER_SIZE_PART);
        ViewGroup.LayoutParams params = loader.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(size, size);
        } else {
            params.width = size;
            params.height = size;
        }
        loader.setLayoutParams(params);
    }

    public static synchronized Tracker getTracker(Context context) {
        MainApplication app = (MainApplication) context.getApplicationContext();
        if (app.tracker == null) {
            app.tracker = GoogleAnalytics.getInstance(app).newTracker(TRACKER_ID);
        }
        return app.tracker;
    }

    public static synchronized FontManager getFontManager(Context context) {
        MainApplication app = (MainApplication) context.getApplicationContext();
        if (app.fontManager == null) {
            app.fontManager = new FontManager(app);
        }
        return app.fontManager;
    }

    /**
     * Universal Image Loader, configured once: memory and disk cache for every image (the chat
     * opens attachments from the disk cache file).
     */
    public static synchronized ImageLoader getImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .memoryCache(new LruMemoryCache(4 * 1024 * 1024))
                    .diskCacheSize(50 * 1024 * 1024)
                    .diskCacheFileCount(500)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            loader.init(config);
        }
        return loader;
    }

    /**
     * One pooling client for all threads.
     */
    public static synchronized HttpClient getThreadSafeClient() {
        if (threadSafeClient == null) {
            PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
            manager.setMaxTotal(50);
            manager.setDefaultMaxPerRoute(20);
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(30 * 1000)
                    .setSocketTimeout(60 * 1000)
                    .build();
            threadSafeClient = HttpClients.custom()
                    .setConnectionManager(manager)
                    .setDefaultRequestConfig(config)
                    .build();
        }
        return threadSafeClient;
    }

    /**
     * Reads the whole stream as UTF-8 text, lines joined by "\n", and closes it.
     */
    public static String convertStreamToString(InputStream is) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
