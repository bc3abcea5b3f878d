package com.pridevik.posewithpuss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.cyvero.C2DMReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The stub server that the tests share, on the port that the build reserved, the host's part of
 * C2DM, and a wait for work that runs on background threads.
 */
public final class TestSupport {

	public static final File WWW = new File("target/stub-www");

	private static StubServer server;

	public static synchronized String startStubServer() throws IOException {
		if (server == null) {
			WWW.mkdirs();
			server = new StubServer(Integer.getInteger("stub.port"), WWW);
			server.start();
		}
		return "http://127.0.0.1:" + server.getPort();
	}

	// Serves a solid PNG of that size and colour at /name and returns its URL.
	public static String servePng(String name, int width, int height, int color) throws IOException {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(new File(WWW, name))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return startStubServer() + "/" + name;
	}

	// Returns the body of a GET, or null when the server does not answer 200.
	public static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	// Delivers a C2DM broadcast as the host would and runs the service that it starts.
	public static void deliverC2dm(Intent broadcast) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		app.sendOrderedBroadcast(broadcast.addCategory(app.getPackageName()), null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(C2DMReceiver.class, started).create().get().onHandleIntent(started);
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
