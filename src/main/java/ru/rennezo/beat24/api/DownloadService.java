/*
 * Downloads one attachment on the IntentService worker thread and then opens it. onHandleIntent
 * decodes the File from the "file" extra and shows a foreground progress notification. It fetches
 * the intent's URI through the shared digest client and copies the stream to the attachment path.
 * notifyUI replaces the progress notification, both using id 1, with a success or error one, and
 * on success the file goes to a viewer. Any IOException, including one caused by a null download
 * stream, ends in the error notification.
 */
package ru.rennezo.beat24.api;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.http.client.methods.HttpGet;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.objects.File;
import ru.rennezo.beat24.utils.FileUtils;

public class DownloadService extends IntentService {

    private static final String LOG_TAG = DownloadService.class.getSimpleName();

    public DownloadService() {
        this("DownloadService");
    }

    public DownloadService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        EMP.d(LOG_TAG, "onHandleIntent()");

        File file = File.fromJson(intent.getStringExtra("file"));
        showProgress();

        Uri uri = intent.getData();
        try {
            // Spaces in the URI become %20; other characters pass as given.
            HttpGet httpGet = new HttpGet(uri.toString().replaceAll(" ", "%20"));
            // A 401 is retried once inside ProcessGetResultStream; a null stream here makes
            // copyFile throw.
            InputStream is = MainApplication.digestToken.ProcessGetResultStream(httpGet);
            java.io.File dFile = FileUtils.getAttachmentFile(file);
            String path = dFile.getPath();
            copyFile(is, path);
            notifyUI(true, file);

            Intent target = new Intent();
            target.setAction(Intent.ACTION_VIEW);
            target.setDataAndType(Uri.fromFile(dFile), file.mimeType);
            target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager manager = getPackageManager();
            List<ResolveInfo> viewers = manager.queryIntentActivities(target, 0);
            // Starting an activity that nothing handles would throw, so viewers are looked up
            // first.
            if (viewers.size() > 0) {
                startActivity(target);
            } else {
                Toast.makeText(this, "На устройстве нет приложений для открытия данного типа файлов", Toast.LENGTH_LONG).show();
                // Fallback opens the containing folder with any type; if nothing handles that
                // either, only the toast is shown.
                target.setDataAndType(Uri.fromFile(dFile.getParentFile()), "*/*");
                if (manager.queryIntentActivities(target, 0).size() > 0) {
                    startActivity(target);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            notifyUI(false, file);
        }
    }

    /**
     * Writes the stream into the file at out in 1 KB chunks, creating the file if needed and
     * overwriting its content. A null stream or empty path throws IOException.
     */
    private void copyFile(InputStream in, String out) throws IOException {
        EMP.d(LOG_TAG, "copyFile()");

        if (in != null && !TextUtils.isEmpty(out)) {
            OutputStream os = null;

            try {
                java.io.File file = new java.io.File(out);
                if (!file.exists()) {
                    file.createNewFile();
                }
                os = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                os.flush();
            } finally {
                // Closes the output even when reading or writing fails, then the exception
                // propagates.
                if (os != null) os.close();
            }
        } else {
            throw new IOException();
        }
    }

    private void showProgress() {
        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle("DownloadService");
        builder.setContentText("Загрузка...");
        // A max of 0 with indeterminate set shows a running bar, since the size is not known.
        builder.setProgress(0, 0, true);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.drawable.ic_file_download_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_file_download_white_24dp));

        // build() exists from Jelly Bean onward; older versions use getNotification().
        startForeground(1, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification());
    }

    /**
     * Drops the foreground state with its progress notification, then posts the result under the
     * same id 1, so a later result replaces an earlier one.
     */
    private void notifyUI(boolean downloadSuccess, File file) {
        stopForeground(true);
        java.io.File dFile = FileUtils.getAttachmentFile(file);

        Notification.Builder builder = new Notification.Builder(this);
        builder.setContentTitle(downloadSuccess ? "Загрузка завершена" : "Ошибка загрузки");
        builder.setContentText(file.name);
        builder.setNumber(1);
        builder.setAutoCancel(true);
        // Pattern: wait 300 ms, then vibrate 300 ms.
        builder.setVibrate(new long[]{300, 300});
        builder.setSmallIcon(R.drawable.ic_file_download_white_24dp);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_file_download_white_24dp));
        if (downloadSuccess) {
            Intent target = new Intent();
            target.setAction(Intent.ACTION_VIEW);
            target.setDataAndType(Uri.fromFile(dFile), file.mimeType);
            // Tapping the success notification opens the file with its MIME type.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 1, target, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
        }

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(1, Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification());
    }

}
