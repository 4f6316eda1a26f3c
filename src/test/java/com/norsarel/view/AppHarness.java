package com.norsarel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import apiserver.ApiServer;

import com.google.gson.JsonObject;
import com.norsarel.util.SharedPreferencesUtils;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shared by the tests: the API stand-in on a free port, the app pointed at it, and waiting helpers. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		server = ApiServer.start(0);
		System.setProperty("norsarel.server", server.base());
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("norsarel.server");
	}

	/** Runs what the main looper has now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the server has answered a request on the path, then lets the reply reach the app. */
	public void waitForRequest(String path) {
		waitUntil(() -> server.requests.contains(path));
		long end = System.currentTimeMillis() + 500;
		waitUntil(() -> System.currentTimeMillis() > end);
	}

	/** Logs the seed user in the way UserLogin does on a right password: its prefs. */
	public void loginAs(String userid) {
		JsonObject u = server.find("users", "userid", userid);
		SharedPreferencesUtils prefs = new SharedPreferencesUtils(RuntimeEnvironment.getApplication(), null);
		String[][] keys = { { "userid", "userid" }, { "mobile", "mobile" }, { "userkey", "password" },
				{ "avatarlarge", "avatarlarge" }, { "avatarsmall", "avatarsmall" }, { "usertype", "usertype" },
				{ "ulevel", "userlevel" }, { "ulikearear", "likearea" }, { "ulikearearname", "likeareaname" },
				{ "ulikefoodstyle", "likefoodstyle" }, { "ulikefoodstylename", "likefoodname" },
				{ "nickname", "nick" }, { "descr", "desc" } };
		for (String[] k : keys) prefs.saveSharedPreferences(k[0], u.get(k[1]).getAsString());
	}

	/** Checks that the activity started the class given, and starts it as the system would. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
