/*
 * Robolectric tests of the account screens against the server object that AppHarness provides.
 * Each test starts activities with start, types into fields and clicks, then waits for toasts,
 * started activities or server rows. pref reads back what the app saved in the shared preferences;
 * user and code look up server rows; requests counts calls to a path. Flows that span screens use
 * next from AppHarness to get the screen the previous one started, and loginAs, waitUntil and
 * toast come from there too.
 */
package com.norsarel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norsarel.adapter.UserLineAdapter;
import com.norsarel.common.UDataFinal;
import com.norsarel.models.UShopInfoEntity;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.view.AppHarness;
import com.norsarel.view.Index_Menu;
import com.norsarel.view.MessageActivity;
import com.norsarel.view.R;
import com.norsarel.view.shopinfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Log in, register with the SMS code, reset the password, avatar, user centre, settings, a member's profile. */
public class AccountTest extends AppHarness {
	/**
	 * A mobile number with no user row, used for new registrations and as an unregistered number.
	 */
	static final String NEW = "13900000003";

	/** The gallery's media provider: one picture, a file the test writes. */
	public static class Gallery extends ContentProvider {
		static String path;
		public boolean onCreate() { return true; }
		/**
		 * Every query returns one row holding path, whatever the projection or selection, so the
		 * app's lookup of the picked image resolves to the test's file.
		 */
		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String sel, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
	}

