/*
 * Drives BoothActivity's character pager with button clicks and synthetic drags. At each step it
 * checks the page index, the character name shown, whether the previous and next buttons are
 * visible at either end, and which intent the camera button starts. swipe sends a down event, ten
 * evenly spaced moves 100 ms apart and an up event, so every drag lasts the same time and differs
 * only in distance.
 */
package com.pridevik.posewithpuss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.ysamlan.horizontalpager.HorizontalPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BoothActivityTest {

	@Test
	public void browsesTheCharactersAndOpensTheCameraForOne() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		BoothActivity activity = Robolectric.buildActivity(BoothActivity.class, launch).setup().get();
		HorizontalPager pager = activity.findViewById(R.id.horizontalPager1);
		TextView name = activity.findViewById(R.id.character_name_text);
		View previous = activity.findViewById(R.id.button_prev);
		View next = activity.findViewById(R.id.button_next);
		// There are 13 pages, indexed 0 to 12, and previous is hidden on the first one.
		assertEquals(13, pager.getChildCount());
		assertEquals("Puss in Boots 1", name.getText().toString());
		assertEquals(View.INVISIBLE, previous.getVisibility());

		next.performClick();
		assertEquals(1, pager.getCurrentScreen());
		assertEquals("Puss in Boots 2", name.getText().toString());
		assertEquals(View.VISIBLE, previous.getVisibility());
		previous.performClick();
		assertEquals(0, pager.getCurrentScreen());
		assertEquals(View.INVISIBLE, previous.getVisibility());

		// Twenty clicks from page 0 overshoot the last page, which shows that next stops at 12 and
		// then hides itself.
		for (int i = 0; i < 20; i++) {
			next.performClick();
		}
		assertEquals(12, pager.getCurrentScreen());
		assertEquals("Young Puss in Boots", name.getText().toString());
		assertEquals(View.INVISIBLE, next.getVisibility());

		// A slow drag to the right past half a screen moves back one page.
		swipe(pager, 40, 250);
		assertEquals(11, pager.getCurrentScreen());
		assertEquals("Puss and Kitty", name.getText().toString());
		assertEquals(View.VISIBLE, next.getVisibility());
		// A short slow drag stays on the page.
		swipe(pager, 150, 120);
		assertEquals(11, pager.getCurrentScreen());

		activity.findViewById(R.id.btn_start_camera).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
		// The extra names the image of the page currently shown, here page 11.
		assertEquals("puss-and-kitty.png", camera.getStringExtra("character"));
	}

	private static void swipe(View view, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int step = 1; step <= 10; step++) {
			// The x position is interpolated linearly. For example, from 40 to 250 at step 5 gives
			// 40 + 210 × 5 / 10 = 145.
			float x = fromX + (toX - fromX) * step / 10;
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 100, MotionEvent.ACTION_MOVE, x, 100, 0));
		}
		// The up event comes at down + 1100, keeping the same 100 ms gap after the tenth move at
		// down + 1000.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, toX, 100, 0));
	}
}
