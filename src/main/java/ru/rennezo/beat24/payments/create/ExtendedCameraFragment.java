/*
 * Hosts a CWAC CameraView subclass in a platform Fragment and forwards camera, focus, zoom, flash
 * and recording calls to it. The view is built in onCreateView with the host from getCameraHost,
 * which lazily creates a SimpleCameraHost unless setHost supplied one first, so setHost must run
 * before the view is created to take effect. The nested view tracks whether an autofocus is in
 * progress and holds at most one listener that fires once when focus completes; takePicture relies
 * on this to shoot only after focusing. onResume and onPause pass the lifecycle on to the view,
 * stopping any recording before pausing.
 */
package ru.rennezo.beat24.payments.create;

import android.app.Fragment;
import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.commonsware.cwac.camera.ZoomTransaction;

import java.io.IOException;

import ru.rennezo.beat24.log.LOG;

public class ExtendedCameraFragment extends Fragment {
  /**
   * Created in onCreateView; every forwarding method below except isRecording dereferences it, so
   * they must not be called before the view exists.
   */
  private ExtendedCameraView cameraView=null;
  /**
   * Stays null until setHost or the first getCameraHost call.
   */
  private CameraHost host = null;

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    cameraView = new ExtendedCameraView(getActivity());
    cameraView.setHost(getCameraHost());
    return cameraView;
  }

  @Override
  public void onResume() {
    super.onResume();
    cameraView.onResume();
  }

  @Override
  public void onPause() {
    // Recording is stopped before the view pauses; a failure to stop is only logged, and pausing
    // continues.
    if (isRecording()) {
      try {
        stopRecording();
      }
      catch (IOException e) {
        LOG.e(getClass().getSimpleName(),"Exception stopping recording in onPause()", e);
      }
    }

    cameraView.onPause();

    super.onPause();
  }

  protected void setCameraView(ExtendedCameraView cameraView) {
    this.cameraView = cameraView;
  }

  public CameraHost getCameraHost() {
    if (host == null) {
      host=new SimpleCameraHost(getActivity());
    }

    return(host);
  }

  public void setHost(CameraHost host) {
    this.host=host;
  }

  public void takePicture() {
    takePicture(false, true);
  }

  /**
   * Shoots only after a focus pass. If one is already running, the listener is attached to it so
   * the picture is taken when it ends, instead of starting a second focus; otherwise a new focus
   * starts with the listener. Either way the shot happens once, from onAutoFocus.
   */
  public void takePicture(final boolean needBitmap,
                          final boolean needByteArray) {
    final OnAutoFocusCompleteListener onAutoFocusCompleteListener = new OnAutoFocusCompleteListener() {
      @Override
      public void onAutoFocusComplete() {
        cameraView.takePicture(needBitmap, needByteArray);
      }
    };

    if (cameraView.isAutoFocusing()) {
      cameraView.setOnAutoFocusCompleteListener(onAutoFocusCompleteListener);
    }
    else {
      cameraView.autoFocus(onAutoFocusCompleteListener);
    }
  }

  public void takePicture(PictureTransaction xact) {
    cameraView.takePicture(xact);
  }

  public boolean isRecording() {
    // Returns false when no view has been created yet.
    return (cameraView == null ? false : cameraView.isRecording());
  }

  public void record() throws Exception {
    cameraView.record();
  }

  public void stopRecording() throws IOException {
    cameraView.stopRecording();
  }

  public int getDisplayOrientation() {
    return cameraView.getDisplayOrientation();
  }

  public void lockToLandscape(boolean enable) {
    cameraView.lockToLandscape(enable);
  }

  public void autoFocus() {
    cameraView.autoFocus();
  }

  public void autoFocus(OnAutoFocusCompleteListener l) {
    cameraView.autoFocus(l);
  }

  public void cancelAutoFocus() {
    cameraView.cancelAutoFocus();
  }

  public boolean isAutoFocusAvailable() {
    return cameraView.isAutoFocusAvailable();
  }

  public void restartPreview() {
    cameraView.restartPreview();
  }

  public String getFlashMode() {
    return cameraView.getFlashMode();
  }

  public ZoomTransaction zoomTo(int level) {
    return cameraView.zoomTo(level);
  }

  public void startFaceDetection() {
    cameraView.startFaceDetection();
  }

  public void stopFaceDetection() {
    cameraView.stopFaceDetection();
  }

  public boolean doesZoomReallyWork() {
    return (cameraView.doesZoomReallyWork());
  }

  public void setFlashMode(String mode) {
    cameraView.setFlashMode(mode);
  }


  public interface OnAutoFocusCompleteListener {
    void onAutoFocusComplete();
  }

  /**
   * Adds to the library view a focusing flag and a single pending listener that is cleared after
   * it fires.
   */
  private static class ExtendedCameraView extends CameraView {
    private OnAutoFocusCompleteListener onAutoFocusCompleteListener;

    private boolean isAutoFocusing = false;

    public ExtendedCameraView(Context context) {
      super(context);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
      super.onAutoFocus(success, camera);

      // The flag is cleared and the listener is called and then dropped after the library's own
      // handling, so each listener fires at most once, for the first focus that completes after it
      // was set.
      isAutoFocusing = false;

      if (onAutoFocusCompleteListener != null) {
        onAutoFocusCompleteListener.onAutoFocusComplete();
        onAutoFocusCompleteListener = null;
      }
    }

    public boolean isAutoFocusing() {
      return isAutoFocusing;
    }

    @Override
    public void autoFocus() {
      super.autoFocus();
      // Marked as focusing so a takePicture during this pass joins it instead of starting another.
      isAutoFocusing = true;
    }

    public void autoFocus(OnAutoFocusCompleteListener l) {
      // The listener is stored before focusing begins so the completion callback finds it.
      onAutoFocusCompleteListener = l;
      autoFocus();
    }

    /**
     * Replaces any listener already waiting; the earlier one is then never called.
     */
    public void setOnAutoFocusCompleteListener(OnAutoFocusCompleteListener onAutoFocusCompleteListener) {
      this.onAutoFocusCompleteListener = onAutoFocusCompleteListener;
    }
  }
}
