/*
 * Robolectric tests that drive the feedback, help, about, web-page and WeChat-share screens
 * through their views. Each test checks what the user sees (titles, toasts, dialogs, started
 * intents) and what reached the harness's server. Each test builds its activity with
 * Robolectric.buildActivity(...).setup(), taps views through click, and reads results from shadows
 * of the toast, dialog, WebView and activity. Calls into a web page go through reflection on the
 * JavaScript interface registered as "stub", in place of the page's own script.
 * OnekeyShare.lastShared is static and is set to null before some of the tests that read it, so a
 * share left from another test cannot satisfy them.
 */
package com.norsarel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.norsarel.user.UserLogin;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.view.wxapi.WXEntryActivity;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MiscTest extends AppHarness {
	/**
	 * Taps the view synchronously and does not idle the looper afterwards, so tests that expect
	 * later work wait for it with waitUntil.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	// --- feedback
	@Test
	public void feedbackIsSentAndTheBoxCleared() {
		// Logs in as user 1 because the test checks that the stored advice carries that user's id.
		loginAs("1");
		advise screen = Robolectric.buildActivity(advise.class, new Intent()).setup().get();
		assertEquals("发表建议", ((TextView) screen.findViewById(R.id.title_name)).getText().toString());
		EditText box = (EditText) screen.findViewById(R.id.content);
		box.setText("希望多些川菜馆");
		click(screen, R.id.submit);
		// The test takes the emptied box as the sign that the submit has finished, and only then
		// reads the toast and the advice the server stored.
		waitUntil(() -> box.getText().length() == 0);
		assertEquals("提交成功,感谢您宝贵的意见!", ShadowToast.getTextOfLatestToast());
		assertEquals("希望多些川菜馆", server.list("advices").get(0).getAsJsonObject().get("content").getAsString());
		assertEquals("1", server.list("advices").get(0).getAsJsonObject().get("userid").getAsString());
	}

	@Test
	public void feedbackRefusesEmptyAndOverlongTexts() {
		// No login here: both refusals are expected before any request, and the last assertion
		// checks that the advice endpoint was never called.
		advise screen = Robolectric.buildActivity(advise.class, new Intent()).setup().get();
		click(screen, R.id.submit);
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.content)).setText(new String(new char[201]).replace('\0', '好'));
		// The screen's toasttime field is zeroed before the second tap, and the test then expects
		// the second refusal's own message as the latest toast.
		screen.toasttime = 0;
		click(screen, R.id.submit);
		assertEquals("反馈内容不能超过200个字符", ShadowToast.getTextOfLatestToast());
		assertFalse(server.requests.contains("/api/user/user_advice.php"));
	}

	// --- help and about
	@Test
	public void helpShowsItsPage() {
		help screen = Robolectric.buildActivity(help.class, new Intent()).setup().get();
		assertEquals("帮助", ((TextView) screen.findViewById(R.id.title_name)).getText().toString());
	}

	@Test
	public void aboutSharesTheAppAndTheCallbackToasts() {
		aboutus screen = Robolectric.buildActivity(aboutus.class, new Intent()).setup().get();
		// Sharing goes through OnekeyShare, whose lastShared map the test reads; the shared text
		// must contain the app's link, and the toast shows the share callback's success message.
		click(screen, R.id.btn_fenxiang);
		assertTrue(((String) OnekeyShare.lastShared.get("text")).contains("http://url.cn/KJ5wpi"));
		assertEquals("成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutOffersANewerVersionAndSaysWhenThereIsNone() {
		aboutus screen = Robolectric.buildActivity(aboutus.class, new Intent()).setup().get();
		click(screen, R.id.checkversion);
		// The first check runs against the server's default version data, which the test expects
		// to be no newer than the app, so a toast appears and no dialog.
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("当前版本是最新版本！", ShadowToast.getTextOfLatestToast());

		// Raising versioncode to "2" on the server makes the next check find a newer version and
		// open a VersionDialog instead of a toast.
		server.data.getAsJsonObject("version").addProperty("versioncode", "2");
		click(screen, R.id.checkversion);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof com.norsarel.widget.VersionDialog);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("软件升级", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
		// Confirming the dialog starts an ACTION_VIEW intent for the APK under the server's base
		// URL.
		dialog.findViewById(R.id.dialog_ok).performClick();
		Intent download = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(server.base() + "/download/norsarel.apk", download.getDataString());
	}

	@Test
	public void aboutWithoutNetworkSaysSo() {
		// Clearing the active network info makes the device look offline; the check must then stop
		// at a toast without calling the version endpoint.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		aboutus screen = Robolectric.buildActivity(aboutus.class, new Intent()).setup().get();
		click(screen, R.id.checkversion);
		assertEquals("亲，请检测网络", ShadowToast.getTextOfLatestToast());
		assertFalse(server.requests.contains("/api/version/version_get.php"));
	}

	@Test
	public void shareapiSetsUpAShare() {
		// Cleared first so that a share left from an earlier test cannot satisfy the assertion.
		OnekeyShare.lastShared = null;
		com.norsarel.api.shareapi.showShare(false, null, RuntimeEnvironment.getApplication());
		assertEquals("http://www.shop-share.example", OnekeyShare.lastShared.get("url"));
	}

	// --- web pages
	private webview page(String url, String tag, int isdl) {
		// Builds the webview screen with the extras it reads: url, tag, isdl (1 for a page that
		// needs a login, as aLoginPageAsksToLogInFirst shows) and a title; the tag also picks the
		// title-bar buttons.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), webview.class);
		i.putExtra("url", url).putExtra("tag", tag).putExtra("isdl", isdl).putExtra("title", "活动");
		return Robolectric.buildActivity(webview.class, i).setup().get();
	}

	private static WebView web(webview screen) {
		return (WebView) screen.findViewById(R.id.webview);
	}

	/** Calls the page's bridge "stub" as the page's script would. */
	private static void bridge(webview screen, String method, Object... args) throws Exception {
		// Looks up the object registered under the name "stub" and calls every public method whose
		// name matches, overloads included, with the given arguments; an argument list that fits
		// none of them makes invoke throw IllegalArgumentException, which fails the test.
		Object stub = shadowOf(web(screen)).getJavascriptInterface("stub");
		for (Method m : stub.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				// setAccessible lifts Java's access check, which would otherwise reject the call
				// when the stub's class is not accessible from here.
				m.setAccessible(true);
				m.invoke(stub, args);
			}
		}
	}

	@Test
	public void aPageLoadsWithTheUsersIdFromTheServerOnce() {
		loginAs("1");
		// The page is requested with a fixed host; the screen is expected to load it from the
		// server's base instead and to append the logged-in user's id as uid, here uid=1.
		webview screen = page("http://203.0.113.10/api/hd/duihuan/index.php", "-1", 0);
		assertEquals(server.base() + "/api/hd/duihuan/index.php?uid=1", shadowOf(web(screen)).getLastLoadedUrl());
		// A second onStart must leave the last loaded URL as it was, which is the "once" in the
		// test's name.
		screen.onStart();
		assertEquals(server.base() + "/api/hd/duihuan/index.php?uid=1", shadowOf(web(screen)).getLastLoadedUrl());
		assertEquals("活动", ((TextView) screen.findViewById(R.id.title_name)).getText().toString());
	}

	@Test
	public void aLinkToAnOutsideSiteOpensInTheBrowserAndNotUnderTheBridge() {
		webview screen = page("http://203.0.113.10/api/hd/duihuan/index.php", "-1", 0);
		WebViewClient client = shadowOf(web(screen)).getWebViewClient();
		// A link on the server's own host loads inside the WebView, so it becomes the last loaded
		// URL.
		client.shouldOverrideUrlLoading(web(screen), server.base() + "/api/wc/wc_race.php");
		assertEquals(server.base() + "/api/wc/wc_race.php", shadowOf(web(screen)).getLastLoadedUrl());
		// An outside link leaves the WebView on the previous page and is handed to the system as
		// an ACTION_VIEW intent instead.
		client.shouldOverrideUrlLoading(web(screen), "http://outside.example/page.html");
		assertEquals(server.base() + "/api/wc/wc_race.php", shadowOf(web(screen)).getLastLoadedUrl());
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://outside.example/page.html", browser.getDataString());
	}

	@Test
	public void aLoginPageAsksToLogInFirst() {
		// With isdl set to 1 the screen loads nothing for a user who is not logged in; it shows a
		// dialog whose OK starts UserLogin with finish set to true.
		webview screen = page("http://203.0.113.10/api/hd/duihuan/index.php", "-1", 1);
		assertNull(shadowOf(web(screen)).getLastLoadedUrl());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserLogin.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("finish", false));
	}

	@Test
	public void theTitleBarButtonsFollowTheTag() {
		// The wc_index tag shows the schedule and share buttons and hides the ranking button;
		// wc_racezj shows the ranking button and replaces the title extra with its own title.
		webview index = page("http://203.0.113.10/api/wc/wc_race.php", "wc_index", 0);
		assertEquals(View.VISIBLE, index.findViewById(R.id.wc_saicheng).getVisibility());
		assertEquals(View.VISIBLE, index.findViewById(R.id.wc_fenxiang).getVisibility());
		assertEquals(View.GONE, index.findViewById(R.id.wc_paihang).getVisibility());
		// The schedule button opens another webview with the wc_race tag and the race page URL.
		click(index, R.id.wc_saicheng);
		Intent race = shadowOf(index).getNextStartedActivity();
		assertEquals("wc_race", race.getStringExtra("tag"));
		assertEquals("http://203.0.113.10/api/wc/wc_race.php", race.getStringExtra("url"));
		webview winners = page("http://203.0.113.10/api/wc/wc_racezj.php?id=1", "wc_racezj", 0);
		assertEquals(View.VISIBLE, winners.findViewById(R.id.wc_paihang).getVisibility());
		assertEquals("中奖名单", ((TextView) winners.findViewById(R.id.title_name)).getText().toString());
	}

	@Test
	public void theGuessBridgeSendsTheGuessOnceAndShowsTheRace() throws Exception {
		loginAs("1");
		// User 1 guesses twice on race 1. The first guess, 2, is stored and reloads the page with
		// userid=1; the second, 0, is refused, and the server still holds exactly one guess.
		webview screen = page("http://203.0.113.10/api/wc/wc_raceinfo.php?id=1", "wc_raceinfo", 0);
		bridge(screen, "jingcai", "1", "2");
		waitUntil(() -> "竞猜成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(server.base() + "/api/wc/wc_raceinfo.php?id=1&userid=1", shadowOf(web(screen)).getLastLoadedUrl());
		assertEquals("2", server.list("guesses").get(0).getAsJsonObject().get("s").getAsString());
		screen.toasttime = 0;
		bridge(screen, "jingcai", "1", "0");
		waitUntil(() -> "您已竞猜过本场比赛".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, server.list("guesses").size());
	}

	@Test
	public void theGuessBridgeAsksToLogInFirst() throws Exception {
		webview screen = page("http://203.0.113.10/api/wc/wc_raceinfo.php?id=1", "wc_raceinfo", 0);
		// Without loginAs the bridge shows the not-logged-in dialog and never calls the guess
		// endpoint.
		bridge(screen, "jingcai", "1", "2");
		assertEquals("你还未登录", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
		assertFalse(server.requests.contains("/api/wc/api_jingcai.php"));
	}

	@Test
	public void theExchangeBridgeSpendsPointsOrSaysThereAreTooFew() throws Exception {
		loginAs("1"); // 10 points
		webview screen = page("http://203.0.113.10/api/hd/duihuan/index.php", "-1", 0);
		// duihuan(1) is refused while the user has too few points. After the server's jf is set to
		// 60 the same exchange succeeds and leaves 10, so this item costs 60 - 10 = 50 points.
		bridge(screen, "duihuan", 1);
		assertEquals("积分不足", ShadowToast.getTextOfLatestToast());
		server.find("users", "userid", "1").addProperty("jf", "60");
		bridge(screen, "duihuan", 1);
		assertEquals("兑换成功，剩余积分10", ShadowToast.getTextOfLatestToast());
		assertEquals("10", server.find("users", "userid", "1").get("jf").getAsString());
	}

	@Test
	public void theInviteBridgeSharesWhatTheServerGives() throws Exception {
		loginAs("1");
		webview screen = page("http://203.0.113.10/api/hd/duihuan/index.php", "-1", 0);
		OnekeyShare.lastShared = null;
		// yaoqing takes the title and URL from the server's reply and passes them to OnekeyShare,
		// where the test reads them back.
		bridge(screen, "yaoqing");
		assertEquals("邀请好友一起吃", OnekeyShare.lastShared.get("title"));
		assertEquals(server.base() + "/api/hd/duihuan/index.php?invite=13800000001", OnekeyShare.lastShared.get("url"));
	}

	@Test
	public void thePageBridgeOpensPagesAndTheMessageCentre() throws Exception {
		loginAs("1");
		webview screen = page("http://203.0.113.10/api/wc/wc_race.php", "wc_race", 0);
		// lookinfo builds the race-info URL from the id and the logged-in user, and gozj opens the
		// winners page by its wc_racezj tag. looklj shows a dialog whose cancel button opens
		// MessageActivity; each started intent is taken from the shadow in turn.
		bridge(screen, "lookinfo", "2", "阿根廷vs荷兰");
		Intent info = shadowOf(screen).getNextStartedActivity();
		assertEquals("http://203.0.113.10/api/wc/wc_raceinfo.php?id=2&userid=1", info.getStringExtra("url"));
		assertEquals("阿根廷vs荷兰", info.getStringExtra("title"));
		bridge(screen, "gozj", "2");
		assertEquals("wc_racezj", shadowOf(screen).getNextStartedActivity().getStringExtra("tag"));
		bridge(screen, "looklj", "2", "竞猜结果", "恭喜中奖");
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
		assertEquals(MessageActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	// --- WeChat share and its points
	@Test
	public void aWeChatShareGivesTheUserPointsAndClearsTheShop() {
		loginAs("1");
		// Stores "2" as fxshopid, the shop the share is for; after the reply the app is expected
		// to clear it to an empty string.
		new SharedPreferencesUtils(RuntimeEnvironment.getApplication(), null).saveSharedPreferences("fxshopid", "2");
		Activity map = Robolectric.buildActivity(Activity.class).setup().get();
		// Sharing a map location is answered by WXEntryActivity, which next() takes from the
		// intents the map activity started.
		new BaseWXChat(map).shareWebMapToWX(new com.amap.api.maps.model.LatLng(23.02, 113.75), "湘味小馆");
		WXEntryActivity reply = next(map, WXEntryActivity.class);
		// The test waits until the server shows user 1's jf at 15, then checks that the reply
		// screen is finishing and that fxshopid has been cleared.
		waitUntil(() -> "15".equals(server.find("users", "userid", "1").get("jf").getAsString()));
		assertTrue(reply.isFinishing());
		waitUntil(() -> "".equals(new SharedPreferencesUtils(RuntimeEnvironment.getApplication(), null).loadStringSharedPreference("fxshopid")));
	}

	@Test
	public void aWeChatShareGivesNoPointsWithoutLogin() {
		// A successful reply (errCode 0) with nobody logged in still closes the screen, but after
		// idle() no point request has reached the server.
		Intent reply = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtra("errCode", 0);
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, reply).setup().get().isFinishing());
		idle();
		assertFalse(server.requests.contains("/api/integral/add_jf.php"));
	}
}
