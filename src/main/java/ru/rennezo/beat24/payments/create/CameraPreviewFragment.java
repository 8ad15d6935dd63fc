/*
 * Displays a captured photo from a file path and lets the user approve it or shoot again,
 * forwarding the choice to the hosting activity through CameraPreviewCallbacksListener. The path
 * comes from the arguments on first creation and from saved state afterwards, and
 * onSaveInstanceState writes it back so it survives recreation. onAttach rejects any activity that
 * does not implement the listener.
 */
package ru.rennezo.beat24.payments.create;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;

public class CameraPreviewFragment extends Fragment implements View.OnClickListener {

	private static final String KEY_PATH = "path";

	private String path;

	private ImageLoader imageLoader;

	/**
	 * Set in onAttach and cleared in onDetach; onClick relies on it being present while the
	 * fragment is attached.
	 */
	private CameraPreviewCallbacksListener cameraPreviewCallbacksListener;

	public static CameraPreviewFragment getInstance(String path) {
		CameraPreviewFragment cameraPreviewFragment = new CameraPreviewFragment();
		Bundle args = new Bundle();
		args.putString(KEY_PATH, path);
		cameraPreviewFragment.setArguments(args);
		return cameraPreviewFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = MainApplication.getImageLoader(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camera_preview, container, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.camera_preview_container);
		path = null;
		// Saved state wins over the arguments because it holds the path last written by
		// onSaveInstanceState.
		if (savedInstanceState != null) {
			path = savedInstanceState.getString(KEY_PATH);
		} else {
			if (getArguments() != null) {
				path = getArguments().getString(KEY_PATH);
			} else {
				// Without arguments, the view is returned with no image and no click listeners.
				return view;
			}
		}
		// The photo is cached only in memory, and the view is cleared first so a previous image
		// never shows while loading.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisk(false)
				.build();
		// path must be non-null here, because new File throws on null.
		imageLoader.displayImage(Uri.fromFile(new File(path)).toString(), imageView, options);

		view.findViewById(R.id.camera_preview_use).setOnClickListener(this);
		view.findViewById(R.id.camera_preview_re_shoot).setOnClickListener(this);

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PATH, path);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.camera_preview_re_shoot:
				cameraPreviewCallbacksListener.onReShootRequest();
				break;
			case R.id.camera_preview_use:
				cameraPreviewCallbacksListener.onPhotoApproved(path);
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof CameraPreviewCallbacksListener) {
			cameraPreviewCallbacksListener = (CameraPreviewCallbacksListener) activity;
		} else {
			// Fails at attach time, so onClick can cast-free call the listener.
			throw new RuntimeException("Parent activity must implements " + CameraPreviewCallbacksListener.class.getSimpleName() + " interface");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		cameraPreviewCallbacksListener = null;
	}

	public interface CameraPreviewCallbacksListener {
		void onPhotoApproved(String photoPath);

		void onReShootRequest();
	}
}
