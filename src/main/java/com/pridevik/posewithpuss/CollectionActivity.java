/*
 * Shows the collection of unlockable trinkets and plays a sound for each. onResume loads a
 * one-stream SoundPool whose clips depend on whether the device language is English. It then asks
 * Trinket about each of eight trinkets, showing the image and button of each unlocked one and
 * counting them; once all eight are unlocked, it unlocks the egg trinket and reveals it. onPause
 * releases the pool, so the sounds exist only while the activity is resumed, and
 * trinketButtonOnClick maps each button to its slot in the sounds array.
 */
package com.pridevik.posewithpuss;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.github.droidfu.activities.BetterDefaultActivity;

import java.util.Locale;

public class CollectionActivity extends BetterDefaultActivity
{
	/**
	 * Created in onResume, then released and set to null in onPause; the null check in onResume
	 * makes it reload after every pause.
	 */
	private SoundPool mPool = null;

	/**
	 * Sound IDs returned by SoundPool.load, indexed by trinket. Slots 3 (coins) and 7 (guitar) are
	 * the same in every locale; the other seven differ by language.
	 */
	private int[] sounds;

	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.requestWindowFeature( Window.FEATURE_NO_TITLE );

		setContentView( R.layout.collection );

	}

	@Override
	protected void onResume ()
	{
		super.onResume();

		if ( mPool == null )
		{
			sounds = new int[9];

			// With maxStreams set to 1, at most one of these sounds plays at a time.
			mPool = new SoundPool( 1, AudioManager.STREAM_MUSIC, 0 );
			sounds[3] = mPool.load( this, R.raw.coins, 1 );
			sounds[7] = mPool.load( this, R.raw.guitar, 1 );

			// Only the language code is checked, so every English variant gets the first set of
			// clips.
			if ( Locale.getDefault().getLanguage().startsWith( "en" ) )
			{
				sounds[0] = mPool.load( this, R.raw.puss_p14_put_up_your_dukes, 1 );
				sounds[1] = mPool.load( this, R.raw.puss_p99_holy_frijoles, 1 );
				sounds[2] = mPool.load( this, R.raw.puss_p97_i_am_puss_in_boots, 1 );
				sounds[4] = mPool.load( this, R.raw.puss_p35_how_strange_it_was, 1 );
				sounds[5] = mPool.load( this, R.raw.puss_p152_fear_me, 1 );
				sounds[6] = mPool.load( this, R.raw.puss_p2_what_can_i, 1 );
				sounds[8] = mPool.load( this, R.raw.puss_p73_mewow, 1 );
			}
			else
			{
				sounds[0] = mPool.load( this, R.raw.sword_swing1, 1 );
				sounds[1] = mPool.load( this, R.raw.heaven, 1 );
				sounds[2] = mPool.load( this, R.raw.aha, 1 );
				sounds[4] = mPool.load( this, R.raw.boots, 1 );
				sounds[5] = mPool.load( this, R.raw.ahhhhha, 1 );
				sounds[6] = mPool.load( this, R.raw.meow, 1 );
				sounds[8] = mPool.load( this, R.raw.harp, 1 );
			}
		}

		// swordpng
		int count = 0;
		// Each block below does the same steps: ask Trinket whether the key is unlocked, show or
		// hide both the trinket image and its button, and add one to count when they are shown.
		int visibility;
		boolean isUnlocked = Trinket.isTrinketUnlocked( "trinketSword", this );
		if ( isUnlocked )
		{
			visibility = View.VISIBLE;
		}
		else
		{
			visibility = View.INVISIBLE;
		}
		if ( visibility == View.VISIBLE )
		{
			count++;
		}
		this.findViewById( R.id.trinketSword ).setVisibility( visibility );
		this.findViewById( R.id.sword_button ).setVisibility( visibility );

		// beanspng
		isUnlocked = Trinket.isTrinketUnlocked( "trinketBeans", this );
		if ( isUnlocked )
		{
			visibility = View.VISIBLE;
		}
		else
		{
			visibility = View.INVISIBLE;
		}
		if ( visibility == View.VISIBLE )
		{
			count++;
		}
		this.findViewById( R.id.trinketBeans ).setVisibility( visibility );
		this.findViewById( R.id.beans_button ).setVisibility( visibility );

		// hatpng
		isUnlocked = Trinket.isTrinketUnlocked( "trinketHat", this );
		if ( isUnlocked )
		{
			visibility = View.VISIBLE;
		}
		else
		{
			visibility = View.INVISIBLE;
		}
		if ( visibility == View.VISIBLE )
		{
			count++;
		}
		this.findViewById( R.id.trinketHat ).setVisibility( visibility );
		this.findViewById( R.id.hat_button ).setVisibility( visibility );

		// coinpouchpng
		isUnlocked = Trinket.isTrinketUnlocked( "trinketCoinpouch", this );
		if ( isUnlocked )
		{
			visibility = View.VISIBLE;
		}
		else
		{
			visibility = View.INVISIBLE;
		}
		if ( visibility == View.VISIBLE )
		{
			count++;
		}
		this.findViewById( R.id.trinketCoinPouch ).setVisibility( visibility );
		this.findViewById( R.id.coinpouch_button ).setVisibility( visibility );

		// bootspng
		isUnlocked = Trinket.isTrinketUnlocked( "trinketBoots", this );
		if ( isUnlocked )
		{
			visibility = View.VISIBLE;
		}
		else
		{
			visibility = View.INVISIBLE;
		}
		if ( visibility == View.VISIBLE )
		{
			count++;
		}
		this.findViewById( R.id.trinketBoots ).setVisibility( visibility );
		this.findViewById( R.id.boots_button ).setVisibility( visibility );

		// posterpng
		isUnlocked = Trinket.isTrinketUnlocked( "trinketPoster", this );
		if ( isUnlocked )
		{
			visibility = View.VISIBLE;
		}
		else
		{
			visibility = View.INVISIBLE;
		}
		if ( visibility == View.VISIBLE )
		{
			count++;
		}
		this.findViewById( R.id.trinketPoster ).setVisibility( visibility );
		this.findViewById( R.id.poster_button ).setVisibility( visibility );

		// milkpng
		isUnlocked = Trinket.isTrinketUnlocked( "trinketMilk", this );
		if ( isUnlocked )
		{
			visibility = View.VISIBLE;
		}
		else
		{
			visibility = View.INVISIBLE;
		}
		if ( visibility == View.VISIBLE )
		{
			count++;
		}
		this.findViewById( R.id.trinketMilk ).setVisibility( visibility );
		this.findViewById( R.id.milk_button ).setVisibility( visibility );

		// guitarpng
		isUnlocked = Trinket.isTrinketUnlocked( "trinketGuitar", this );
		if ( isUnlocked )
		{
			visibility = View.VISIBLE;
		}
		else
		{
			visibility = View.INVISIBLE;
		}
		if ( visibility == View.VISIBLE )
		{
			count++;
		}
		this.findViewById( R.id.trinketGuitar ).setVisibility( visibility );
		this.findViewById( R.id.guitar_button ).setVisibility( visibility );

		// Eight trinkets are checked above, so a count of 8 means every one is unlocked. When
		// unlockTrinket returns true, the egg fades in over 1000 ms with no delay; otherwise it is
		// shown at once. With fewer than eight, the egg and its button are hidden.
		if ( count == 8 )
		{
			// We will unlock the EggsTrinket if all other Trinkets have been unlocked
			boolean unlockedEggs = Trinket.unlockTrinket( "trinketEgg", this );
			if ( unlockedEggs )
			{
				View eggsView = this.findViewById( R.id.trinketEggs );
				eggsView.startAnimation( animateShowView( eggsView, 1000, 0 ) );
				findViewById( R.id.eggs_button ).setVisibility( View.VISIBLE );
			}
			else
			{
				findViewById( R.id.trinketEggs ).setVisibility( View.VISIBLE );
				findViewById( R.id.eggs_button ).setVisibility( View.VISIBLE );
			}
		}
		else
		{
			findViewById( R.id.trinketEggs ).setVisibility( View.INVISIBLE );
			findViewById( R.id.eggs_button ).setVisibility( View.INVISIBLE );
		}
	}

	@Override
	protected void onPause ()
	{
		mPool.release();
		mPool = null;

		super.onPause();
	}


	/**
	 * Plays the clicked trinket's slot at full volume on both channels, with priority 1, no loop
	 * and normal rate; views not listed play nothing.
	 */
	public void trinketButtonOnClick ( View view )
	{
		switch ( view.getId() )
		{
			case R.id.sword_button:
				mPool.play( sounds[0], 1.0f, 1.0f, 1, 0, 1.0f );
				break;
			case R.id.hat_button:
				mPool.play( sounds[2], 1.0f, 1.0f, 1, 0, 1.0f );
				break;
			case R.id.beans_button:
				mPool.play( sounds[1], 1.0f, 1.0f, 1, 0, 1.0f );
				break;
			case R.id.boots_button:
				mPool.play( sounds[4], 1.0f, 1.0f, 1, 0, 1.0f );
				break;
			case R.id.poster_button:
				mPool.play( sounds[5], 1.0f, 1.0f, 1, 0, 1.0f );
				break;
			case R.id.coinpouch_button:
				mPool.play( sounds[3], 1.0f, 1.0f, 1, 0, 1.0f );
				break;
			case R.id.guitar_button:
				mPool.play( sounds[7], 1.0f, 1.0f, 1, 0, 1.0f );
				break;
			case R.id.milk_button:
				mPool.play( sounds[6], 1.0f, 1.0f, 1, 0, 1.0f );
				break;
			case R.id.eggs_button:
				mPool.play( sounds[8], 1.0f, 1.0f, 1, 0, 1.0f );
				break;
		}
	}


	/**
	 * Builds a fade from transparent to opaque with the given duration and start delay, and leaves
	 * the view VISIBLE when it ends.
	 */
	private Animation animateShowView ( final View view, final long duration, final long delay )
	{
		Animation animation = new AlphaAnimation( 0f, 1f );
		animation.setDuration( duration );
		animation.setStartOffset( delay );
		animation.setAnimationListener( new AnimationListener()
		{
			@Override
			public void onAnimationStart ( Animation startedAnimation )
			{}


			@Override
			public void onAnimationRepeat ( Animation repeatedAnimation )
			{}


			@Override
			public void onAnimationEnd ( Animation endedAnimation )
			{
				view.setVisibility( View.VISIBLE );
			}
		} );
		return animation;
	}
}
