/*
 * Drives the app's coupon, paid-coupon and e-ticket screens under Robolectric against the
 * harness's local API server, checking both what the screens show and what the server's JSON
 * arrays hold afterwards. Before each test, user "1" is logged in through prefs and a network
 * location fix is set. After each test, the static billing answer and coupon_use.isclose are put
 * back, so the next test starts from the same state. The helpers wrap the steps the screens need:
 * starting activities with string extras, clicking dialog buttons and then draining the main
 * looper, waiting for the toast or message dialog that a network reply brings, starting TabHost
 * tabs by hand, and passing activity results back along the scanner chain. Tests edit server
 * records through find, list and addProperty before opening a screen, so the screen reads the
 * changed data.
 */
package com.norsarel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import billing.Billing;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.geatdrink.qrcode.CaptureActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsarel.user.userfriends;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class CouponTest extends AppHarness {
	/**
	 * Prefix of a shop's QR text; the shop id is appended, so QR + "1" is shop 1's code, which
	 * scan and scanFromMain type into the scanner.
	 */
	static final String QR = "http://203.0.113.10/api/shop/shop_qrcode.php?sid=";

	@Before
	public void user() {
		// Runs after the harness's server start, so the prefs are written from the server's user
		// "1" record.
		loginAs("1");
		// Last-known network fix that the screens read for their distance text, such as the "102米"
		// checked in the detail test.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(23.0205);
		l.setLongitude(113.7528);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	@After
	public void reset() {
		// Both are statics that outlive a test in the same JVM; the buying test sets "paid" and
		// the gift test sets isclose to "1", so later tests would otherwise start from changed
		// values.
		Billing.answer = "unpaid";
		coupon_use.isclose = "0";
	}

	// ---- helpers

	static String text(Dialog d, int id) {
		// Dialog overload: looks the TextView up in the dialog window's decor view through the
		// harness's View overload.
		return text(d.getWindow().getDecorView(), id);
	}

	static void ok(Dialog d) {
		// Clicks the message dialog's OK button, then idles so any work the click posts to the
		// main looper has run before the next assertion.
		d.findViewById(R.id.dialog_ok).performClick();
		idle();
	}

	static AlertDialog alert() {
		// The latest AlertDialog Robolectric has tracked, i.e. the one the last click opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void yes(AlertDialog d) {
		// The positive button is pressed and the looper idled, like ok does for message dialogs.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static <T extends Activity> T start(Class<T> type, String... extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), type);
		// Extras come as name/value pairs: start(shopinfo.class, "sid", "1") puts sid=1. An odd
		// count throws on extras[k + 1].
		for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
		return Robolectric.buildActivity(type, i).setup().get();
	}

	/** Runs the action and waits for the toast its answer brings; returns its text. */
	static String toastAfter(Runnable action) {
		// Clears the last toast so the wait below only ends on one the action brings, not on one
		// left from an earlier step.
		ShadowToast.reset();
		action.run();
		waitUntil(() -> toast() != null);
		return toast();
	}

	/** Runs the action and waits for the message dialog its answer brings. */
	static Dialog dialogAfter(Runnable action) {
		// The dialog already showing is kept so the wait ends only on a new VersionDialog; any
		// other kind of dialog shown meanwhile does not end it.
		Dialog before = dialog();
		action.run();
		waitUntil(() -> dialog() != before && dialog() instanceof com.norsarel.widget.VersionDialog);
		return dialog();
	}

	JsonObject owned(String ownerid) {
		// The owned record whose ownerid matches, as the server's find returns it; tests read
		// isused, userid, useshopid and state from it.
		return server.find("owned", "ownerid", ownerid);
	}

	int count(String array) {
		return server.list(array).size();
	}

	void own(String ownerid, String userid, String cpid, String shopid, String isbuy) {
		// Appends a held coupon as lenient JSON (unquoted keys, single quotes), unused with state
		// 1 and price 80; the verification code is "11" + ownerid, so ownerid "3" gives "113".
		server.list("owned").add(JsonParser.parseString("{ownerid:'" + ownerid + "',userid:'" + userid + "',cpid:'" + cpid + "',shopid:'"
				+ shopid + "',yzcode:'11" + ownerid + "',isused:'0',state:1,isbuy:'" + isbuy + "',price:'80',usetime:'',useshopid:''}"));
	}

	/** The shop page of the shop, loaded. */
	static shopinfo shop(String sid) {
		shopinfo a = start(shopinfo.class, "sid", sid);
		// isstate is the shop page's field; the test treats 1 as the shop reply having been
		// loaded.
		waitUntil(() -> a.isstate == 1);
		return a;
	}

	/** The coupon detail as the shop page's coupon row opens it, loaded. */
	shopinfo_yh_new fromShop(String sid, int row) {
		shopinfo page = shop(sid);
		((ViewGroup) page.findViewById(R.id.itemyh)).getChildAt(row).findViewById(R.id.yhitem_rel).performClick();
		return loaded(next(page, shopinfo_yh_new.class));
	}

	shopinfo_yh_new loaded(shopinfo_yh_new a) {
		// A non-empty title means the detail reply has been applied to the screen.
		waitUntil(() -> text(a, R.id.yh_title).length() > 0);
		return a;
	}

	/** My coupons' tab ("notused", "used", "used_r"), its list loaded. Robolectric's TabHost keeps the tabs'
	 * intents without starting them, so the tab's activity is started as TabHost would, by the LocalActivityManager. */
	static Activity child(NewPreferentialActivity a, String tag) {
		// A tab already started this run is reused; only an unstarted one is started from the
		// intent its TabSpec holds.
		Activity c = a.getLocalActivityManager().getActivity(tag);
		if (c == null) {
			ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(a.getTabHost()).getSpecByTag(tag));
			a.getLocalActivityManager().startActivity(tag, spec.getContentAsIntent());
			c = a.getLocalActivityManager().getActivity(tag);
		}
		// Set on every call so that getParent() gives the tab host, whichever way the child was
		// started.
		shadowOf(c).setParent(a);
		return c;
	}

	static ListView tab(NewPreferentialActivity a, String tag) {
		Activity child = child(a, tag);
		ListView l = (ListView) child.findViewById(R.id.preferential_list);
		// An empty list never gets an adapter, so a visible empty tip also ends the wait.
		waitUntil(() -> l.getAdapter() != null || child.findViewById(R.id.empty_tip).getVisibility() == View.VISIBLE);
		return l;
	}

	static String row(ListView l, int i) {
		// Renders row i with no view to reuse and joins coupon name and shop name, e.g.
		// "新店开业8.8折券|湘味小馆".
		View v = l.getAdapter().getView(i, null, l);
		return text(v, R.id.pre_name) + "|" + text(v, R.id.pre_shop);
	}

	static void click(ListView l, int i) {
		// Position and id are both i; the rendered view is passed as the clicked item.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		idle();
	}

	/**
	 * The last start-for-result taken by forResult; scan overwrites it, which is why scan keeps
	 * the first one.
	 */
	IntentForResult request;

	<T extends Activity> T forResult(Activity from, Class<T> type) {
		// Takes the caller's pending start-for-result, checks its target class and builds that
		// activity from the same intent.
		request = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), request.intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, request.intent).setup().get();
	}

	/** The caller's scanner: the QR text typed, sacnblank's answer handed back through the scanner. */
	void scan(Activity caller, String qr) {
		// The caller must already have started the scanner for a result, as pressing its use
		// button does.
		CaptureActivity capture = forResult(caller, CaptureActivity.class);
		// Kept because the forResult call below replaces request with the scanner's own request.
		IntentForResult toCapture = request;
		((EditText) capture.findViewById(R.id.preview_view)).setText(qr);
		capture.findViewById(R.id.sure).performClick();
		sacnblank blank = forResult(capture, sacnblank.class);
		// sacnblank answers after a server reply, so the wait ends only once it has finished and
		// set a result.
		waitUntil(() -> blank.isFinishing() && shadowOf(blank).getResultIntent() != null);
		// The results are passed back innermost first: sacnblank's to the scanner, which must then
		// finish, then the scanner's to the caller.
		shadowOf(capture).receiveResult(request.intent, shadowOf(blank).getResultCode(), shadowOf(blank).getResultIntent());
		assertTrue(capture.isFinishing());
		shadowOf(caller).receiveResult(toCapture.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		idle();
	}

	/** The main screen's scanner (no caller): sacnblank opens the screen the code leads to. */
	Intent scanFromMain(String qr) {
		// Started directly, not for a result, so the scanner starts sacnblank with a plain start.
		CaptureActivity capture = start(CaptureActivity.class);
		((EditText) capture.findViewById(R.id.preview_view)).setText(qr);
		capture.findViewById(R.id.sure).performClick();
		Intent i = shadowOf(capture).getNextStartedActivity();
		sacnblank blank = Robolectric.buildActivity(sacnblank.class, i).setup().get();
		// One-slot array because the lambda can only write into an effectively final holder.
		Intent[] opened = new Intent[1];
		// sacnblank decides on a server reply, so the wait polls its next started activity until
		// one appears.
		waitUntil(() -> (opened[0] = shadowOf(blank).getNextStartedActivity()) != null);
		assertTrue(blank.isFinishing());
		return opened[0];
	}

	// ---- coupon detail, claim, use

	@Test
	public void detailShowsTheCouponAndTheOtherShopsThatAcceptIt() {
		// Row 0 of shop 1 is coupon 11.
		shopinfo_yh_new a = fromShop("1", 0);
		assertEquals("新店开业8.8折券", text(a, R.id.yh_title));
		assertTrue(text(a, R.id.yh_content).startsWith("凭券到店用餐全场菜品8.8折"));
		assertEquals("有效期：2024-01-01 至 2030-12-31", text(a, R.id.yh_duringtime));
		assertEquals("剩余:5", text(a, R.id.tv_stock));
		assertEquals("湘味小馆", text(a, R.id.yh_name));
		assertEquals("102米", text(a, R.id.yh_distance));
		assertEquals("此优惠适用其它商户(共1家)", text(a, R.id.other_shops));
		// Opening the detail also raises the server's view count of coupon 11, which reads 13
		// afterwards.
		assertEquals(13, server.find("coupons", "couponid", "11").get("viewnum").getAsInt());

		a.findViewById(R.id.yh_other_shops).performClick();
		// The other-shops list is a private field, read by reflection once the yh_other_shops
		// click has asked for it.
		ListView shops = ReflectionHelpers.getField(a, "shopsList");
		waitUntil(() -> shops.getAdapter() != null);
		assertEquals(1, shops.getAdapter().getCount());
		View r = shops.getAdapter().getView(0, null, shops);
		assertEquals("粤香茶餐厅", text(r, R.id.yh_shop_name));
		// In a row of that list, ll_yhtop opens the shop page with its sid ("2" here) and
		// ll_position opens the map screen.
		r.findViewById(R.id.ll_yhtop).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(shopinfo.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("sid"));
		r.findViewById(R.id.ll_position).performClick();
		assertEquals(shopinfo_map.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		// The large image opens the picture screen with the image URL under the server base; a tap
		// on the image closes it.
		a.findViewById(R.id.ll_largeimg).performClick();
		CommonPicturePre picture = next(a, CommonPicturePre.class);
		assertEquals(server.base() + "/pic/cp11.png", picture.getIntent().getStringExtra("imagePath"));
		picture.findViewById(R.id.yh_image).performClick();
		assertTrue(picture.isFinishing());
	}

	@Test
	public void claimOnTheShopPageFindItUnusedUseItByScanningTheShopCodeThenFindItUsed() {
		shopinfo_yh_new detail = fromShop("1", 0);
		// The claim alert shows the masked phone from the prefs and the stock; yes sends the
		// claim.
		detail.findViewById(R.id.yh_getyh).performClick();
		assertEquals("手机号码:138****0001", text(alert(), R.id.getyh_phone));
		assertEquals("优惠库存:5", text(alert(), R.id.getyh_stock));
		assertEquals("优惠券获取成功", toastAfter(() -> yes(alert())));
		// A claim takes one from stock, 5 to 4, and the new owned record gets ownerid "3" for user
		// "1".
		assertEquals(4, server.find("coupons", "couponid", "11").get("stock").getAsInt());
		String ownerid = "3";
		assertEquals("1", owned(ownerid).get("userid").getAsString());

		// After a successful claim the detail starts the my-coupons screen, whose Not used tab
		// lists the coupon.
		NewPreferentialActivity mine = next(detail, NewPreferentialActivity.class);
		ListView notUsed = tab(mine, "notused");
		assertEquals("新店开业8.8折券|湘味小馆", row(notUsed, 0));
		click(notUsed, 0);
		shopinfo_yh_new coupon = loaded(next(child(mine, "notused"), shopinfo_yh_new.class));
		// yz_txt shows the verification code that the server gave the claimed record.
		assertTrue(text(coupon, R.id.yz_txt).contains("【111003】"));
		coupon.findViewById(R.id.yh_getyh).performClick();
		// Scanning shop 1's code while holding shop 1's coupon uses it: isused becomes "1" and
		// useshopid the shop's id.
		assertEquals("使用优惠券成功", toastAfter(() -> scan(coupon, QR + "1")));
		assertEquals("1", owned(ownerid).get("isused").getAsString());
		assertEquals("1", owned(ownerid).get("useshopid").getAsString());

		// After use, the detail opens my coupons with isuse "1", which shows tab index 1, the used
		// tab.
		NewPreferentialActivity after = next(coupon, NewPreferentialActivity.class);
		assertEquals("1", after.getIntent().getStringExtra("isuse"));
		assertEquals(1, after.getTabHost().getCurrentTab());
		ListView used = tab(after, "used");
		assertEquals("新店开业8.8折券|湘味小馆", row(used, 0));
		assertTrue(text(used.getAdapter().getView(0, null, used), R.id.used_detail).endsWith("在湘味小馆使用"));
	}

	@Test
	public void anotherShopsCodeIsRefusedAndACouponIsUsedOnce() {
		// Holds coupon 11 of shop 1 as ownerid "3", unused.
		own("3", "1", "11", "1", "0");
		shopinfo_yh_new coupon = loaded(start(shopinfo_yh_new.class, "from", "coupon", "sid", "1", "ownerid", "3", "cpid", "11", "isbuy", "0"));
		coupon.findViewById(R.id.yh_getyh).performClick();
		scan(coupon, QR + "3");
		// Another shop's code is refused: the toast is there once scan returns, the record stays
		// unused and the screen stays open.
		assertEquals("你当前的优惠券与本店的优惠券不符！", toast());
		assertEquals("0", owned("3").get("isused").getAsString());
		assertFalse(coupon.isFinishing());

		// Marked used directly on the server, so the next scan with the right shop's code fails on
		// the server.
		owned("3").addProperty("isused", "1");
		coupon.toasttime = 0;
		coupon.findViewById(R.id.yh_getyh).performClick();
		assertEquals("使用优惠券失败", toastAfter(() -> scan(coupon, QR + "1")));
		assertFalse(coupon.isFinishing());
	}

	@Test
	public void claimingAgainOrWithNoStockIsRefused() {
		// User "1" already holds a used copy of coupon 11, so claiming it again is refused and
		// stock stays at 5.
		own("3", "1", "11", "1", "0");
		owned("3").addProperty("isused", "1");
		shopinfo_yh_new a = fromShop("1", 0);
		a.findViewById(R.id.yh_getyh).performClick();
		assertEquals("获取失败，优惠券已过期", toastAfter(() -> yes(alert())));
		assertEquals(5, server.find("coupons", "couponid", "11").get("stock").getAsInt());
		assertFalse(a.isFinishing());

		// With stock 0 the detail shows the sold-out image on the claim button.
		server.find("coupons", "couponid", "11").addProperty("stock", 0);
		shopinfo_yh_new soldOut = fromShop("1", 0);
		assertEquals(R.drawable.getyh_no_03, shadowOf(((android.widget.ImageView) soldOut.findViewById(R.id.yh_getyh)).getDrawable()).getCreatedFromResId());
		// Requests are cleared so the check below proves the sold-out press sends no claim at all.
		server.requests.clear();
		soldOut.findViewById(R.id.yh_getyh).performClick();
		assertEquals("亲，没有优惠券了哦！", toast());
		assertFalse(server.requests.contains("/api/shop/shop_yh_get.php"));
	}

	@Test
	public void theOlderScreenClaimsSeveralWithItsChecks() {
		// Sets limitnum on coupon 11 to 3, so a claim of 2 below stays within it.
		server.find("coupons", "couponid", "11").addProperty("limitnum", 3);
		shopinfo_yh a = start(shopinfo_yh.class, "from", "qrcode", "sid", "1", "cpid", "11");
		// A stock text of "5" means the older screen has loaded its coupon.
		waitUntil(() -> text(a, R.id.yh_stock).equals("5"));
		a.findViewById(R.id.yh_other_shops).performClick(); // the other shop, this one left out
		ListView shops = ReflectionHelpers.getField(a, "shopsList");
		waitUntil(() -> shops.getAdapter() != null);
		assertEquals("粤香茶餐厅", text(shops.getAdapter().getView(0, null, shops), R.id.yh_shop_name));
		// Each row holds phone, count and the expected toast: empty phone, empty count, short
		// phone, zero count, and a count of 6 against a stock of 5.
		String[][] tries = { { "", "1", "手机号不能为空" }, { "13800000001", "", "张数不能为空" }, { "1380000", "1", "请输入有效的手机号" },
				{ "13800000001", "0", "请输入有效的张数" }, { "13800000001", "6", "输入的张数不能大于当前库存5" } };
		for (String[] t : tries) {
			a.toasttime = 0;
			a.findViewById(R.id.yh_getyh).performClick();
			AlertDialog form = alert();
			((EditText) form.findViewById(R.id.phone)).setText(t[0]);
			((EditText) form.findViewById(R.id.num)).setText(t[1]);
			yes(form);
			assertEquals(t[2], toast());
		}
		// The "yh" prefs keep the last claim time; setting it to now makes the next claim hit the
		// 10-second rule.
		RuntimeEnvironment.getApplication().getSharedPreferences("yh", 0).edit().putLong("lasttime", System.currentTimeMillis()).commit();
		a.toasttime = 0;
		a.findViewById(R.id.yh_getyh).performClick();
		((EditText) alert().findViewById(R.id.num)).setText("2");
		yes(alert());
		assertEquals("10秒内不能重复获取优惠券", toast());

		// Setting it back to 0 clears the rule for the real claim.
		RuntimeEnvironment.getApplication().getSharedPreferences("yh", 0).edit().putLong("lasttime", 0).commit();
		a.toasttime = 0;
		a.findViewById(R.id.yh_getyh).performClick();
		((EditText) alert().findViewById(R.id.num)).setText("2");
		yes(alert());
		// The first yes submits the count and opens a second alert to confirm the phone; this yes
		// sends the claim.
		assertEquals("优惠券获取成功", toastAfter(() -> yes(alert()))); // the phone confirmed
		// Two claimed: stock goes from 5 to 3, and owned now holds 4 records.
		assertEquals(3, server.find("coupons", "couponid", "11").get("stock").getAsInt());
		assertEquals(4, count("owned"));
		next(a, NewPreferentialActivity.class);
	}

	// ---- paid coupons

	@Test
	public void buyingStaysUnpaidUntilTheBillingSidePaysThenTheCouponsAreOwned() {
		// Row 0 of shop 2 is coupon 12, bought for 80.
		shopinfo_yh_new a = fromShop("2", 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.yh_buydiv).getVisibility());
		assertEquals("80", text(a, R.id.yh_buyprice));
		a.findViewById(R.id.yh_buyyh).performClick();
		coupon_order order = next(a, coupon_order.class);
		assertEquals("100元代金券", text(order, R.id.yh_tit));
		assertEquals("剩余10张", text(order, R.id.tv_stock));
		// num_jia raises the count to 2, so the total is 2 × 80 = 160.
		order.findViewById(R.id.num_jia).performClick();
		assertEquals("160元", text(order, R.id.all_price));
		int owned = count("owned");

		// With Billing unpaid the order is stored with paid false, no coupon is handed out and no
		// screen is started.
		assertEquals("订单未支付，优惠券未发放", toastAfter(() -> order.findViewById(R.id.btn_use).performClick()));
		assertFalse(server.list("orders").get(0).getAsJsonObject().get("paid").getAsBoolean());
		assertEquals(owned, count("owned"));
		assertNull(shadowOf(order).getNextStartedActivity());

		Billing.answer = "paid";
		order.toasttime = 0;
		// Once paid, the same press finishes the order screen and adds two records with isbuy "1".
		assertEquals("购买成功", toastAfter(() -> order.findViewById(R.id.btn_use).performClick()));
		assertTrue(order.isFinishing());
		assertEquals(owned + 2, count("owned"));
		// The last added record's ownerid equals the new count, owned + 2, which is why it is
		// looked up that way.
		assertEquals("1", owned(String.valueOf(owned + 2)).get("isbuy").getAsString());
		// Stock of coupon 12 goes from 10 to 8, one per bought coupon.
		assertEquals(8, server.find("coupons", "couponid", "12").get("stock").getAsInt());
		next(order, NewPreferentialActivity.class);
	}

	@Test
	public void aBoughtCouponIsRefundedOnceAndShowsInTheReturnTab() {
		NewPreferentialActivity mine = start(NewPreferentialActivity.class);
		ListView notUsed = tab(mine, "notused");
		// User "1"'s first Not used row is a bought coupon; its intent carries isbuy "1", so the
		// detail's button asks for a refund.
		assertEquals("100元代金券|粤香茶餐厅", row(notUsed, 0));
		click(notUsed, 0);
		Intent i = shadowOf(child(mine, "notused")).getNextStartedActivity();
		assertEquals("1", i.getStringExtra("isbuy"));
		shopinfo_yh_new a = loaded(Robolectric.buildActivity(shopinfo_yh_new.class, i).setup().get());
		a.findViewById(R.id.yh_getyh).performClick();
		assertTrue(text(dialog(), R.id.dialog_content).contains("确认申请退款"));
		// Confirming sends the refund, closes the detail and sets state 2 on the bought record,
		// ownerid "2".
		assertEquals("退款申请已提交，5-7个工作日原路退回", toastAfter(() -> ok(dialog())));
		assertTrue(a.isFinishing());
		assertEquals(2, owned("2").get("state").getAsInt());

		// A new detail from the same intent asks again, and the server answers that a refund was
		// already asked for.
		shopinfo_yh_new again = loaded(Robolectric.buildActivity(shopinfo_yh_new.class, i).setup().get());
		again.findViewById(R.id.yh_getyh).performClick();
		assertEquals("已申请过退款", toastAfter(() -> ok(dialog())));

		// The used_r tab lists the refunded coupon with the refund-pending text in place of its
		// validity.
		mine.findViewById(R.id.used_r).performClick();
		ListView ret = tab(mine, "used_r");
		assertEquals("100元代金券|粤香茶餐厅", row(ret, 0));
		assertEquals("退款申请中，5-7个工作日原路退回", text(ret.getAdapter().getView(0, null, ret), R.id.during_time));
	}

	@Test
	public void favouriteShareAndCallTheShop() {
		shopinfo_yh_new a = fromShop("1", 0);
		// A like adds an event of type "4" to user "1", and a fresh detail reads collect_state 1;
		// a second press removes it again.
		assertEquals("收藏成功", toastAfter(() -> a.findViewById(R.id.title_btn_like).performClick()));
		assertEquals(1, fromShopLikes());
		assertEquals(1, (int) ReflectionHelpers.getField(loadedAgain(), "collect_state"));
		a.toasttime = 0;
		assertEquals("取消收藏成功", toastAfter(() -> a.findViewById(R.id.title_btn_like).performClick()));
		assertEquals(0, fromShopLikes());

		a.findViewById(R.id.title_btn_share).performClick();
		// Share starts a chooser whose wrapped intent's text begins with the title, a colon and
		// the content.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith("新店开业8.8折券：凭券到店"));
		a.findViewById(R.id.yh_call).performClick();
		ListView tels = (ListView) dialog().findViewById(R.id.dialoglist);
		// The call dialog lists the shop's numbers; picking the first starts ACTION_DIAL with that
		// number.
		tels.performItemClick(null, 0, 0);
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0769-22110001", dial.getDataString());
	}

	int fromShopLikes() {
		int n = 0;
		// Counts user "1"'s events of type "4": 1 after a like, 0 after removing it.
		for (JsonElement e : server.find("users", "userid", "1").getAsJsonArray("events"))
			if ("4".equals(e.getAsJsonObject().get("eventtype").getAsString())) n++;
		return n;
	}

	/** The detail as a banner ad or a notice opens it: the shop comes with the coupon. */
	shopinfo_yh_new loadedAgain() {
		// Opened with sid and cpid only; the extra wait covers the shop name, which arrives with
		// the coupon.
		shopinfo_yh_new a = loaded(start(shopinfo_yh_new.class, "sid", "1", "cpid", "11"));
		waitUntil(() -> text(a, R.id.yh_name).equals("湘味小馆"));
		return a;
	}

	// ---- e-tickets

	@Test
	public void eachETicketRowOfTheShopOpensItsOwnEventAndTheDrawWins() {
		// A copy of e-ticket 22 as 23 in shop 1 under event 30 gives shop 1 two e-ticket rows with
		// different events.
		JsonObject second = server.find("coupons", "couponid", "22").deepCopy();
		second.addProperty("couponid", "23");
		second.addProperty("shopid", "1");
		second.addProperty("eventid", "30");
		server.list("coupons").add(second);
		server.list("ecoupon_events").add(JsonParser.parseString("{eventid:'30',showtitle:'早茶抽奖',showtext:'',winrate:0}"));
		shopinfo page = shop("1");
		ViewGroup rows = (ViewGroup) page.findViewById(R.id.itemdzj);
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(0).findViewById(R.id.yhitem_rel).performClick();
		Intent i = shadowOf(page).getNextStartedActivity();
		// Each row's intent carries its own eventid: "20" for the first row and "30" for the
		// second.
		assertEquals("20", i.getStringExtra("eventid"));
		rows.getChildAt(1).findViewById(R.id.yhitem_rel).performClick();
		assertEquals("30", shadowOf(page).getNextStartedActivity().getStringExtra("eventid"));

		ShopETicketActivity event = Robolectric.buildActivity(ShopETicketActivity.class, i).setup().get();
		waitUntil(() -> text(event, R.id.title_name).equals("美食券大抽奖"));
		ListView list = (ListView) event.findViewById(R.id.listview);
		// Event 20 lists coupons 21 and 22, and each row opens coupon_use with that coupon's cpid.
		assertEquals(2, list.getAdapter().getCount());
		View r1 = list.getAdapter().getView(1, null, list);
		assertEquals("粤香茶餐厅|东城|水晶虾饺一笼", text(r1, R.id.shop_name) + "|" + text(r1, R.id.shop_area) + "|" + text(r1, R.id.shop_preferential));
		for (int k = 0; k < 2; k++) {
			list.performItemClick(null, k, k);
			Intent row = shadowOf(event).getNextStartedActivity();
			assertEquals(coupon_use.class.getName(), row.getComponent().getClassName());
			assertEquals(new String[] { "21", "22" }[k], row.getStringExtra("cpid"));
		}

		// winrate is changed on the server after the page loaded; the draw is decided when the
		// button is pressed.
		server.find("ecoupon_events", "eventid", "20").addProperty("winrate", 1);
		assertEquals(View.VISIBLE, event.findViewById(R.id.cjbtn).getVisibility());
		int owned = count("owned");
		assertEquals("恭喜你抽中奖了！！！", text(dialogAfter(() -> event.findViewById(R.id.cjbtn).performClick()), R.id.dialog_content));
		// The winning record is appended at the end of owned, at index owned, and belongs to user
		// "1".
		JsonObject won = server.list("owned").get(owned).getAsJsonObject();
		assertEquals("1", won.get("userid").getAsString());
		// Sums stock over the coupons whose eventid is "20", skipping those without one; it reads
		// 5 after the win.
		assertEquals(5, server.list("coupons").asList().stream().filter(c -> "20".equals(c.getAsJsonObject().has("eventid") ? c.getAsJsonObject().get("eventid").getAsString() : ""))
				.mapToInt(c -> c.getAsJsonObject().get("stock").getAsInt()).sum());
		assertEquals(View.GONE, event.findViewById(R.id.cjwait).getVisibility());
		assertEquals(View.VISIBLE, event.findViewById(R.id.cjbtn).getVisibility());
		ok(dialog());
		next(event, NewPreferentialActivity.class);
		// After a win the button leads to my coupons, and no second record is added.
		event.findViewById(R.id.cjbtn).performClick(); // a won draw's button leads to the coupons, not to another draw
		next(event, NewPreferentialActivity.class);
		assertEquals(owned + 1, count("owned"));
	}

	@Test
	public void aLostDrawStartsTheWaitAndTheNextVisitCountsDown() {
		// With winrate 0 the draw loses and owned is unchanged.
		server.find("ecoupon_events", "eventid", "20").addProperty("winrate", 0);
		ShopETicketActivity event = start(ShopETicketActivity.class, "eventid", "20");
		waitUntil(() -> event.findViewById(R.id.cjbtn).getVisibility() == View.VISIBLE);
		int owned = count("owned");
		assertTrue(text(dialogAfter(() -> event.findViewById(R.id.cjbtn).performClick()), R.id.dialog_content).startsWith("oh no！！没抽中！"));
		assertEquals(owned, count("owned"));

		org.robolectric.android.controller.ActivityController<ShopETicketActivity> screen = Robolectric.buildActivity(ShopETicketActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShopETicketActivity.class).putExtra("eventid", "20")).setup();
		ShopETicketActivity later = screen.get();
		// A new visit to the same event shows the wait and hides the button, and the countdown
		// starts near four hours.
		waitUntil(() -> later.findViewById(R.id.cjwait).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, later.findViewById(R.id.cjbtn).getVisibility());
		waitUntil(() -> text(later, R.id.cjtxt).startsWith("03:59:5"));
		// After pause and resume the text still changes, so the countdown keeps running.
		screen.pause().resume(); // the countdown goes on after a screen was briefly on top
		String shown = text(later, R.id.cjtxt);
		waitUntil(() -> !text(later, R.id.cjtxt).equals(shown));
		later.findViewById(R.id.cjbtn).performClick(); // hidden; does nothing while waiting
		// A direct draw request during the wait is refused by the server with error_code "10020".
		JsonObject refused = JsonParser.parseString(post("/api/coupon/ecoupon_draw.php", "userid=1&jid=20")).getAsJsonObject();
		assertEquals("10020", refused.get("error_code").getAsString());
	}

	String post(String path, String body) {
		try {
			// setDoOutput makes HttpURLConnection send a POST; reading the input stream sends the
			// body and reads the reply, and an error status throws, wrapped below.
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.base() + path).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Kept so the gift test can drive the lifecycle of the same e-ticket screen later.
	 */
	org.robolectric.android.controller.ActivityController<coupon_use> aScreen;

	/** The e-ticket as the Not used tab opens it. */
	coupon_use eTicket() {
		NewPreferentialActivity mine = start(NewPreferentialActivity.class);
		ListView notUsed = tab(mine, "notused");
		// User "1"'s Not used row 1 is the e-ticket of shop 2, and it opens coupon_use.
		assertEquals("粤香茶餐厅美食券|粤香茶餐厅", row(notUsed, 1));
		click(notUsed, 1);
		Intent i = shadowOf(child(mine, "notused")).getNextStartedActivity();
		assertEquals(coupon_use.class.getName(), i.getComponent().getClassName());
		aScreen = Robolectric.buildActivity(coupon_use.class, i).setup();
		coupon_use a = aScreen.get();
		waitUntil(() -> text(a, R.id.shop_name).length() > 0);
		return a;
	}

	@Test
	public void anETicketShowsItsCodeAndIsUsedByScanningItsShopsCodeOnly() {
		coupon_use a = eTicket();
		assertEquals("粤香茶餐厅美食券", text(a, R.id.coupon_title));
		assertEquals("有效期:2024-01-01至2030-12-31", text(a, R.id.coupon_time));
		assertEquals("粤香茶餐厅", text(a, R.id.shop_name));
		// The ticket shows its verification code, and the second way of giving puts that code in
		// the shared text.
		assertTrue(text(a, R.id.yz_txt).contains("【862201】"));
		a.findViewById(R.id.btn_txtn).performClick(); // give it by another way: the ShareSDK stand-in
		((ListView) dialog().findViewById(R.id.dialoglist)).performItemClick(null, 1, 1);
		assertTrue(((String) OnekeyShare.lastShared.get("text")).contains("验证码是【862201】"));

		// Use asks first; ok confirms and opens the scanner for a result.
		a.findViewById(R.id.btn_use).performClick();
		ok(dialog());
		scan(a, QR + "1");
		// The ticket belongs to shop 2, so shop 1's code is refused and the record stays unused.
		assertEquals("你当前的美食券与本店的美食券不符！", toast());
		assertEquals("0", owned("1").get("isused").getAsString());

		a.toasttime = 0;
		a.findViewById(R.id.btn_use).performClick();
		ok(dialog());
		assertEquals("使用电子券成功", toastAfter(() -> scan(a, QR + "2")));
		assertEquals("1", owned("1").get("isused").getAsString());
		// A use by scanning opens my coupons with isdz "1".
		assertEquals("1", next(a, NewPreferentialActivity.class).getIntent().getStringExtra("isdz"));
	}

	@Test
	public void anETicketIsGivenToAFriendWhoThenHoldsIt() {
		coupon_use a = eTicket();
		a.findViewById(R.id.btn_txtn).performClick();
		ListView ways = (ListView) dialog().findViewById(R.id.dialoglist);
		// The first way of giving opens the friend picker with logid "1".
		ways.performItemClick(null, 0, 0);
		userfriends friends = next(a, userfriends.class);
		assertEquals("1", friends.getIntent().getStringExtra("logid"));
		ListView list = (ListView) friends.findViewById(R.id.user_books_listview);
		waitUntil(() -> {
			// idleFor also moves the looper's clock on by 200 ms each round, so work posted with a
			// delay runs too.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return list.getAdapter() != null && list.getAdapter().getCount() > 0;
		});
		list.getAdapter().getView(0, null, list).findViewById(R.id.ubook_checked).performClick();
		EditText search = (EditText) friends.findViewById(R.id.ubook_search);
		search.setText("?");
		// Any search text clears the checked boxes, so the give press below finds no friend
		// picked.
		search.setText(""); // a search drops the pick with the boxes
		assertEquals("请选中朋友后再确定送给TA~", toastAfter(() -> friends.findViewById(R.id.btn_give).performClick()));
		View box = list.getAdapter().getView(0, null, list).findViewById(R.id.ubook_checked);
		box.performClick();
		box.performClick();
		box.performClick(); // checked, unchecked and checked again: picked
		assertEquals("赠送成功", toastAfter(() -> friends.findViewById(R.id.btn_give).performClick()));
		// The gift moves record "1" to user "2", closes the picker after the dialog and sets
		// coupon_use.isclose to "1".
		assertEquals("2", owned("1").get("userid").getAsString());
		dialog().findViewById(R.id.dialog_cancel).performClick();
		assertTrue(friends.isFinishing());
		assertEquals("1", coupon_use.isclose);

		// the friend now holds it
		loginAs("2");
		NewPreferentialActivity theirs = start(NewPreferentialActivity.class);
		assertEquals("粤香茶餐厅美食券|粤香茶餐厅", row(tab(theirs, "notused"), 0));

		// the screen it was given from closes on coming back; a later e-ticket screen no longer does
		aScreen.pause().stop().restart();
		// Restarting the screen the ticket was given from finishes it; a new e-ticket screen
		// restarted afterwards stays open.
		assertTrue(a.isFinishing());
		Intent i = new Intent(RuntimeEnvironment.getApplication(), coupon_use.class).putExtra("sid", "1").putExtra("cpid", "21");
		org.robolectric.android.controller.ActivityController<coupon_use> other = Robolectric.buildActivity(coupon_use.class, i).setup();
		other.pause().stop().restart();
		assertFalse(other.get().isFinishing());
	}

	@Test
	public void aLongTextOpensInADialogAndAnUnheldETicketCannotBeUsed() {
		// Long contents are cut with an ellipsis on the screen; a tap shows the full text in a
		// dialog.
		server.find("coupons", "couponid", "21").addProperty("contents", "剁椒鱼头一份，限堂食，每桌限用一张，节假日通用，不与店内其它优惠同享。");
		coupon_use a = start(coupon_use.class, "sid", "1", "cpid", "21");
		waitUntil(() -> text(a, R.id.shop_name).length() > 0);
		assertTrue(text(a, R.id.coupon_content).endsWith("…"));
		a.findViewById(R.id.coupon_content).performClick();
		assertEquals("剁椒鱼头一份，限堂食，每桌限用一张，节假日通用，不与店内其它优惠同享。", text(dialog(), R.id.dialog_content));
		// Opened without an ownerid, the ticket is not held, so use and give are hidden.
		assertEquals(View.GONE, a.findViewById(R.id.btn_use).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.btn_txtn).getVisibility());
	}

	// ---- the main screen's scanner, the older list

	@Test
	public void theMainScreensScannerOpensTheScreenTheCodeLeadsTo() {
		// Shop 1's code opens its shop page, and shop 2's code opens my coupons with from
		// "qrcode_coupon".
		Intent shop = scanFromMain(QR + "1");
		assertEquals(shopinfo.class.getName(), shop.getComponent().getClassName());
		assertEquals("1", shop.getStringExtra("sid"));

		Intent mine = scanFromMain(QR + "2");
		assertEquals(NewPreferentialActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals("qrcode_coupon", mine.getStringExtra("from"));
		assertEquals("2", mine.getStringExtra("sid"));

		// With coupon 21 removed, shop 1's code opens the detail of coupon 11 instead.
		server.list("coupons").remove(server.find("coupons", "couponid", "21"));
		Intent coupon = scanFromMain(QR + "1");
		assertEquals(shopinfo_yh_new.class.getName(), coupon.getComponent().getClassName());
		assertEquals("qrcode", coupon.getStringExtra("from"));
		assertEquals("11", coupon.getStringExtra("cpid"));

		// With 11 and 12 removed, shop 2's code opens e-ticket 22 instead.
		server.list("coupons").remove(server.find("coupons", "couponid", "11"));
		server.list("coupons").remove(server.find("coupons", "couponid", "12"));
		Intent ticket = scanFromMain(QR + "2");
		assertEquals(coupon_use.class.getName(), ticket.getComponent().getClassName());
		assertEquals("22", ticket.getStringExtra("cpid"));
	}

	@Test
	public void theOlderListShowsUsedDetailsAndOpensAnUnusedCoupon() {
		// Adds a used record with a use time and shop, so the older list shows two rows.
		own("3", "1", "11", "1", "0");
		owned("3").addProperty("isused", "1");
		owned("3").addProperty("usetime", "2024-06-01 12:00:00");
		owned("3").addProperty("useshopid", "1");
		PreferentialActivity a = start(PreferentialActivity.class);
		ListView l = (ListView) a.findViewById(R.id.preferential_list);
		waitUntil(() -> l.getAdapter() != null);
		assertEquals(2, l.getAdapter().getCount());
		click(l, 1);
		// Row 1, the used one, opens a dialog with its use time; row 0 opens the older detail with
		// ownerid "2".
		assertTrue(text(dialog(), R.id.dialog_content).contains("2024-06-01 12:00:00"));
		click(l, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(shopinfo_yh.class.getName(), i.getComponent().getClassName());
		assertEquals("2", i.getStringExtra("ownerid"));
	}
}
