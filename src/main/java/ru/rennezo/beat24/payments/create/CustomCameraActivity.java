package ru.rennezo.beat24.payments.create;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.core.CoreActivity;

public class CustomCameraActivity extends CoreActivity implements CustomCameraFragment.CameraCallbacksListener, CameraPreviewFragment.CameraPreviewCallbacksListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_camera);
		// The camera is the root fragment and is not on the back stack. After recreation the
		// fragment manager brings back the camera or the preview with its back stack.
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(R.id.camera_root, CustomCameraFragment.getInstance()).commit();
		// Cancelled is the default, so leaving without approving a photo reports a cancel.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void onShootDone(String photoPath) {
		// The preview goes on the back stack so that popping it returns to the camera.
		getFragmentManager().beginTransaction().addToBackStack(CameraPreviewFragment.class.getSimpleName()).replace(R.id.camera_root, CameraPreviewFragment.getInstance(photoPath)).commit();
	}

	@Override
	public void onReShootRequest() {
		getFragmentManager().popBackStack();
	}

	@Override
	public void onPhotoApproved(String photoPath) {
		// Sends back the launching intent with the photo's file URI as data.
		Intent data = getIntent();
		data.setData(Uri.fromFile(new File(photoPath)));
		setResult(RESULT_OK);
		setResult(RESULT_OK, data);
		finish();
	}

}
