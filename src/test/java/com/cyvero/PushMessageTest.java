/*
 * Robolectric tests of the push message path. A RECEIVE intent delivered through TestSupport
 * should post a notification whose tap opens CallActivity with the payload's extras. CallActivity
 * should show the caller, play the audio once answered, and finish on end, on ignore, on audio
 * that fails, or on missing call extras. Audio addresses are registered with ShadowMediaPlayer
 * before use, so the shadow player knows each clip's length and preparation delay, or the
 * exception to throw. Player state is read from CallActivity's mPlayer field by reflection.
 */
package com.cyvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.github.droidfu.widgets.WebImageView;
import com.pridevik.posewithpuss.CallActivity;
import com.pridevik.posewithpuss.R;
import com.pridevik.posewithpuss.TestSupport;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aMessagePostsTheNotificationThatOpensTheCall() throws Exception {
		String server = TestSupport.startStubServer();
		String picture = TestSupport.servePng("caller.png", 60, 80, 0xffd2823c);
		String audio = server + "/call.mp3";
		// MediaInfo(3000, 0) describes a 3000 ms clip that prepares with no delay, so answering
		// can start playback at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(3000, 0));

		// The badge arrives as the string "3" and is expected back as the integer
		// notification.number 3.
		TestSupport.deliverC2dm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Puss is calling!").putExtra("badge", "3")
				.putExtra("callerName", "Puss").putExtra("imageURL", picture).putExtra("audioURL", audio));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Pose with Puss", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Puss is calling!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(3, notification.number);

		// The intent saved inside the content PendingIntent is used to launch the activity, just
		// as a tap on the notification would.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		CallActivity call = Robolectric.buildActivity(CallActivity.class, tapped).setup().get();
		assertEquals("Puss", ((TextView) call.findViewById(R.id.callerName)).getText().toString());
		WebImageView image = call.findViewById(R.id.callerImage);
		// The picture loads asynchronously, so the test polls until a drawable appears before
		// checking for the 60 px width that was served.
		TestSupport.waitFor(() -> image.getDrawable() != null);
		assertEquals(60, image.getDrawable().getIntrinsicWidth());

		// Runs every task queued on the main looper before answering, so the answer click sees the
		// state that setup left behind.
		shadowOf(Looper.getMainLooper()).idle();
		call.findViewById(R.id.callAnswer).performClick();
		MediaPlayer player = ReflectionHelpers.getField(call, "mPlayer");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertEquals(View.GONE, call.findViewById(R.id.incomingCallLayout).getVisibility());
		assertEquals(View.VISIBLE, call.findViewById(R.id.inCallLayout).getVisibility());
		call.findViewById(R.id.endCallButton).performClick();
		assertTrue(call.isFinishing());

		// A second launch from the same saved intent checks the ignore button on a fresh screen.
		CallActivity ignored = Robolectric.buildActivity(CallActivity.class, tapped).setup().get();
		ignored.findViewById(R.id.callIgnore).performClick();
		assertTrue(ignored.isFinishing());
	}

	@Test
	public void aSecondMessageOpensTheCallWithItsOwnPayload() {
		// Both messages post a notification, and get(0) is expected to carry the second payload's
		// callerName, Kitty.
		TestSupport.deliverC2dm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Puss is calling!").putExtra("callerName", "Puss"));
		TestSupport.deliverC2dm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", "Kitty is calling!").putExtra("callerName", "Kitty"));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Kitty", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("callerName"));
	}

	@Test
	public void anAnswerWaitsForTheAudioAndAnAudioThatCannotBeHadClosesTheCall() throws Exception {
		String server = TestSupport.startStubServer();
		String audio = server + "/slow.mp3";
		// MediaInfo(3000, 1000) means preparation takes 1000 ms, so STARTED is checked only after
		// the main looper has advanced one second past the answer.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(3000, 1000));
		Intent intent = new Intent(app, CallActivity.class).putExtra("callerName", "Puss").putExtra("imageURL", server + "/none.png");
		CallActivity call = Robolectric.buildActivity(CallActivity.class, new Intent(intent).putExtra("audioURL", audio)).setup().get();
		call.findViewById(R.id.callAnswer).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) ReflectionHelpers.getField(call, "mPlayer")).getState());

		String missing = server + "/missing.mp3";
		// addException makes setting this data source throw, and the screen is expected to be
		// finishing as soon as setup returns.
		ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("unreachable"));
		assertTrue(Robolectric.buildActivity(CallActivity.class, new Intent(intent).putExtra("audioURL", missing)).setup().get().isFinishing());
		// An address that fails only while preparing.
		CallActivity dropped = Robolectric.buildActivity(CallActivity.class, new Intent(intent).putExtra("audioURL", audio)).setup().get();
		// Reports a player I/O error after a successful setup, which should also finish the
		// screen.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(dropped, "mPlayer")).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertTrue(dropped.isFinishing());
	}

	@Test
	public void aPayloadWithoutTheCallExtrasClosesTheCallScreen() {
		// The intent carries a caller name but no imageURL or audioURL, and the screen is expected
		// to close straight away.
		Intent intent = new Intent(app, CallActivity.class).putExtra("alert", "Hello").putExtra("callerName", "Puss");
		assertTrue(Robolectric.buildActivity(CallActivity.class, intent).setup().get().isFinishing());
	}
}