	/**
	 * Aims the intent at the given class and takes the activity through setup to its resumed
	 * state.
	 */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent.setClass(app(), type)).setup().get();
	}

	/** The login screen as BaseActivity.noLogin starts it. */
	static UserLogin loginScreen() {
		return start(UserLogin.class, new Intent().putExtra("finish", true));
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static String pref(String key) {
		// The tests compare missing keys with "", so an absent key reads as empty here.
		return new SharedPreferencesUtils(app(), null).loadStringSharedPreference(key);
	}

	static void idleFor(int seconds) {
		// Advances the main looper's clock so delayed posts, such as the 60-second resend
		// countdowns, run now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	JsonObject user(String mobile) {
		return server.find("users", "mobile", mobile);
	}

	String code(String mobile) {
		return server.find("sms", "mobile", mobile).get("code").getAsString();
	}

	int requests(String path) {
		int n = 0;
		// Counts exact path matches among the recorded requests, for example to prove that a
		// refused form sent nothing.
		for (String r : server.requests) if (r.equals(path)) n++;
		return n;
	}

	/** The shops of the went/liked/shared timelines under the view, top down: their name views. */
	static List<View> timeline(View v, List<View> into) {
		// Collects timeline items in child order, top down; an item's own children are not
		// searched.
		if (v instanceof UserCenter_item_left || v instanceof UserCenter_item_right) into.add(v);
		else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) timeline(((ViewGroup) v).getChildAt(i), into);
		return into;
	}

	static String name(View item) {
		// Each item type has its own name view, so the cast follows the item's side.
		return (item instanceof UserCenter_item_left ? ((UserCenter_item_left) item).name : ((UserCenter_item_right) item).name).getText().toString();
	}

	String shop(String id) {
		return server.find("shops", "shopid", id).get("shopname").getAsString();
	}

	/** Waits until the activity has started another one. */
	static void waitForStart(Activity a) {
		// peekNextStartedActivity leaves the intent queued, so the next started screen can still
		// be taken afterwards.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
	}

	void waitForToast(String text) {
		waitUntil(() -> text.equals(toast()));
	}

	/**
	 * Opens a fresh login screen and submits. The caller waits for the outcome itself.
	 */
	UserLogin logIn(String mobile, String password) {
		UserLogin login = loginScreen();
		type(login, R.id.ulogin_mobile, mobile);
		type(login, R.id.ulogin_pass, password);
		click(login, R.id.ulogin_commit);
		return login;
	}

	/** The slide menu's "settings", then log out with the dialog's button. */
	UserSetting logOut(int button) {
		// button is R.id.dialog_ok to confirm the logout or R.id.dialog_cancel to keep the login.
		UserSetting setting = start(UserSetting.class, new Intent());
		click(setting, R.id.usetting_exit);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		return setting;
	}

	@Test
	public void loginWithTheRightPasswordSavesTheUserAndBindsThePush() {
		// The device id set here is what the push row's imei must equal.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000011");
		start(Index_Menu.class, new Intent()); // the app's start binds the push service
		// The first broadcast carries the channel_id and user_id that are later compared with the
		// server's push row.
		Intent bind = shadowOf(app()).getBroadcastIntents().get(0);
		UserLogin login = logIn("13800000001", "123456");
		waitUntil(login::isFinishing);
		assertEquals("1", pref("userid"));
		assertEquals("13800000001", pref("mobile"));
		// The password is saved as StringUtil.tomd5 of the typed text.
		assertEquals(StringUtil.tomd5("123456"), pref("userkey"));
		assertEquals("小明", pref("nickname"));
		assertEquals("爱吃辣", pref("descr"));
		assertEquals("湘菜", pref("ulikefoodstylename"));
		assertEquals(server.find("users", "userid", "1").get("avatarlarge").getAsString(), pref("avatarlarge"));
		// The push binding reaches the server after the login finishes, so the test waits for the
		// field.
		waitUntil(() -> user("13800000001").has("push"));
		JsonObject push = user("13800000001").getAsJsonObject("push");
		assertEquals("860000000000011", push.get("imei").getAsString());
		for (String id : new String[] { "channel_id", "user_id" }) {
			assertFalse(push.get(id).getAsString().isEmpty());
			assertEquals(bind.getStringExtra(id), push.get(id).getAsString());
		}
	}

	@Test
	public void loginRefusesAWrongPasswordAndEmptyFields() {
		start(Index_Menu.class, new Intent());
		UserLogin login = logIn("13800000001", "654321");
		waitForToast("登陆失败,请检查手机号码密码是否正确");
		assertFalse(login.isFinishing());
		assertEquals("", pref("userid"));
		assertFalse(user("13800000001").has("push"));

		// Taken before the empty-field attempts; an unchanged count proves neither attempt sent a
		// login request.
		int sent = requests("/api/user/user_valid.php");
		logIn("", "123456");
		assertEquals("请输入手机号码,密码", toast());
		assertEquals(sent, requests("/api/user/user_valid.php"));
		// Clears the last toast so the second check cannot pass on the first attempt's text.
		org.robolectric.shadows.ShadowToast.reset();
		login = logIn("13800000001", "");
		assertEquals("请输入手机号码,密码", toast());
		assertEquals(sent, requests("/api/user/user_valid.php"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerWithTheSmsCodeThenSkipTheAvatarAndLogInAgain() {
		UserLogin login = loginScreen();
		click(login, R.id.ulogin_reg);
		UserRegister reg = next(login, UserRegister.class);
		type(reg, R.id.ureg_mobile, NEW);
		type(reg, R.id.ureg_nick, "阿强");
		click(reg, R.id.btn_next);
		waitForStart(reg);
		UserMopConfirm confirm = next(reg, UserMopConfirm.class);
		assertEquals(NEW, text(confirm, R.id.umop_phonenumber));
		type(confirm, R.id.umop_valcode, code(NEW)); // the SMS is the device's: the stand-in tells the code
		type(confirm, R.id.umop_pass, "abc123");
		type(confirm, R.id.umop_pass2, "abc123");
		type(confirm, R.id.referrer_mobile_number, "13800000001");
		click(confirm, R.id.btn_next);
		waitForStart(confirm);
		UserMopFace face = next(confirm, UserMopFace.class);

		JsonObject u = user(NEW);
		assertEquals("阿强", u.get("nick").getAsString());
		assertEquals(StringUtil.tomd5("abc123"), u.get("userkey").getAsString());
		assertEquals("13800000001", u.get("referrer").getAsString());
		assertNull(server.find("sms", "mobile", NEW)); // the code is used up
		assertEquals(u.get("userid").getAsString(), pref("userid"));
		assertEquals("阿强", pref("nickname"));
		assertEquals(StringUtil.tomd5("abc123"), pref("userkey"));

		click(face, R.id.usermopface_cancel); // skip: the whole registration closes
		assertTrue(reg.isFinishing() && confirm.isFinishing() && face.isFinishing());
		start(UserRegister.class, new Intent()); // a second registration in the same run opens

		// Logging out and back in with the new password proves the registration stored it.
		logOut(R.id.dialog_ok);
		login = logIn(NEW, "abc123");
		waitUntil(login::isFinishing);
		assertEquals(u.get("userid").getAsString(), pref("userid"));
	}

	@Test
	public void registrationRefusesEmptyFieldsATakenMobileAndAWrongCode() {
		UserRegister reg = start(UserRegister.class, new Intent());
		click(reg, R.id.btn_next);
		assertEquals("请输入手机号码", toast());
		type(reg, R.id.ureg_mobile, "13800000001");
		click(reg, R.id.btn_next);
		waitForToast("该手机号码已经注册, 请填写其它号码.");
		// A taken number opens no confirm screen and creates no SMS code row.
		assertNull(shadowOf(reg).getNextStartedActivity());
		assertNull(server.find("sms", "mobile", "13800000001"));

		type(reg, R.id.ureg_mobile, NEW);
		click(reg, R.id.btn_next);
		waitForStart(reg);
		UserMopConfirm confirm = next(reg, UserMopConfirm.class);
		click(confirm, R.id.btn_next);
		assertEquals("请输入验证码", toast());
		// Picks a code sure to differ from the one sent: 111111 if the real code is 000000,
		// otherwise 000000.
		type(confirm, R.id.umop_valcode, "000000".equals(code(NEW)) ? "111111" : "000000");
		type(confirm, R.id.umop_pass, "abc123");
		type(confirm, R.id.umop_pass2, "abc124");
		click(confirm, R.id.btn_next);
		assertEquals("请确认两次密码输入一致", toast());
		type(confirm, R.id.umop_pass2, "abc123");
		((android.widget.RadioGroup) confirm.findViewById(R.id.has_referrer)).check(R.id.referrer_no);
		// With the passwords now matching, the wrong code is left to be refused, and no user row
		// may be created.
		click(confirm, R.id.btn_next);
		waitForToast("亲,注册暂时不成功");
		assertNull(user(NEW));
		assertNull(shadowOf(confirm).getNextStartedActivity());
	}

	@Test
	public void theAgreementPageAndTheResendCountdown() throws Exception {
		UserRegister reg = start(UserRegister.class, new Intent());
		click(reg, R.id.reg_agreement);
		UserRegAgreement agreement = next(reg, UserRegAgreement.class);
		WebView web = (WebView) agreement.findViewById(R.id.reg_webview);
		// The agreement is loaded from the app's assets, and the asset itself is read to check its
		// text.
		assertEquals("file:///android_asset/agreement.htm", shadowOf(web).getLastLoadedUrl());
		assertTrue(new String(app().getAssets().open("agreement.htm").readAllBytes(), StandardCharsets.UTF_8).contains("用户协议"));

		UserMopConfirm confirm = start(UserMopConfirm.class, new Intent().putExtra("mobile", NEW).putExtra("nick", "")
				.putExtra("imei", "860000000000011"));
		// The countdown starts when the screen opens, so the first tap is too early; only the tap
		// after the wait reaches the server.
		assertEquals("60秒后点击重新发送短信", text(confirm, R.id.umop_veragain));
		click(confirm, R.id.umop_veragain); // not yet
		// 61 s passes the 60 s countdown.
		idleFor(61);
		assertEquals("点击重新发送短信", text(confirm, R.id.umop_veragain));
		click(confirm, R.id.umop_veragain);
		waitForToast("获取成功,请等待短信验证码");
		assertEquals(1, requests("/api/user/user_mobile_code.php"));
		assertEquals(6, code(NEW).length());
		idleFor(1);
		// A successful resend restarts the countdown from 60.
		assertEquals("60秒后点击重新发送短信", text(confirm, R.id.umop_veragain));
	}

	@Test
	public void forgottenPasswordIsResetWithTheSmsCode() {
		UserLogin login = loginScreen();
		click(login, R.id.ulogin_forget);
		UserSetPassword ask = next(login, UserSetPassword.class);
		type(ask, R.id.user_reset_mobile, "13800000001");
		click(ask, R.id.user_reset_submit);
		waitForStart(ask);
		UserSetPassword2 reset = next(ask, UserSetPassword2.class);
		assertEquals("13800000001", text(reset, R.id.umop_phonenumber));
		type(reset, R.id.umop_valcode, code("13800000001"));
		type(reset, R.id.umop_pass, "newpass");
		type(reset, R.id.umop_pass2, "newpass");
		click(reset, R.id.btn_next);
		waitForToast("重置密码成功.");
		// Success closes both reset screens.
		assertTrue(ask.isFinishing() && reset.isFinishing());
		assertEquals(StringUtil.tomd5("newpass"), user("13800000001").get("userkey").getAsString());

		// The old password is now refused.
		logIn("13800000001", "123456");
		waitForToast("登陆失败,请检查手机号码密码是否正确");
		login = logIn("13800000001", "newpass");
		waitUntil(login::isFinishing);
		assertEquals("1", pref("userid"));
		start(UserSetPassword.class, new Intent()); // a second reset in the same run opens
	}

	@Test
	public void resetRefusesAStrangerAndAWrongCodeAndResendsAfterTheCountdown() {
		UserSetPassword ask = start(UserSetPassword.class, new Intent());
		type(ask, R.id.user_reset_mobile, NEW);
		click(ask, R.id.user_reset_submit);
		waitForToast("该手机号码还未注册");
		assertNull(shadowOf(ask).getNextStartedActivity());

		UserSetPassword2 reset = start(UserSetPassword2.class, new Intent().putExtra("mobile", "13800000001"));
		// The resend button stays hidden for the first 60 s after the screen opens.
		assertEquals(View.GONE, reset.findViewById(R.id.getyzm_submit).getVisibility());
		idleFor(61);
		assertEquals(View.VISIBLE, reset.findViewById(R.id.getyzm_submit).getVisibility());
		int asked = requests("/api/user/user_forpwd.php");
		click(reset, R.id.getyzm_submit);
		click(reset, R.id.getyzm_submit); // a quick second tap sends no second SMS
		waitForToast("获取成功,请等待短信验证码");
		String sent = code("13800000001");
		// Same choice as in the registration test: a code that cannot match the one sent.
		type(reset, R.id.umop_valcode, "000000".equals(sent) ? "111111" : "000000");
		type(reset, R.id.umop_pass, "newpass");
		type(reset, R.id.umop_pass2, "newpass");
		click(reset, R.id.btn_next);
		waitForToast("验证码错误");
		assertEquals(asked + 1, requests("/api/user/user_forpwd.php")); // the requests run in turn
		assertFalse(reset.isFinishing());
		// A wrong code sets no password and leaves the sent code in place.
		assertFalse(user("13800000001").has("userkey"));
		assertEquals(sent, code("13800000001"));
	}

	@Test
	public void aStockAvatarAfterRegisteringIsSavedOnTheServerAndInThePrefs() {
		loginAs("1");
		UserMopFace face = start(UserMopFace.class, new Intent());
		// Confirming with nothing picked is refused with a toast.
		click(face, R.id.userface_default);
		UserMopFaceDefault pick = next(face, UserMopFaceDefault.class);
		click(pick, R.id.usermopfaced_sure);
		assertEquals("请选择默认头像", toast());
		GridView grid = (GridView) pick.findViewById(R.id.usermop_grid_dface);
		// In both avatar tests position p gives hy(p+1).png: position 2 here gives hy3, and
		// position 4 in the centre gives hy5.
		assertEquals(10, grid.getCount());
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		click(pick, R.id.usermopfaced_sure);
		waitForToast("头像设置成功");
		String avatar = server.find("users", "userid", "1").get("avatarlarge").getAsString();
		assertEquals(server.base() + "/pic/hy3.png", avatar);
		assertEquals(avatar, pref("avatarlarge"));
		assertTrue(face.isFinishing() && pick.isFinishing());
	}

	@Test
	public void aGalleryPictureIsCroppedAndUploadedAsTheAvatar() throws Exception {
		loginAs("1");
		String old = server.find("users", "userid", "1").get("avatarlarge").getAsString();
		File picture = new File(app().getCacheDir(), "me.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// Writes a real JPEG so the path returned by the provider names an existing file.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		Gallery.path = picture.getPath();
		// Registers the provider for the "media" authority, so the picked content URI below is
		// answered by Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		UserMopFace face = start(UserMopFace.class, new Intent());
		click(face, R.id.userface_zoom);
		Intent choose = shadowOf(face).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
		shadowOf(face).receiveResult(choose, Activity.RESULT_OK,
				new Intent().setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build()));
		Intent crop = shadowOf(face).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request must point at the file whose path the provider returned.
		assertEquals(Uri.fromFile(picture), crop.getData());
		// The crop result carries the bitmap in the "data" extra, which the app then uploads.
		shadowOf(face).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)));
		waitForToast("头像上传成功");
		// The upload replaces the stored avatar URL.
		assertNotEquals(old, server.find("users", "userid", "1").get("avatarlarge").getAsString());
	}

	@Test
	public void theUserCentreShowsTheOwnDataAndItsButtons() {
		loginAs("1");
		UserCenterActivity centre = start(UserCenterActivity.class, new Intent());
		assertEquals("个人中心", text(centre, R.id.title_name));
		assertEquals("小明", text(centre, R.id.user_center_nick));
		assertEquals("LV.1", text(centre, R.id.user_level));
		assertEquals("南城", text(centre, R.id.userfoodareas));
		assertEquals("湘菜", text(centre, R.id.userfoodstyles));
		assertEquals("爱吃辣", text(centre, R.id.user_desc_view));
		assertEquals("我喜欢的", text(centre, R.id.userevent_like));
		idleFor(2); // the liked tab loads 2 s after opening
		// The timeline fills asynchronously, so the test waits until it holds exactly one item.
		waitUntil(() -> timeline(centre.findViewById(R.id.ueventPager), new ArrayList<View>()).size() == 1);
		List<View> liked = timeline(centre.findViewById(R.id.ueventPager), new ArrayList<View>());
		assertEquals(shop("2"), name(liked.get(0)));

		// The two arrays pair by index: each button must be visible and start its screen.
		int[] buttons = { R.id.btn_u_date, R.id.btn_u_setting, R.id.user_btn_books, R.id.btn_u_mail_view };
		Class<?>[] screens = { UserDateMap.class, UserSetting.class, UserBooks.class, MessageActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(View.VISIBLE, centre.findViewById(buttons[i]).getVisibility());
			click(centre, buttons[i]);
			assertEquals(screens[i].getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
		}

		click(centre, R.id.user_face); // a stock avatar from the centre
		UserMopFaceDefault_Center pick = next(centre, UserMopFaceDefault_Center.class);
		GridView grid = (GridView) pick.findViewById(R.id.usermop_grid_dface);
		grid.performItemClick(grid.getChildAt(4), 4, 4);
		click(pick, R.id.usermopfaced_sure);
		waitForToast("头像设置成功");
		assertTrue(pick.isFinishing());
		assertEquals(server.base() + "/pic/hy5.png", pref("avatarlarge"));
	}

	@Test
	public void theShopTimelineAdapterFillsItsLeftAndRightRows() {
		List<UShopInfoEntity> shops = List.of(new UShopInfoEntity("湘味小馆", "南城", "2026-12-01", true),
				new UShopInfoEntity("粤香茶餐厅", "东城", "2026-12-02", false));
		UserLineAdapter adapter = new UserLineAdapter(app(), shops);
		// The first entity is read back from a left-row view id and the second from a right-row
		// one.
		assertEquals("湘味小馆", text(adapter.getView(0, null, null), R.id.ushop_name_l));
		assertEquals("东城", text(adapter.getView(1, null, null), R.id.ushop_area_r));
	}

	@Test
	public void theUserCentreSendsAGuestToLogIn() {
		UserCenterActivity centre = start(UserCenterActivity.class, new Intent());
		// A guest is sent to the login screen with finish set, and the centre closes itself.
		Intent login = shadowOf(centre).getNextStartedActivity();
		assertEquals(UserLogin.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("finish", false));
		assertTrue(centre.isFinishing());
	}

	@Test
	public void settingsKeepTheSwitchesAndLogOutClearsTheLogin() {
		loginAs("1");
		UserSetting setting = start(UserSetting.class, new Intent());
		// Weixin toggled twice ends where it began, at "0"; likeSynchro toggled once ends at "1".
		click(setting, R.id.setting_weixin);
		click(setting, R.id.setting_likeSynchro);
		click(setting, R.id.setting_weixin);
		assertEquals("0", pref(UDataFinal.WeiXin));
		assertEquals("1", pref(UDataFinal.LikeSynchro));
		// A new settings screen must read the saved switches back.
		setting = start(UserSetting.class, new Intent());
		assertTrue(((CompoundButton) setting.findViewById(R.id.setting_likeSynchro)).isChecked());
		assertFalse(((CompoundButton) setting.findViewById(R.id.setting_sina)).isChecked());

		// Cancel keeps the user logged in and the screen open.
		assertFalse(logOut(R.id.dialog_cancel).isFinishing());
		assertEquals("1", pref("userid"));
		setting = logOut(R.id.dialog_ok);
		assertTrue(setting.isFinishing());
		assertEquals("已退出登录", toast());
		// Logout empties these login keys but keeps the LikeSynchro setting.
		for (String key : new String[] { "userid", "mobile", "nickname", "userkey", "avatarlarge" }) assertEquals("", pref(key));
		assertEquals("1", pref(UDataFinal.LikeSynchro));
	}

	@Test
	public void aMembersProfileShowsTheirShopsAndAddsThemAsFriend() {
		loginAs("1");
		// Starts with no friend rows, so the button offers to add and the new request is the first
		// row.
		server.list("friends").asList().clear();
		UserInfo info = start(UserInfo.class, new Intent().putExtra("uid", "2")); // as a review's avatar starts it
		// The profile and the friend state arrive by separate requests, so the test waits for
		// both.
		waitUntil(() -> text(info, R.id.user_center_nick).equals("美食家老王") && text(info, R.id.user_btn_books).equals("加好友"));
		assertEquals("会员资料", text(info, R.id.title_name));
		assertEquals("美食家老王", text(info, R.id.user_center_nick));
		assertEquals("LV.3", text(info, R.id.user_level));
		assertEquals("东城", text(info, R.id.userfoodareas));
		assertEquals("粤菜", text(info, R.id.userfoodstyles));
		assertEquals("ta喜欢的", text(info, R.id.userevent_like));
		ViewPager liked = (ViewPager) info.findViewById(R.id.user_like_viewpager);
		// Only the pages the pager has created are its children, so the test searches them until
		// one shows shop 1's title.
		assertEquals(3, liked.getAdapter().getCount());
		List<String> titles = new ArrayList<String>();
		waitUntil(() -> {
			titles.clear();
			for (int i = 0; i < liked.getChildCount(); i++)
				titles.add(((TextView) liked.getChildAt(i).findViewById(R.id.userlike_shoptitle)).getText().toString());
			return titles.contains(shop("1"));
		});

		idleFor(2); // the liked tab loads 2 s after opening
		View tabs = info.findViewById(R.id.ueventPager);
		waitUntil(() -> timeline(tabs, new ArrayList<View>()).size() == 2);
		List<View> shops = timeline(tabs, new ArrayList<View>());
		assertEquals(shop("2") + shop("1"), name(shops.get(0)) + name(shops.get(1))); // newest first
		shops.get(0).performClick();
		// Tapping a timeline item opens the shop screen with that shop's id in "sid".
		assertEquals("2", started(info, shopinfo.class).getStringExtra("sid"));
		// The other tab also loads after its 2 s delay, then shows 3 shops with shop 3 first.
		click(info, R.id.userevent_gone);
		idleFor(2);
		waitUntil(() -> timeline(tabs, new ArrayList<View>()).size() == 3);
		assertEquals(shop("3"), name(timeline(tabs, new ArrayList<View>()).get(0)));

		Button add = (Button) info.findViewById(R.id.user_btn_books);
		assertEquals("加好友", add.getText().toString());
		add.performClick();
		waitForToast("提交成功");
		// After the request the button switches to the pending label.
		assertEquals("待通过", add.getText().toString());
		JsonObject row = server.list("friends").get(0).getAsJsonObject();
		// uid is the logged-in user, fuid the profile's user, and friendstate 0 for a request not
		// yet accepted.
		assertEquals("1|2|0", row.get("uid").getAsString() + "|" + row.get("fuid").getAsString() + "|" + row.get("friendstate").getAsString());
	}

	@Test
	public void aProfileShowsAFriendAsFriendAndRefusesAMissingUid() {
		loginAs("1");
		UserInfo info = start(UserInfo.class, new Intent().putExtra("uid", "2"));
		// Friends are not cleared here, so the server already reports user 2 as a friend, and the
		// button reads as friend and cannot be tapped.
		waitForRequest("/api/friend/friend_check.php");
		waitUntil(() -> text(info, R.id.user_btn_books).equals("好友"));
		assertFalse(info.findViewById(R.id.user_btn_books).isClickable());

		// Without a uid extra the profile toasts and closes itself.
		UserInfo none = start(UserInfo.class, new Intent());
		assertEquals("参数错误", toast());
		assertTrue(none.isFinishing());
	}

	@Test
	public void theSideScreensOfRegistration() {
		UserMopSMS sms = start(UserMopSMS.class, new Intent().putExtra("mobile", NEW).putExtra("nick", "阿强"));
		// The SMS screen sends a code and goes on to the confirm screen with the same mobile.
		click(sms, R.id.umopsms_commit);
		waitForStart(sms);
		assertEquals(NEW, next(sms, UserMopConfirm.class).getIntent().getStringExtra("mobile"));
		assertEquals(6, code(NEW).length());

		UserMopToContact contact = start(UserMopToContact.class, new Intent());
		click(contact, R.id.usermoptoc_sure);
		// Confirming the contact screen also closes the SMS screen opened earlier.
		assertTrue(contact.isFinishing() && sms.isFinishing());
		// The other-login screen just opens and stays open.
		assertFalse(start(UserOtherLogin.class, new Intent()).isFinishing());
	}

	/** The menu button of the recommended tab (Robolectric's getParent() needs telling its host). */
	static View openMenu(Index_Menu main) {
		// Reads the private manager field to get tab "A" from the LocalActivityManager.
		Activity tab = ((LocalActivityManager) ReflectionHelpers.getField(main, "manager")).getActivity("A");
		shadowOf(tab).setParent(main);
		click(tab, R.id.gomenu);
		idle();
		// The slide menu is a popup window; its content view holds the header title and the items.
		return shadowOf(app()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void fromTheSlideMenuTheLoginPromptLogsInAndTheCentreLogsOut() {
		Index_Menu main = start(Index_Menu.class, new Intent());
		View menu = openMenu(main);
		assertEquals("未登录", ((TextView) menu.findViewById(R.id.txt_head_title)).getText().toString());
		menu.findViewById(R.id.slidemenu_6).performClick(); // "喜欢" needs a login
		// OK on the login prompt opens the login screen from the main activity.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		UserLogin login = next(main, UserLogin.class);
		type(login, R.id.ulogin_mobile, "13800000001");
		type(login, R.id.ulogin_pass, "123456");
		click(login, R.id.ulogin_commit);
		waitUntil(login::isFinishing);
		menu = openMenu(main);
		assertEquals("小明", ((TextView) menu.findViewById(R.id.txt_head_title)).getText().toString());
		menu.findViewById(R.id.txt_head_img).performClick();
		UserCenterActivity centre = next(main, UserCenterActivity.class);
		click(centre, R.id.btn_u_setting);
		UserSetting setting = next(centre, UserSetting.class);
		click(setting, R.id.usetting_exit);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		// After logout the menu header shows the guest title again.
		menu = openMenu(main);
		assertEquals("未登录", ((TextView) menu.findViewById(R.id.txt_head_title)).getText().toString());
		android.app.Dialog prompt = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.slidemenu_6).performClick(); // asks to log in again
		// Each tap that needs a login shows a new prompt dialog instead of reusing the earlier
		// one.
		assertNotEquals(prompt, ShadowDialog.getLatestDialog());
		assertEquals("你还未登录", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
	}

}
