/*
 * Drives the print lab screen on a 300 by 400 orange composite that the setup places on the
 * application, with an intent that carries its ratio. The tests pick a filter, save, share by
 * email or Facebook, and open the screen with no composite at all. Filtering and posting finish
 * off the main thread, so the checks poll with TestSupport.waitFor, which also idles the main
 * looper. Saving and sharing go through alert dialogs whose buttons and items the tests click
 * through the shadows.
 */
package com.pridevik.posewithpuss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrintLabActivityTest {

	/**
	 * Every channel differs (red 220, green 120, blue 40), so a greyscale result (red equal to
	 * blue) and a warmer sepia tone can each be told apart from the plain colour.
	 */
	private static final int ORANGE = Color.rgb(220, 120, 40);

	private PrintLabActivity activity;

	@Before
	public void openWithComposite() {
		Bitmap composite = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		composite.eraseColor(ORANGE);
		((PNBApplication) RuntimeEnvironment.getApplication()).setCompositedImage(composite);
		// The ratio extra is height over width, 400/300 here, matching the composite set just
		// above.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintLabActivity.class).putExtra("ratio", 400.0 / 300.0);
		activity = Robolectric.buildActivity(PrintLabActivity.class, intent).setup().get();
	}

	@Test
	public void filtersTheSampleAndSavesTheFilteredImage() throws Exception {
		ImageView sample = activity.findViewById(R.id.sampleImage);
		Bitmap shown = ((BitmapDrawable) sample.getDrawable()).getBitmap();
		// The sample is a reduced copy, 240 by 320, which keeps the 3:4 shape of the 300 by 400
		// composite.
		assertEquals(240, shown.getWidth());
		assertEquals(320, shown.getHeight());
		assertTrue(activity.findViewById(R.id.plainButton).isSelected());

		activity.findViewById(R.id.greyscaleButton).performClick();
		assertTrue(activity.findViewById(R.id.greyscaleButton).isSelected());
		assertTrue(!activity.findViewById(R.id.plainButton).isSelected() && !activity.findViewById(R.id.sepiaButton).isSelected());
		// The filtered sample arrives later as a new bitmap, so the wait compares identity with
		// the one shown before the click.
		TestSupport.waitFor(() -> ((BitmapDrawable) sample.getDrawable()).getBitmap() != shown);
		int grey = ((BitmapDrawable) sample.getDrawable()).getBitmap().getPixel(10, 10);
		assertEquals(Color.red(grey), Color.blue(grey));

		activity.findViewById(R.id.saveButton).performClick();
		// Confirms the save dialog; idling the main looper then runs the work that the
		// confirmation posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The host's media store keeps the image in a file, which the app then has scanned.
		Bitmap image = BitmapFactory.decodeFile(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
		// Full width 300 rather than the sample's 240 shows that the filter was applied to the
		// full composite; red and blue may differ by 3 after encoding.
		assertEquals(300, image.getWidth());
		int pixel = image.getPixel(150, 200);
		assertEquals(Color.red(pixel), Color.blue(pixel), 3);
	}

	@Test
	public void emailAttachesTheFilteredJpegOrToastsWithoutStorage() throws Exception {
		activity.findViewById(R.id.sepiaButton).performClick();
		// Email needs mounted external storage; the removed state further down expects a toast and
		// no chooser.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		share(0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("My photo with Puss", email.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri attached = email.getParcelableExtra(Intent.EXTRA_STREAM);
		// For sepia, red is above green and green above blue, and blue rises more than 20 over the
		// orange's 40, so the attachment carries the filter.
		int warm = BitmapFactory.decodeFile(attached.getPath()).getPixel(100, 100);
		assertTrue(Color.red(warm) > Color.green(warm) && Color.green(warm) > Color.blue(warm));
		assertTrue(Color.blue(warm) > Color.blue(ORANGE) + 20);

		activity.findViewById(R.id.plainButton).performClick();
		share(0);
		Intent plain = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		int same = BitmapFactory.decodeFile(((Uri) plain.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getPixel(100, 100);
		// Back on plain, the attachment keeps the orange's blue within 4.
		assertEquals(Color.blue(ORANGE), Color.blue(same), 4);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		share(0);
		assertEquals(activity.getString(R.string.sd_image_error), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void postsToFacebookAndOffersLogoutOnlyWhileSignedIn() throws Exception {
		// Signed out, the menu has three items, and item 1 posts to Facebook. The success toast
		// follows a background reply, hence the wait.
		assertEquals(3, share(1).length);
		TestSupport.waitFor(() -> "Successfully posted to facebook".equals(ShadowToast.getTextOfLatestToast()));
		// Signed in, a logout item sits before Cancel. Picking it, index 2, logs out, so the next
		// menu, only read with -1, is back to three items.
		CharSequence[] signedIn = share(2);
		assertArrayEquals(new CharSequence[] { "Email", "Post to Facebook", "Log out of Facebook", "Cancel" }, signedIn);
		assertEquals(3, share(-1).length);
	}

	@Test
	public void closesWithoutAComposite() {
		((PNBApplication) RuntimeEnvironment.getApplication()).setCompositedImage(null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrintLabActivity.class).putExtra("ratio", 1.0);
		// With no composite on the application, the activity is already finishing when setup
		// returns.
		assertTrue(Robolectric.buildActivity(PrintLabActivity.class, intent).setup().get().isFinishing());
	}

	// Opens the share menu, returns its items and picks the one at index, if any.
	private CharSequence[] share(int index) {
		activity.findViewById(R.id.shareButton).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(menu).getItems();
		if (index >= 0) {
			shadowOf(menu).clickOnItem(index);
		}
		return items;
	}
}
