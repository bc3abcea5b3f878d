/*
 * Finds the launcher activities of the app's own package through the package manager and fails
 * unless there are four. Each one is built through setup with the launcher intent retargeted to
 * it. Its decor view is walked recursively by print and then drawn into a bitmap of its laid-out
 * size.
 */
package com.pridevik.posewithpuss;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host: opens each launcher screen, prints its visible views and writes a
 * picture of it to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
		// The count is fixed, so adding or removing a launcher activity in the manifest fails here
		// before any screen is drawn.
		assertEquals(4, screens.size());
		File folder = new File("target/screens");
		folder.mkdirs();
		for (ResolveInfo screen : screens) {
			Intent intent = new Intent(launcher).setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
			// The class is loaded by the name in the resolved activity info, so no activity class
			// needs to be listed in this test.
			Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			View root = activity.getWindow().getDecorView();
			System.out.println("== " + screen.activityInfo.name);
			print(root, "");
			// The bitmap takes the decor view's laid-out size; a zero width or height would make
			// createBitmap throw.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			FileOutputStream out = new FileOutputStream(new File(folder, activity.getClass().getSimpleName() + ".png"));
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}

	private static void print(View view, String indent) {
		// Views that are invisible or gone are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids above zero whose top byte is 0x7f, the app's own resource package, are named
		// from resources, so 0x7f0a0012 shifts to 0x7f and is named. View.NO_ID and framework ids
		// print as a dash.
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "-";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
