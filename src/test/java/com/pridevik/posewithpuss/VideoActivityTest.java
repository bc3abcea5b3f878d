/*
 * Tests the video grid against the shared stub server. A list and a thumbnail are written to the
 * server's folder, the copy of videos.json in the app's private files decides what the grid shows,
 * and a refresh rewrites that copy on a background thread. openGrid builds a fresh VideoActivity
 * each time, so each count reflects the file on disk at that moment.
 */
package com.pridevik.posewithpuss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.github.droidfu.widgets.WebImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

	private final PNBApplication app = (PNBApplication) RuntimeEnvironment.getApplication();

	private GridView openGrid() {
		return Robolectric.buildActivity(VideoActivity.class).setup().get().findViewById(R.id.gridview);
	}

	@Test
	public void showsTheDownloadedListWithThumbnailsAndPlaysAVideo() throws Exception {
		String server = TestSupport.startStubServer();
		// A 40 by 30 green PNG whose width is checked once it reaches the cell; the second entry
		// points to a file the server does not have and answers with 404.
		String thumbnail = TestSupport.servePng("thumb.png", 40, 30, 0xff2e7d32);
		String list = "{\"videos\":[{\"title\":\"Trailer\",\"thumbnailURL\":\"" + thumbnail + "\",\"videoURL\":\"http://studio.example/trailer.mp4\"},"
				+ "{\"title\":\"Song\",\"thumbnailURL\":\"" + server + "/missing.png\",\"videoURL\":\"http://studio.example/song.mp4\"}]}";
		Files.write(new File(TestSupport.WWW, "videos.json").toPath(), list.getBytes(StandardCharsets.UTF_8));

		// The first visit shows the bundled empty list and saves a fresh one for the next.
		assertEquals(0, openGrid().getAdapter().getCount());
		// The download runs in the background; once the copy exists, it is fresh, so
		// downloadVideoJSONIfNeeded starts nothing and returns null.
		TestSupport.waitFor(() -> app.getFileStreamPath("videos.json").exists());
		assertNull(app.downloadVideoJSONIfNeeded());

		GridView grid = openGrid();
		assertEquals(2, grid.getAdapter().getCount());
		View cell = grid.getChildAt(0);
		assertEquals("Trailer", ((TextView) cell.findViewById(R.id.videoTitle)).getText().toString());
		assertEquals("Song", ((TextView) grid.getChildAt(1).findViewById(R.id.videoTitle)).getText().toString());
		WebImageView image = cell.findViewById(R.id.videoWebImageView);
		TestSupport.waitFor(() -> image.getDrawable() != null);
		assertEquals(40, image.getDrawable().getIntrinsicWidth());

		// Tapping a cell starts a view intent on that entry's video URL, which the application's
		// shadow records.
		grid.performItemClick(cell, 0, 0);
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.parse("http://studio.example/trailer.mp4"), play.getData());
	}

	@Test
	public void aFailedRefreshOfAStaleListKeepsIt() throws Exception {
		TestSupport.startStubServer();
		new File(TestSupport.WWW, "videos.json").delete();
		File saved = app.getFileStreamPath("videos.json");
		Files.write(saved.toPath(), "{\"videos\":[{\"title\":\"Old\"}]}".getBytes(StandardCharsets.UTF_8));
		// Two days old, so the list is stale and a download is started and joined. videos.json was
		// deleted from the server folder, so that download fails and the single old entry stays.
		saved.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
		app.downloadVideoJSONIfNeeded().join();
		assertEquals(1, openGrid().getAdapter().getCount());
	}

	@Test
	public void anUnreadableListGivesAnEmptyGrid() throws Exception {
		// Content that is not JSON gives an empty grid rather than an exception.
		Files.write(app.getFileStreamPath("videos.json").toPath(), "<html>".getBytes(StandardCharsets.UTF_8));
		assertEquals(0, openGrid().getAdapter().getCount());
	}
}
