package com.pridevik.posewithpuss;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.Log;

import com.cyvero.CyveRo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds what the screens share: the character list, the composited photo and the video list, and
 * sets up push messages when the app starts.
 */
public class PNBApplication extends Application {

	// The camera info overlay shows on the first visit only while this process lives.
	public static boolean shownInfo = false;

	private static final String CYVERO_APP_KEY = "YOUR_CYVERO_APP_KEY";

	// The sender id that C2DMReceiver passes to its super constructor.
	private static final String C2DM_SENDER_ID = "push-sender@mail.example";

	private static final String VIDEO_FILE = "videos.json";

	// The video list is fetched again once the saved copy is older than a day.
	private static final long VIDEO_MAX_AGE = 24 * 60 * 60 * 1000L;

	public static final String VIDEO_JSON_URL = System.getProperty("posewithpuss.videos.url", "http://studio.example/mobile/videos.json");

	private JSONArray characters;

	private Bitmap compositedImage;

	@Override
	public void onCreate() {
		super.onCreate();
		CyveRo cyveRo = CyveRo.getInstance();
		cyveRo.setAppKey(CYVERO_APP_KEY).setNotificationResponder(CallActivity.class);
		cyveRo.register(this, C2DM_SENDER_ID);
	}

	// Reads assets/characters.json, a JSON array of {"name", "image"} objects, on first use.
	private JSONArray getCharacters() {
		if (characters == null) {
			try {
				characters = new JSONArray(readAll(getAssets().open("characters.json")));
			} catch (Exception e) {
				Log.e("PNB", "Could not read the character list", e);
				characters = new JSONArray();
			}
		}
		return characters;
	}

	public int getCharacterCount() {
		return getCharacters().length();
	}

	public JSONObject getCharacterDictAtIndex(int index) {
		return getCharacters().optJSONObject(index);
	}

	public Bitmap getCompositedImage() {
		return compositedImage;
	}

	public void setCompositedImage(Bitmap image) {
		compositedImage = image;
	}

	/**
	 * The video list last downloaded, or the copy bundled in assets when none was downloaded.
	 */
	public InputStream getVideoJSONInputStream() throws IOException {
		File downloaded = getFileStreamPath(VIDEO_FILE);
		if (downloaded.exists()) {
			return new FileInputStream(downloaded);
		}
		return getAssets().open(VIDEO_FILE);
	}

	/**
	 * Fetches the video list on a background thread when there is no downloaded copy or it is more
	 * than a day old. Returns the thread, or null when the copy is recent.
	 */
	public Thread downloadVideoJSONIfNeeded() {
		final File downloaded = getFileStreamPath(VIDEO_FILE);
		if (downloaded.exists() && System.currentTimeMillis() - downloaded.lastModified() < VIDEO_MAX_AGE) {
			return null;
		}
		Thread download = new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(VIDEO_JSON_URL).openConnection();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + connection.getResponseCode() + " for " + VIDEO_JSON_URL);
					}
					String json = readAll(connection.getInputStream());
					// Written to a new file first, so a failed write leaves the old list in place.
					File partial = new File(downloaded.getPath() + ".part");
					FileOutputStream out = new FileOutputStream(partial);
					out.write(json.getBytes("UTF-8"));
					out.close();
					if (!partial.renameTo(downloaded)) {
						throw new IOException("Could not save " + downloaded);
					}
				} catch (IOException e) {
					Log.e("PNB", "Video list download failed", e);
				}
			}
		});
		download.start();
		return download;
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
