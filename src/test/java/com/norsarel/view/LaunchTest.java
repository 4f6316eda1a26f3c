/*
 * Drives the splash activity first under Robolectric and checks what it leaves behind: the ad
 * banner stored in the "index" preferences after the ad request, a shortcut dialog that appears
 * once the main looper has run three seconds, and which screen starts next. Each test builds a
 * fresh splash, advances fake looper time, then reads the latest dialog, the broadcasts sent and
 * the next started activity. The "is1" value in "gcgh_welcome" decides between the guide and the
 * main screen, and a back press during the wait leaves neither a dialog nor a started screen.
 */
package com.norsarel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.norsarel.widget.VersionDialog;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class LaunchTest extends AppHarness {
	/**
	 * Mode 0 is Context.MODE_PRIVATE, and the same name gives the same file, so the asserts read
	 * exactly what the app under test stored.
	 */
	private SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	@Test
	public void splashKeepsTheBannerAds() {
		Robolectric.buildActivity(first.class).setup();
		waitForRequest("/api/shop/shop_ad.php");
		// "curr" reads "1" with the default ads and "0" once the ad list is emptied; "adstr" holds
		// text that includes each ad picture path.
		assertEquals("1", prefs("index").getString("curr", null));
		assertTrue(prefs("index").getString("adstr", "").contains("/pic/ad1.png"));
	}

	@Test
	public void noAdsLeavesCurrAtZero() {
		server.list("ads").asList().clear();
		Robolectric.buildActivity(first.class).setup();
		waitForRequest("/api/shop/shop_ad.php");
		assertEquals("0", prefs("index").getString("curr", null));
	}

	@Test
	public void firstRunAsksForTheShortcutThenShowsTheGuideThenTheMainScreen() {
		first splash = Robolectric.buildActivity(first.class).setup().get();
		// Idling the main looper over three seconds of fake time runs the splash's delayed step at
		// once, which opens the shortcut dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		VersionDialog dialog = (VersionDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_ok).performClick();
		Application app = RuntimeEnvironment.getApplication();
		// Index 0 relies on the install-shortcut broadcast being the first one sent in this test.
		Intent shortcut = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());

		WelcomeActivity guide = AppHarness.next(splash, WelcomeActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(3, pager.getAdapter().getCount());
		// Jumps to the last of the three pages without animation, then idles so the pager lays
		// that page out; a view that is not laid out cannot be found as a child and clicked.
		pager.setCurrentItem(2, false);
		idle();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.hasOnClickListeners()) page.performClick(); // only the last page is tappable
		}
		// The last page's tap stores "is1" = "1", the value aSeenGuideGoesStraightToTheMainScreen
		// presets to skip the guide.
		assertEquals("1", prefs("gcgh_welcome").getString("is1", null));
		assertEquals(Index_Menu.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancellingTheShortcutStillGoesToTheGuide() {
		first splash = Robolectric.buildActivity(first.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		assertEquals(WelcomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backOnTheSplashOpensNothingAfterTheWait() {
		first splash = Robolectric.buildActivity(first.class).setup().get();
		// The back press comes before the wait, so the delayed step must not run: after three
		// seconds no dialog exists and nothing was started.
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void aSeenGuideGoesStraightToTheMainScreen() {
		// commit() writes synchronously, so the value is already stored when the splash reads it
		// on creation.
		prefs("gcgh_welcome").edit().putString("is1", "1").commit();
		first splash = Robolectric.buildActivity(first.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Index_Menu.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}
}
