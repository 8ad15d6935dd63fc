// Stand-in for CWAC-Camera CameraView (not served): a preview View whose "camera" photographs a generated page.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * There is no camera device: autoFocus() reports success on the main looper, and takePicture
 * draws a white page with dark text lines (1240x1754, A4 at 150 dpi) and hands it, as a Bitmap
 * and/or JPEG bytes, to the transaction's host on a worker thread, as a camera callback would.
 */
public class CameraView extends View implements Camera.AutoFocusCallback {
    private static final String[] LINES = {
            "ПЛАТЕЖНОЕ ПОРУЧЕНИЕ № 1",
            "Сумма: 1000-00",
            "Плательщик: ООО \"Пример\"",
            "ИНН 7700000000  КПП 770001001",
            "Получатель: ООО \"Получатель\"",
            "Сч. № 40702810000000000001",
            "Назначение платежа: оплата по счету № 1",
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable focusDone = new Runnable() {
        @Override
        public void run() {
            onAutoFocus(true, null);
        }
    };
    private CameraHost host;
    private Bitmap preview;
    private boolean previewing;
    private boolean landscape;
    private String flashMode = Camera.Parameters.FLASH_MODE_OFF;

    public CameraView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setHost(CameraHost host) {
        this.host = host;
    }

    public void onResume() {
        previewing = true;
        invalidate();
    }

    public void onPause() {
        previewing = false;
        handler.removeCallbacks(focusDone);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!previewing || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        if (preview == null) {
            preview = page();
        }
        float scale = Math.min(getWidth() * 0.9f / preview.getWidth(), getHeight() * 0.9f / preview.getHeight());
        int w = (int) (preview.getWidth() * scale);
        int h = (int) (preview.getHeight() * scale);
        int left = (getWidth() - w) / 2;
        int top = (getHeight() - h) / 2;
        canvas.drawBitmap(preview, null, new Rect(left, top, left + w, top + h), null);
    }

    /** The picture the stand-in camera sees. */
    private static Bitmap page() {
        Bitmap bitmap = Bitmap.createBitmap(1240, 1754, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(0x20, 0x20, 0x20));
        paint.setTextSize(40);
        int y = 180;
        for (String line : LINES) {
            canvas.drawText(line, 100, y, paint);
            y += 90;
        }
        paint.setStrokeWidth(4);
        for (int i = 0; i < 8; i++, y += 90) {
            canvas.drawLine(100, y, 1140, y, paint);
        }
        return bitmap;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    public void autoFocus() {
        handler.removeCallbacks(focusDone);
        handler.post(focusDone);
    }

    public void cancelAutoFocus() {
        handler.removeCallbacks(focusDone);
    }

    public boolean isAutoFocusAvailable() {
        return previewing;
    }

    public void takePicture(boolean needBitmap, boolean needByteArray) {
        takePicture(new PictureTransaction(host).needBitmap(needBitmap).needByteArray(needByteArray));
    }

    public void takePicture(final PictureTransaction xact) {
        final CameraHost target = xact.host != null ? xact.host : host;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap bitmap = page();
                    if (xact.needByteArray) {
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                        target.saveImage(xact, jpeg.toByteArray());
                    }
                    if (xact.needBitmap) {
                        target.saveImage(xact, bitmap);
                    }
                } catch (RuntimeException e) {
                    target.handleException(e);
                }
            }
        }, "CameraView picture").start();
    }

    /** The stand-in camera records no video. */
    public boolean isRecording() {
        return false;
    }

    public void record() throws Exception {
        throw new UnsupportedOperationException("the stand-in camera records no video");
    }

    /**
     * This does nothing in the stub, unlike CWAC-Camera, where it stops the recording under way.
     */
    public void stopRecording() throws IOException {
    }

    /** Degrees the preview is turned: 90 for a portrait screen unless locked to landscape. */
    public int getDisplayOrientation() {
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        return portrait && !landscape ? 90 : 0;
    }

    public void lockToLandscape(boolean enable) {
        landscape = enable;
    }

    public void restartPreview() {
        previewing = true;
        invalidate();
    }

    public String getFlashMode() {
        return flashMode;
    }

    /**
     * The mode is only kept for getFlashMode and has no effect on pictures, unlike CWAC-Camera,
     * which applies it to the open camera's parameters.
     */
    public void setFlashMode(String mode) {
        flashMode = mode;
    }

    public ZoomTransaction zoomTo(int level) {
        return new ZoomTransaction(level);
    }

    /** There are no faces to find in the generated page. */
    public void startFaceDetection() {
    }

    public void stopFaceDetection() {
    }

    public boolean doesZoomReallyWork() {
        return false;
    }
}
