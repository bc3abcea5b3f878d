/*
 * Plays a mock incoming call. The caller's name, image URL and audio URL arrive as intent extras,
 * the image is loaded into the screen, and the audio is prepared in the background. Answering
 * swaps to the in-call layout and plays the audio once it is prepared. Ignoring or ending the
 * call, or any player error, finishes the activity, and onDestroy releases the player.
 */
package com.pridevik.posewithpuss;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.github.droidfu.widgets.WebImageView;

// CallActivity simulates a cartoon character calling the user.
public class CallActivity extends Activity {
	public final static String KEY_CALL_NAME = "callerName";
	public final static String KEY_CALL_AUDIO = "audioURL";
	public final static String KEY_CALL_IMAGE = "imageURL";
	
	private String callerName = null;
	private String imageURL = null;
	private String audioURL = null;
	private MediaPlayer mPlayer = null;
	/**
	 * Set by the prepared listener and by the answer button respectively; each side checks the
	 * other's flag before starting playback.
	 */
	private boolean prepared = false;
	private boolean answered = false;
	
	
	 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_screen_layout);
		
		Intent i = getIntent();
		
		callerName = i.getStringExtra(KEY_CALL_NAME);
		imageURL = i.getStringExtra(KEY_CALL_IMAGE);
		audioURL = i.getStringExtra(KEY_CALL_AUDIO);
		
		Log.d("PNB", "Name: " + callerName);
		Log.d("PNB", "Image: " + imageURL);
		Log.d("PNB", "Audio: " + audioURL);
		
		// All three extras are required; if any is missing, the activity closes before touching
		// the views.
		if ((callerName == null) || (imageURL == null) || (audioURL == null)) {
			finish();
		} else {
			//Start playing audio
			try {
				mPlayer = new MediaPlayer();
				// The audio plays on the voice-call stream, the way a phone call would.
				mPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				mPlayer.setDataSource(audioURL);
				// Preparation runs in the background; playback begins when the call is answered
				// and the audio is prepared, whichever comes last.
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						prepared = true;
						if (answered) {
							mp.start();
						}
					}
				});
				// Audio that cannot be had ends the call.
				mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp, int what, int extra) {
						finish();
						return true;
					}
				});
				mPlayer.prepareAsync();
			} catch (Exception e) {
				// If the player cannot be built or given the URL, the partly set-up player is
				// released.
				System.err.print(e);
				if (mPlayer != null) {
					mPlayer.release();
				}
				mPlayer = null;
			}
			
			// mPlayer is null here when the player could not be made or given its audio.
			if (mPlayer == null) {
				// finish only schedules closing, so the views below are still filled in.
				finish();
			}
			
			WebImageView callerImageView = (WebImageView) findViewById(R.id.callerImage);
			
			callerImageView.setImageUrl(imageURL);
			callerImageView.loadImage();
			
			TextView nameLabel = (TextView) findViewById(R.id.callerName);
			nameLabel.setText(callerName);
			
			
			
			// The call opens on the incoming-call layout; answering swaps it for the in-call
			// layout.
			findViewById(R.id.incomingCallLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.inCallLayout).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {		
		// Releasing here covers every exit, since ignoring, ending and player errors all call
		// finish.
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = null;
		super.onDestroy();
	}


	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.callIgnore:
			finish();
			break;
		case R.id.callAnswer:
			answered = true;
			// If preparation has not finished yet, the prepared listener starts playback later
			// because answered is now true.
			if (prepared) {
				mPlayer.start();
			}
			findViewById(R.id.incomingCallLayout).setVisibility(View.GONE);
			findViewById(R.id.inCallLayout).setVisibility(View.VISIBLE);
			break;
		case R.id.endCallButton:
			finish();
			break;
		}
	}
	
	
}
