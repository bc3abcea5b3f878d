/*
 * Sends an HTTP PUT with a JSON body on a new thread per call and reports progress to the caller's
 * Handler. put posts DID_START, then exactly one of DID_SUCCEED carrying the response body as a
 * String or DID_ERROR carrying the thrown exception. send does the blocking network work.
 * Credentials set with setCredentials are read by the worker thread when the request is built, and
 * they add Basic authorization to every later request.
 */
package com.cyvero;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.auth.UsernamePasswordCredentials;

/**
 * Sends requests to the push registry on a background thread and reports to a Handler: 0 at the
 * start, 1 with the Exception on failure, 2 with the response body on success.
 */
public class Connection {
	/**
	 * Values of Message.what, posted in the order start, then either error or success.
	 */
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	private final Handler handler;
	/**
	 * Null means requests go out without an Authorization header.
	 */
	private UsernamePasswordCredentials credentials;

	public Connection(Handler handler) {
		this.handler = handler;
	}

	public void setCredentials(UsernamePasswordCredentials credentials) {
		this.credentials = credentials;
	}

	public void put(final String url, final String body) {
		new Thread(new Runnable() {
			public void run() {
				// The message is posted from the worker thread, and the Handler delivers it on its
				// own looper, so handleMessage runs there rather than on this thread.
				handler.sendMessage(Message.obtain(handler, DID_START));
				try {
					// send runs before the success message is built, so any exception it throws
					// skips DID_SUCCEED and lands in the catch as DID_ERROR.
					handler.sendMessage(Message.obtain(handler, DID_SUCCEED, send(url, body)));
				} catch (Exception e) {
					handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
				}
			}
		}).start();
	}

	private String send(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		// This builds the Basic scheme: user and password joined by a colon, encoded as UTF-8,
		// then as Base64 without line breaks. For example, user a and password b give "a:b", which
		// encodes to YTpi.
		if (credentials != null) {
			String userPass = credentials.getUserName() + ":" + credentials.getPassword();
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userPass.getBytes("UTF-8"), Base64.NO_WRAP));
		}
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes("UTF-8"));
		out.close();

		int status = connection.getResponseCode();
		// Any status outside 200–299 becomes an IOException. For example, a 401 gives 401 / 100 =
		// 4, which is not 2, and the message "HTTP 401 for" followed by the url.
		if (status / 100 != 2) {
			throw new IOException("HTTP " + status + " for " + url);
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// The body is read in 4096-byte chunks until end of stream and decoded as UTF-8 only once
		// at the end, so a multi-byte character split across two reads stays intact.
		while ((count = in.read(buffer)) != -1) {
			response.write(buffer, 0, count);
		}
		in.close();
		return response.toString("UTF-8");
	}
}
