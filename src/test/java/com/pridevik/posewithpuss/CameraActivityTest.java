/*
 * Tests CameraActivity: placing the character overlay by drag and pinch, toggling the info
 * overlay, taking a picture through autofocus, and compositing the camera JPEG with the overlay.
 * The composite is stored in PNBApplication before PrintLabActivity opens. open launches the
 * activity with a character image, invokes the preview's surfaceCreated by hand, and drains the
 * main looper. Photos are handed straight to onPictureTaken as JPEG bytes built in the test. The
 * expected composite pixels are derived from the overlay matrix and from the preview's size and
 * position on the display.
 */
package com.pridevik.posewithpuss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

	private CameraActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("character", "kitty-softpaws.png");
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		CLCameraPreview preview = activity.findViewById(R.id.cameraView);
		// The surface callback is invoked directly and queued tasks are run, so the preview's
		// camera exists when open returns.
		preview.surfaceCreated(preview.getHolder());
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void posesTheCharacterAndComposesThePhoto() {
		// shownInfo is a process-wide static, so it is reset here to make the info overlay show as
		// it would on a first visit.
		PNBApplication.shownInfo = false;
		CameraActivity activity = open();
		ImageView character = activity.findViewById(R.id.imageView1);
		View info = activity.findViewById(R.id.infoView);
		assertEquals(120, character.getDrawable().getIntrinsicWidth());
		assertEquals(View.VISIBLE, info.getVisibility());
		activity.findViewById(R.id.cameraInfoButton).performClick();
		assertEquals(View.INVISIBLE, info.getVisibility());
		activity.findViewById(R.id.cameraInfoButton).performClick();
		assertEquals(View.VISIBLE, info.getVisibility());

		character.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Touching the character hides the info overlay.
		assertEquals(View.INVISIBLE, info.getVisibility());
		character.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 150, 130, 0));
		character.dispatchTouchEvent(MotionEvent.obtain(0, 90, MotionEvent.ACTION_UP, 150, 130, 0));
		float[] values = new float[9];
		character.getImageMatrix().getValues(values);
		// values[2] is the matrix's x translation. The 120 px image starts centred in a 320 px
		// view at (320 − 120) / 2 = 100, and the drag from x 100 to 150 adds 50, giving 150.
		assertEquals((320 - 120) / 2 + 50, values[2], 0.5f);

		CLCameraPreview preview = activity.findViewById(R.id.cameraView);
		Camera camera = preview.getCamera();
		activity.findViewById(R.id.take_photo_button).performClick();
		// Pressing the button only requests autofocus. The test then hands the picture over
		// directly instead of going through the focus callback.
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		// The frame is a uniform blue, so any pixel not covered by an overlay should stay blue.
		photo.eraseColor(Color.rgb(30, 60, 200));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		activity.onPictureTaken(jpeg.toByteArray(), camera);

		Bitmap composite = ((PNBApplication) activity.getApplication()).getCompositedImage();
		// The 640×480 frame is expected back as a composite 480 wide and 640 high.
		assertEquals(480, composite.getWidth());
		assertEquals(640, composite.getHeight());
		// scale is 640 divided by the preview height, and it converts preview pixels to composite
		// pixels vertically. Each offset is half the gap between the display and the preview along
		// one axis.
		float scale = 640f / preview.getHeight();
		int xOffset = (int) (0.5 * Math.abs(activity.getWindowManager().getDefaultDisplay().getWidth() - preview.getWidth()));
		int yOffset = (int) (0.5 * Math.abs(activity.getWindowManager().getDefaultDisplay().getHeight() - preview.getHeight()));
		// This maps the overlay's on-screen position into the composite, then steps 60 by 90
		// scaled pixels into the overlay, to a point expected to be grey 90,90,90.
		int x = (int) ((values[2] - xOffset) * 480f / preview.getWidth() + 60 * scale);
		int y = (int) ((values[5] - yOffset) * scale + 90 * scale);
		assertEquals(Color.rgb(90, 90, 90), composite.getPixel(x, y));
		// A point near the bottom-left corner is expected red, while x 470, y 10 near the top
		// right keeps the photo's blue within a JPEG tolerance of 6.
		assertEquals(Color.rgb(200, 30, 30), composite.getPixel((int) (8 * scale) + 10, 640 - (int) (8 * scale) - 5));
		assertEquals(200, Color.blue(composite.getPixel(470, 10)), 6);

		Intent printLab = shadowOf(activity).getNextStartedActivity();
		assertEquals(PrintLabActivity.class.getName(), printLab.getComponent().getClassName());
		// ratio is composite height over width, 640 / 480 ≈ 1.333.
		assertEquals(640.0 / 480.0, printLab.getDoubleExtra("ratio", 0), 0.001);
	}

	@Test
	public void aLargePictureIsComposedAtUpTo1024Pixels() {
		CameraActivity activity = open();
		Camera camera = ((CLCameraPreview) activity.findViewById(R.id.cameraView)).getCamera();
		Camera.Parameters parameters = camera.getParameters();
		// A 2048×1536 picture is expected to come out as 768×1024. The long side is capped at
		// 1024, and the short side shrinks by the same factor: 1024 / 2048 = 0.5, and 1536 × 0.5 =
		// 768.
		parameters.setPictureSize(2048, 1536);
		camera.setParameters(parameters);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		activity.onPictureTaken(jpeg.toByteArray(), camera);

		Bitmap composite = ((PNBApplication) activity.getApplication()).getCompositedImage();
		assertEquals(768, composite.getWidth());
		assertEquals(1024, composite.getHeight());
	}

	@Test
	public void pinchScaleStaysBetweenHalfAndThreeTimes() {
		CameraActivity activity = open();
		ImageView character = activity.findViewById(R.id.imageView1);
		float[] values = new float[9];
		character.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 200, 0));
		character.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 100));
		// Spreading the fingers from 100 to 1000 apart asks for ten times the size, which is
		// expected to be clamped at 3.
		character.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 1000));
		character.getImageMatrix().getValues(values);
		assertEquals(3f, values[0], 0.001f);
		character.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_UP, 1000));
		character.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN, 100));
		// A fresh pinch from 100 down to 12 apart asks for 0.12, which is expected to be clamped
		// at 0.5.
		character.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 12));
		character.getImageMatrix().getValues(values);
		assertEquals(0.5f, values[0], 0.001f);
	}

	@Test
	public void aPictureThatDoesNotDecodeClosesTheScreen() {
		CameraActivity activity = open();
		Camera camera = ((CLCameraPreview) activity.findViewById(R.id.cameraView)).getCamera();
		activity.findViewById(R.id.take_photo_button).performClick();
		// The host's camera answers the focus and hands over an empty picture.
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// A picture that fails to decode must finish the screen and leave no composite behind.
		assertTrue(activity.isFinishing());
		assertEquals(null, ((PNBApplication) activity.getApplication()).getCompositedImage());
	}

	private static MotionEvent pinch(int action, float spacing) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			// The two pointers sit at y 200, one on each side of x 160, spacing apart. With
			// spacing 100 they are at 110 and 210.
			coords[i].x = 160 + (i == 0 ? -spacing : spacing) / 2;
			coords[i].y = 200;
		}
		// The action is passed without a pointer index shifted in, so POINTER_DOWN and POINTER_UP
		// refer to pointer index 0.
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
