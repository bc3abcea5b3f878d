package com.pridevik.posewithpuss;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.droidfu.activities.BetterDefaultActivity;
import com.github.ysamlan.horizontalpager.HorizontalPager;

import org.json.JSONException;
import org.json.JSONObject;

// Booth activity shows the screen with the sliding window 
// with the characters and picture to take.

public class BoothActivity extends BetterDefaultActivity implements View.OnClickListener, HorizontalPager.OnScreenSwitchListener {

	private TextView characterName;
	private HorizontalPager mPager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which is why the content view is set last.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		View booth = View.inflate(this, R.layout.booth, null);

		// Register a listener on the button.
		booth.findViewById(R.id.btn_start_camera).setOnClickListener(this);

		// Get the viewpager and the text view for the character name.
		mPager = (HorizontalPager) booth.findViewById(R.id.horizontalPager1);
		// Keeps the name label and the arrow buttons in step with the visible page.
		mPager.setOnScreenSwitchListener(this);
		
		// Set the font type for the text fields.
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/trajanpro_bold.otf");
		
		// Change the font type for the text label of the character names.
		characterName = (TextView) booth.findViewById(R.id.character_name_text);
		characterName.setTypeface(font);
		((TextView) booth.findViewById(R.id.booth_instruction)).setTypeface(font);

		// Set the caracters in the view.
		loadCharacters();
		// Set only after the pages are added. loadCharacters needs mPager and characterName
		// assigned above.
		setContentView(booth);
	}

	// Adds a page with the image of each character to the pager.
	private void loadCharacters() {
		final PNBApplication application = (PNBApplication) getApplication();

		for (int i = 0; i < application.getCharacterCount(); i++) {
			JSONObject character = application.getCharacterDictAtIndex(i);
			try {	
				// The drawable name is the image file name up to the first dot, with hyphens
				// turned into underscores, e.g. "puss-boots.png" becomes "puss_boots".
				String name = character.getString("image").split("\\.")[0].replace( '-', '_');
				// Returns 0 when no drawable has that name.
				int id = getResources().getIdentifier(name, "drawable", getPackageName());
				
				// Create a view to set the image in.
				RelativeLayout container = new RelativeLayout(this);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				ImageView pic = new ImageView(this);
				pic.setLayoutParams(layoutParams);
				pic.setScaleType(ImageView.ScaleType.CENTER);
				pic.setImageDrawable(getResources().getDrawable(id));

				// Add the view to the pager.
				container.addView(pic);
				mPager.addView(container);
				
				// Only the first name is set here; later ones come from onScreenSwitched.
				if (i == 0)
					characterName.setText(character.getString("name"));
				
			} catch (JSONException e) {
				// A character missing a key gets no page. The page index is used as the character
				// index elsewhere, so this shifts that mapping.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void showCameraView() {
		final PNBApplication application = (PNBApplication) getApplication();

		Intent myIntent = new Intent( this, CameraActivity.class );

		try {
			// The current page index doubles as the character index; the image file name is passed
			// on.
			myIntent.putExtra( "character", application.getCharacterDictAtIndex( mPager.getCurrentScreen() ).getString("image") );
		} catch (JSONException e) {
			e.printStackTrace();
		}

		startActivity( myIntent );
	}

	@Override
	public void onClick(View v) {
		switch( v.getId() ) {

		// Start showing the camera view for taking pictures.
		case R.id.btn_start_camera:
			showCameraView();
			break;
		}
	}

	// Update the text view with the character name when the screen
	// is switched.
	@Override
	public void onScreenSwitched(final int screen) {
		final PNBApplication application = (PNBApplication) getApplication();
		JSONObject character = application.getCharacterDictAtIndex( screen );
		
		// Hides the previous arrow on the first page and the next arrow on the last.
		if (screen == 0) {
			findViewById( R.id.button_prev ).setVisibility( View.INVISIBLE );
		} else {
			findViewById( R.id.button_prev ).setVisibility( View.VISIBLE );
		}
		
		// If it's last screen last character remove the next button.
		if (screen == mPager.getChildCount() -1 ) {
			findViewById( R.id.button_next ).setVisibility( View.INVISIBLE );
		} else {
			findViewById( R.id.button_next ).setVisibility( View.VISIBLE );
		}

		try {
			characterName.setText( character.getString("name") );
		} catch (JSONException e) {
			// Fallback label when the character has no name.
			characterName.setText( "Name not defined!" );
			e.printStackTrace();
		}
	}

	/**
	 * Moves back one page with animation, stopping at the first page.
	 */
	public void previousScreen( View v ) {
		final int current = mPager.getCurrentScreen();
		
		if ( current > 0 ) {
			mPager.setCurrentScreen( current -1, true );
		}
	}

	/**
	 * Moves forward one page with animation, stopping at the last page.
	 */
	public void nextScreen( View v ) {
		final int current = mPager.getCurrentScreen();
		
		if ( current < mPager.getChildCount() -1 ) {
			mPager.setCurrentScreen( current +1, true );
		}		
	}
}
