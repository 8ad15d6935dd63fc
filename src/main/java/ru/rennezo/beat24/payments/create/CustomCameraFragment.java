/*
 * Captures a photo with the CWAC camera view, writes a scaled JPEG to a fixed file on external
 * storage, and reports that path to the hosting activity through CameraCallbacksListener. Tapping
 * the shoot button focuses first, then disables the button, shows a progress dialog and requests a
 * bitmap. ObrolSimpleHost.saveImage scales and writes the bitmap and fires
 * OnShootCompleteListener, whose handler dismisses the dialog and calls onShootDone on the UI
 * thread. Tapping the camera view itself only refocuses.
 */
package ru.rennezo.beat24.payments.create;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.commonsware.cwac.camera.CameraView;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ru.rennezo.beat24.R;

public class CustomCameraFragment extends ExtendedCameraFragment implements View.OnClickListener {

	private ProgressDialog progressDialog;

	private File outputFile;

	private CameraCallbacksListener cameraCallbacksListener;

	private CameraBordersView cameraBordersView;

	public static CustomCameraFragment getInstance() {
		return new CustomCameraFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every shot writes to this same file, so a new capture replaces the previous photo.
		outputFile = new File(Environment.getExternalStorageDirectory(), "tmp.jpg");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View view = inflater.inflate(R.layout.fragment_camera, container, false);

		progressDialog = new ProgressDialog(getActivity());

		view.findViewById(R.id.camera_shoot).setOnClickListener(this);

		// The superclass builds the camera view, which is then placed inside this fragment's own
		// layout container.
		CameraView cameraView = (CameraView) super.onCreateView(inflater, container, savedInstanceState);

		((FrameLayout) view.findViewById(R.id.camera_fragment_container)).addView(cameraView);

		cameraView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoFocus();
			}
		});

		// The host is set after the view exists because its completion callback posts to that
		// view.
		SimpleCameraHost host = new ObrolSimpleHost(getActivity(), new OnShootCompleteListener() {
			@Override
			public void onShootComplete() {
				// Posted to the view so that dismissing the dialog and calling the listener happen
				// on the UI thread.
				view.post(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						cameraCallbacksListener.onShootDone(outputFile.getPath());
					}
				});
				System.gc();
			}
		});

		setHost(host);

		return view;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.camera_shoot:
				System.gc();
				autoFocus(new OnAutoFocusCompleteListener() {
					@Override
					public void onAutoFocusComplete() {
						v.setEnabled(false);
						progressDialog.show();
						// Only a bitmap is requested, so the bitmap overload of saveImage is the
						// one that writes the file.
						PictureTransaction xact = new PictureTransaction(getCameraHost());
						xact.needByteArray(false);
						xact.needBitmap(true);
						takePicture(xact);
					}
				});
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof CameraCallbacksListener) {
			cameraCallbacksListener = (CameraCallbacksListener) activity;
		} else {
			throw new RuntimeException("Parent activity must implements " + CameraCallbacksListener.class.getSimpleName() + " interface");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		cameraCallbacksListener = null;
	}

	public interface CameraCallbacksListener {
		void onShootDone(String photoPath);
	}

	class ObrolSimpleHost extends SimpleCameraHost {

		OnShootCompleteListener onShootCompleteListener;

		public ObrolSimpleHost(Context context, OnShootCompleteListener onShootCompleteListener) {
			super(context);
			this.onShootCompleteListener = onShootCompleteListener;
		}

		@Override
		protected File getPhotoPath() {
			return outputFile;
		}

		@Override
		public void saveImage(PictureTransaction xact, byte[] image) {

		}

		@Override
		public void saveImage(PictureTransaction xact, Bitmap bitmap) {
			// Any older file at the path is deleted before writing.
			File file = getPhotoPath();
			if (file.exists()) {
				file.delete();
			}
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int newWidth = 960;
			int newHeight = 960;
			// The longer side is scaled to 960 and the other kept in proportion: 4000 by 3000
			// becomes 960 by 720, 3000 by 4000 becomes 720 by 960, and a square image becomes 960
			// by 960.
			if (width > height) {
				newHeight = (newWidth * height) / width;
			} else {
				newWidth = (newHeight * width) / height;
			}
			bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
			try {
				OutputStream os = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 70, os);
				// Flushing and then syncing the descriptor pushes the JPEG to storage before the
				// path is reported, so the preview reads a complete file.
				os.flush();
				((FileOutputStream) os).getFD().sync();
			} catch (IOException e) {
				// After a write failure the completion callback still runs, so the activity
				// receives the path even if the file is incomplete.
				handleException(e);
			}
			onShootCompleteListener.onShootComplete();
		}

	}

	private interface OnShootCompleteListener {
		void onShootComplete();
	}
}
