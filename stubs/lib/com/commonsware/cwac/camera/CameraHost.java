// Stand-in for CWAC-Camera CameraHost (not served): receives the pictures the CameraView stand-in takes.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;

public interface CameraHost {
    void saveImage(PictureTransaction xact, Bitmap bitmap);

    void saveImage(PictureTransaction xact, byte[] image);

    void handleException(Exception e);
}
