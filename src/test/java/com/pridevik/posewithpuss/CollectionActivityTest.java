/*
 * Tests CollectionActivity against the unlock flags that Trinket keeps in shared preferences. Each
 * trinket's image and button show only when that trinket is unlocked. Once all eight names in
 * EIGHT are unlocked, opening the activity unlocks trinketEgg and fades the eggs in, but only on
 * that first visit. Tapping a button plays its sound through the activity's SoundPool, which the
 * tests read from the mPool field by reflection.
 */
package com.pridevik.posewithpuss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CollectionActivityTest {

	/**
	 * These are the eight trinkets the egg depends on in these tests. trinketEgg itself is not
	 * among them.
	 */
	private static final String[] EIGHT = { "trinketSword", "trinketBeans", "trinketHat", "trinketCoinpouch", "trinketBoots", "trinketPoster", "trinketMilk", "trinketGuitar" };

	@Test
	public void allEightUnlockTheEggWhichFadesInOnlyTheFirstTime() {
		for (String trinket : EIGHT) {
			// Each first unlock returns true, and a repeat returns false because unlockTrinket
			// skips names already set.
			assertTrue(Trinket.unlockTrinket(trinket, RuntimeEnvironment.getApplication()));
		}
		assertFalse(Trinket.unlockTrinket("trinketSword", RuntimeEnvironment.getApplication()));

		// The first visit after the eighth unlock is expected to set trinketEgg and attach an
		// animation to the eggs view.
		Activity first = Robolectric.buildActivity(CollectionActivity.class).create().start().resume().get();
		assertTrue(Trinket.isTrinketUnlocked("trinketEgg", first));
		assertNotNull(first.findViewById(R.id.trinketEggs).getAnimation());
		assertEquals(View.VISIBLE, first.findViewById(R.id.eggs_button).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.trinketGuitar).getVisibility());

		// A second visit finds trinketEgg already set, so the eggs are shown with no animation.
		Activity again = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertNull(again.findViewById(R.id.trinketEggs).getAnimation());
		assertEquals(View.VISIBLE, again.findViewById(R.id.trinketEggs).getVisibility());

		again.findViewById(R.id.eggs_button).performClick();
		SoundPool pool = ReflectionHelpers.getField(again, "mPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.puss_p73_mewow));
	}

	@Test
	public void lockedTrinketsAndTheEggStayHiddenAndATapPlaysItsSound() {
		// Preferences start empty in each Robolectric test, so only these two trinkets are
		// unlocked and the egg stays locked.
		Trinket.unlockTrinket("trinketSword", RuntimeEnvironment.getApplication());
		Trinket.unlockTrinket("trinketCoinpouch", RuntimeEnvironment.getApplication());
		Activity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.trinketSword).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.trinketHat).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.hat_button).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.trinketEggs).getVisibility());
		assertFalse(Trinket.isTrinketUnlocked("trinketEgg", activity));

		activity.findViewById(R.id.sword_button).performClick();
		activity.findViewById(R.id.coinpouch_button).performClick();
		SoundPool pool = ReflectionHelpers.getField(activity, "mPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.puss_p14_put_up_your_dukes));
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.coins));
		// Of the sounds checked, the two taps are expected to play put_up_your_dukes and coins,
		// but not sword_swing1.
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.sword_swing1));
	}
}
