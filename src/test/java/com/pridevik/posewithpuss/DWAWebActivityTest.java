/*
 * Checks that the web screen first loads the apps page with its back control hidden. The control
 * stays hidden after that page finishes, shows once a second page is in the history, and tapping
 * it calls goBack once.
 */
package com.pridevik.posewithpuss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DWAWebActivityTest {

	@Test
	public void backButtonFollowsTheHistory() {
		DWAWebActivity activity = Robolectric.buildActivity(DWAWebActivity.class).setup().get();
		WebView web = activity.findViewById(R.id.myWebView);
		View back = activity.findViewById(R.id.web_back);
		ShadowWebView shadowWeb = shadowOf(web);
		assertEquals("http://studio.example/mobile/itunes-apps.html", shadowWeb.getLastLoadedUrl());
		assertEquals(View.INVISIBLE, back.getVisibility());

		// Each page is pushed to the shadow's history before the client is told onPageFinished, so
		// the activity sees one history entry here and two at the next step.
		shadowWeb.pushEntryToHistory("http://studio.example/mobile/itunes-apps.html");
		shadowWeb.getWebViewClient().onPageFinished(web, "http://studio.example/mobile/itunes-apps.html");
		assertEquals(View.INVISIBLE, back.getVisibility());

		shadowWeb.pushEntryToHistory("http://studio.example/mobile/app.html");
		shadowWeb.getWebViewClient().onPageFinished(web, "http://studio.example/mobile/app.html");
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals(1, shadowWeb.getGoBackInvocations());
	}
}
