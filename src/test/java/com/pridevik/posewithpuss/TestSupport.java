package com.pridevik.posewithpuss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * The stub server that the tests share, on the port that the build reserved, and a wait for work
 * that runs on background threads.
 */
final class TestSupport {

	static final File WWW = new File("target/stub-www");

	private static StubServer server;

	static synchronized String startStubServer() throws IOException {
		if (server == null) {
			WWW.mkdirs();
			server = new StubServer(Integer.getInteger("stub.port"), WWW);
			server.start();
		}
		return "http://127.0.0.1:" + server.getPort();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
