/*
 * Robolectric tests of push registration. Starting the application should request a C2DM
 * registration from the Google services package. A delivered registration id should end up in a
 * device record uploaded under the device's udid. A registration error should reach the error log,
 * and a PUT that the stub server refuses should report start, then error, to the Connection's
 * Handler.
 */
package com.cyvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pridevik.posewithpuss.TestSupport;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void registersAtStartAndUploadsTheDeviceRecord() throws Exception {
		String server = TestSupport.startStubServer();
		// The application's startup has already asked for the REGISTER service by the time the
		// test body runs, so it is the next started service recorded.
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("push-sender@mail.example", register.getStringExtra("sender"));
		// The app extra is the PendingIntent that identifies the requesting app to the
		// registration service.
		assertNotNull(register.getParcelableExtra("app"));

		TestSupport.deliverC2dm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-42"));
		String udid = new Device(app).udid;
		String url = server + "/v1/devices/" + udid + ".json";
		// The upload finishes off the test thread, so the stub server is polled until the record
		// appears.
		TestSupport.waitFor(() -> TestSupport.get(url) != null);
		JSONObject record = new JSONObject(TestSupport.get(url));
		assertEquals("token-42", record.getString("token"));
		assertEquals(udid, record.getString("udid"));
		assertEquals("Android", record.getString("os_name"));
		assertEquals("1.0", record.getString("app_version"));
		// After registration, the CyveRo username is expected to equal the package name.
		assertEquals(app.getPackageName(), CyveRo.getInstance().getUsername());
	}

	@Test
	public void anErrorReachesOnErrorAndARefusedPutReachesTheHandlerAsFailure() throws Exception {
		TestSupport.deliverC2dm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		// The log text is matched exactly, spelling included.
		assertTrue(ShadowLog.getLogsForTag(CyveRo.TAG).stream().anyMatch(log -> log.msg.equals("Error occured!!!")));

		final List<Message> messages = new ArrayList<Message>();
		Connection connection = new Connection(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain(msg) keeps a copy, because the looper recycles the original
				// message after handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		});
		connection.put(TestSupport.startStubServer() + "/v1/devices/refused.json", "{}");
		// Exactly two messages are expected: DID_START, then the outcome.
		TestSupport.waitFor(() -> messages.size() == 2);
		assertEquals(Connection.DID_START, messages.get(0).what);
		assertEquals(Connection.DID_ERROR, messages.get(1).what);
		// The stub answers this path with 401, which send turns into an IOException whose message
		// begins "HTTP 401".
		assertTrue(((Exception) messages.get(1).obj).getMessage().startsWith("HTTP 401"));
	}
}
