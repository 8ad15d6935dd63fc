// Stand-in for CWAC-Camera SimpleCameraHost (not served): writes JPEG bytes to getPhotoPath().
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes JPEG bytes to a millisecond-stamped file in the app's external Pictures folder; bitmaps
 * are dropped, and write errors are only logged.
 */
public class SimpleCameraHost implements CameraHost {
    private final Context context;

    public SimpleCameraHost(Context context) {
        this.context = context.getApplicationContext();
    }

    protected File getPhotoPath() {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return new File(dir, "Photo_" + System.currentTimeMillis() + ".jpg");
    }

    @Override
    public void saveImage(PictureTransaction xact, Bitmap bitmap) {
    }

    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        File file = getPhotoPath();
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(image);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            handleException(e);
        }
    }

    @Override
    public void handleException(Exception e) {
        Log.e(getClass().getSimpleName(), "camera host exception", e);
    }
}
