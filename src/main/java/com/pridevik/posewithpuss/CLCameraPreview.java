/*
 * A SurfaceView that owns the camera through its holder callbacks. surfaceCreated opens and
 * configures the camera and resizes this view, surfaceChanged starts the preview once a supported
 * preview size is set, and surfaceDestroyed stops and releases the camera. getCamera returns the
 * current camera, which is null before creation, after a failed open or after destruction.
 */
package com.pridevik.posewithpuss;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

// CLCameraPreview class is the implementation for the SurfaceView that shows the camera frames.
public class CLCameraPreview extends SurfaceView implements
		SurfaceHolder.Callback {

	SurfaceHolder mHolder;
	Camera mCamera;

	@SuppressWarnings("deprecation")
	public CLCameraPreview(Context context) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Older platform versions require the push-buffer type for a camera preview surface; all
		// three constructors do the same setup.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	@SuppressWarnings("deprecation")
	public CLCameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	@SuppressWarnings("deprecation")
	public CLCameraPreview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (checkParameterValidity()) {
			mCamera.startPreview();
		}
	}

	/**
	 * True only when a camera is open and its current preview size is in the supported list;
	 * Camera.Size equality compares width and height.
	 */
	private boolean checkParameterValidity() {
		return (mCamera != null)
				&& mCamera.getParameters().getSupportedPreviewSizes()
						.contains(mCamera.getParameters().getPreviewSize());
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera = Camera.open();

		} catch (Exception e) {
			// If opening throws, mCamera stays null and the other callbacks do nothing.
			return;
		}
		
	    Camera.Parameters params = mCamera.getParameters();
	    params.setRotation( 90 );
		params.setFocusMode( getBestFocusMode( params.getSupportedFocusModes()) );
		Log.d("FOCUSMODE", params.getFocusMode());
		// The preview is turned 90 degrees, which is why the sizes below swap width and height
		// before their ratios are taken.
		mCamera.setDisplayOrientation( 90 );
		int surfaceWidth = this.getWidth();
		int surfaceHeight = this.getHeight();
		double desiredRatio = (double)surfaceWidth / surfaceHeight;

		List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
		List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();

		Camera.Size bestPreviewSize = null;
		Camera.Size bestPictureSize = null;

		// Picture sizes above this pixel count are skipped.
		final int maxImageSize = 2000000;

		// Any first pair beats this start value; because the test is a strict less-than, ties keep
		// the pair found first.
		float currentBestDiff = 10000;
		// Each picture size within the pixel cap is tried against every preview size, keeping the
		// pair whose swapped ratios differ least. For example, 3264x2448 (about 8 million pixels)
		// is skipped, while picture 1600x1200 and preview 640x480 both give 0.75, a difference of
		// 0.
		for (Camera.Size s: pictureSizes) {
			int width = s.height;
			int height = s.width;
			double targetRatio = (double)width / height;
			Log.d("PNB", "***Testing picture size w: " + width + " h: " + height + " target ratio: " + targetRatio);

			int imageSize = width * height;
			if (imageSize > maxImageSize) {

				Log.d("PNB", "ignoring picture size, too large...");
				continue;
			}

			for (Camera.Size ps: previewSizes) {
				int targetWidth = ps.height;
				int targetHeight = ps.width;
				double ratio = (double)targetWidth / targetHeight;
				float testDiff = (float) Math.abs( ratio - targetRatio);
				Log.d("PNB", "Preview size w: " + targetWidth + " h: " + targetHeight + " test ratio:" + ratio + " diff: " + testDiff);
				if (testDiff < currentBestDiff) {
					currentBestDiff = testDiff;
					bestPictureSize = s;
					bestPreviewSize = ps;
					Log.d("PNB", "***Found a new size we can use");
				}
			}
		}

		if (bestPictureSize != null)  {
			params.setPictureSize(bestPictureSize.width, bestPictureSize.height);
		}

		if (bestPreviewSize != null) {
			params.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
		}

		int newWidth = 0;
		int newHeight = 0;
		//Calculate best scale to fill surface
		if ((double)bestPreviewSize.width / bestPreviewSize.height > desiredRatio) {
			int width = bestPreviewSize.height;
			int height = bestPreviewSize.width;
			//scale width back
			Log.d("PNB", "Scaling width back to screen width");
			newWidth = surfaceWidth;
			newHeight = (int)((double)newWidth / width * height);
		} else {
			int width = bestPreviewSize.height;
			int height = bestPreviewSize.width;
			//scale height back
			Log.d("PNB", "Scaling width back to screen height");
			newHeight = surfaceHeight;
			newWidth = (int)((double)newHeight / height * width);
		}

		Log.d("PNB", "Desired Surface w:" + newWidth + " h:" + newHeight);
		// The view's own layout size is replaced with the computed one, so it keeps the preview's
		// aspect ratio.
		ViewGroup.LayoutParams surfaceParams = this.getLayoutParams();
		surfaceParams.width = newWidth;
		surfaceParams.height = newHeight;
		this.setLayoutParams(surfaceParams);

		// Parameters are applied before the display is attached; surfaceChanged starts the preview
		// later.
		mCamera.setParameters(params);

		try {
			mCamera.setPreviewDisplay(holder);

		} catch (IOException e) {
			// Without a display the camera is released and cleared, so surfaceChanged will not
			// start a preview.
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
		}
	}
	
	public Camera getCamera() {
		return mCamera;
	}

	/**
	 * Prefers auto focus, then infinity, then fixed, and otherwise the first mode the camera
	 * lists.
	 */
	private String getBestFocusMode(List<String> modes) {
		return modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO)? android.hardware.Camera.Parameters.FOCUS_MODE_AUTO :
			modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_INFINITY) ? android.hardware.Camera.Parameters.FOCUS_MODE_INFINITY :
				modes.contains(android.hardware.Camera.Parameters.FOCUS_MODE_FIXED) ? android.hardware.Camera.Parameters.FOCUS_MODE_FIXED :
					modes.get(0);
	}
}
