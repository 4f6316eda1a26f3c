/*
 * Robolectric tests that drive the shop page and the screens it opens, against the harness's fake
 * server. Each test starts activities through Robolectric, then taps views, fills fields or fires
 * lifecycle calls. It waits on the server's recorded requests or the views' state. It then checks
 * both the screen and the server's JSON lists, such as comments, users, letters, friends and
 * errors. The helpers share the `page` controller and the system property that points the app at
 * the server. Tests that take the server down call `serverUp` before the next request must
 * succeed.
 */
package com.norsarel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norsarel.user.UserSendMessage;
import com.norsarel.waterfall.XListView;
import com.norsarel.widget.ItemsDialog;
import com.norsarel.widget.VersionDialog;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class ShopPageTest extends AppHarness {
	/**
	 * Controller of the shop page from the latest `open` call. `reloads` and the restart sequences
	 * act on it, so a second `open` in the same test replaces it.
	 */
	ActivityController<shopinfo> page;

	/** Starts the shop page with the intent a shop tile builds and waits for its first page of reviews. */
	shopinfo open(String sid) {
		// The only extra is `sid`. `setup()` takes the activity through create, start and resume
		// before the wait.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), shopinfo.class);
		i.putExtra("sid", sid);
		page = Robolectric.buildActivity(shopinfo.class, i).setup();
		return loaded(page.get());
	}

	static shopinfo loaded(shopinfo a) {
		// Both parts are needed: the state flag alone could be set while the loading spinner is
		// still visible.
		waitUntil(() -> a.isstate == 1 && a.findViewById(R.id.shopinfo_loading1).getVisibility() == View.GONE);
		return a;
	}

	static String text(Dialog d, int id) {
		// The id must belong to a TextView inside the dialog, or the cast fails.
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static ViewGroup group(Activity a, int id) {
		return (ViewGroup) a.findViewById(id);
	}

	static View row(shopinfo a, int list, int i) {
		return group(a, list).getChildAt(i);
	}

	static void click(View root, int id) {
		// Each click helper ends with `idle()`, so the tests assert on dialogs and toasts right
		// after a click with no wait of their own.
		root.findViewById(id).performClick();
		idle();
	}

	static void click(Activity a, int id) {
		// Searching from the decor view finds ids anywhere in the window, including the title bar.
		click(a.getWindow().getDecorView(), id);
	}

	static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	/** Lets the screen's two-second guard against a second toast (BaseActivity.basetoast) pass. */
	static void later(BaseActivity a) {
		a.toasttime = 0;
	}

	/** The not-logged-in dialog BaseActivity.noLogin shows. */
	static void assertAsksToLogIn() {
		assertEquals("你还未登录", text(dialog(), R.id.dialog_title));
	}

	/** Runs the action and waits until the shop page has loaded its reviews again. */
	void reloads(shopinfo a, Runnable action) {
		// The count is taken before the action runs. A request already made before it could
		// otherwise satisfy the wait at once.
		int n = requests("/api/comment/comment_get.php");
		action.run();
		waitUntil(() -> requests("/api/comment/comment_get.php") > n);
		loaded(a);
	}

	int requests(String path) {
		// Matches whole entries with `equals`, so only entries identical to the path are counted.
		return (int) server.requests.stream().filter(path::equals).count();
	}

	/** The last row of the array whose field has the value. */
	JsonObject last(String array, String field, String value) {
		JsonObject found = null;
		// The loop does not stop at a match, so a later row replaces an earlier one. Every row
		// must have the field, or `getAsString` is called on null.
		for (JsonElement e : server.list(array)) if (value.equals(e.getAsJsonObject().get(field).getAsString())) found = e.getAsJsonObject();
		return found;
	}

	boolean likes(String uid, String sid) {
		// A favourite is an event with type "1" for the shop. The first such event returns true.
		for (JsonElement e : server.find("users", "userid", uid).getAsJsonArray("events")) {
			JsonObject ev = e.getAsJsonObject();
			if (ev.get("eventtype").getAsString().equals("1") && ev.get("shopid").getAsString().equals(sid)) return true;
		}
		return false;
	}

	JsonObject comment(String id) {
		return server.find("comments", "id", id);
	}

	/** Points the app at a closed port: every request fails. */
	void serverDown() {
		System.setProperty("norsarel.server", "http://127.0.0.1:1");
	}

	void serverUp() {
		System.setProperty("norsarel.server", server.base());
	}

	/** The recommended tile showing the name, or null. */
	static View tile(XListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children without a `yh_title` view return null and are skipped. Only rows the list
			// currently holds as children are searched.
			View t = list.getChildAt(i).findViewById(R.id.yh_title);
			if (t != null && name.equals(((TextView) t).getText().toString())) return list.getChildAt(i);
		}
		return null;
	}

	@Test
	public void aTileOnTheMainScreenOpensTheShopPage() {
		// The tab activity comes from the main screen's manager. Its list is read after that.
		Index_Menu main = Robolectric.buildActivity(Index_Menu.class, new Intent(RuntimeEnvironment.getApplication(), Index_Menu.class)).setup().get();
		Activity tab = main.manager.getActivity("A");
		shadowOf(tab).setParent(main); // Robolectric's getParent() needs telling the host
		XListView list = (XListView) tab.findViewById(R.id.list);
		// A tile with no height yet has no area to tap, so the wait also needs it laid out.
		waitUntil(() -> tile(list, "粤香茶餐厅") != null && tile(list, "粤香茶餐厅").getHeight() > 0);
		View t = tile(list, "粤香茶餐厅");
		// The x value is the tile's horizontal centre. The y value is 20 pixels below its top
		// edge, shifted by the list's scroll.
		float x = t.getLeft() + t.getWidth() / 2f, y = t.getTop() - list.getScrollY() + 20;
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Arguments are evaluated left to right, so `now += 50` both sets this event's time
			// and moves `now` on. The down event runs from `now` to `now`+50 and the up event ends
			// at `now`+100. That is a short tap, well under the long-press timeout.
			MotionEvent e = MotionEvent.obtain(now, now += 50, action, x, y, 0);
			// Dispatching real touch events goes through the list's own tap handling, not
			// `performItemClick`.
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		// The activity the tap started must finish loading before its title and address are read.
		shopinfo a = loaded(next(main, shopinfo.class));
		assertEquals("粤香茶餐厅", text(a, R.id.title_name));
		assertEquals("东城区东纵路88号", text(a, R.id.tv_address));
	}

	@Test
	public void showsTheShopItsOffersEssaysDishesAndReviewsAndReloadsWithoutDoubling() {
		shopinfo a = open("1");
		assertEquals("湘味小馆", text(a, R.id.title_name));
		assertEquals("南城区鸿福路12号", text(a, R.id.tv_address));
		assertEquals("湘菜 家常菜", text(a, R.id.tv_type));
		assertEquals("人均60元", text(a, R.id.tv_xiaofei));
		assertEquals("4.5", text(a, R.id.tv_kw));
		assertEquals("8.0", text(a, R.id.tv_fw));
		assertEquals("(鲜辣够味)", text(a, R.id.tv_kwtit));
		assertTrue(text(a, R.id.tv_kwtxt).startsWith("湘味小馆的剁椒鱼头"));
		assertEquals("招牌：剁椒鱼头、农家小炒肉", text(a, R.id.txt_spcstr));
		assertEquals("2张", text(a, R.id.kw_picnum));
		assertEquals("1张", text(a, R.id.hj_picnum));
		assertEquals("剁椒鱼头、农家小炒肉", text(a, R.id.shopinfo_zpctitle));
		assertEquals("评价(3)", text(a, R.id.radio_button0));
		assertEquals("好评(1)", text(a, R.id.radio_button1));
		assertEquals("差评(1)", text(a, R.id.radio_button3));
		assertEquals("新店开业8.8折券", text(row(a, R.id.itemyh, 0), R.id.yhitem_txt));
		assertEquals("湘味小馆美食券", text(row(a, R.id.itemdzj, 0), R.id.yhitem_txt));
		click(row(a, R.id.itemyh, 0), R.id.yhitem_rel);
		// `getNextStartedActivity` removes the intent it returns. Each check therefore sees only
		// the intent from the click just made.
		assertEquals("11", shadowOf(a).getNextStartedActivity().getStringExtra("cpid"));
		click(row(a, R.id.itemdzj, 0), R.id.yhitem_rel);
		assertEquals("20", shadowOf(a).getNextStartedActivity().getStringExtra("eventid"));
		assertEquals("南城吃辣指南", text(row(a, R.id.itemmw, 0), R.id.mwtxt));
		// reviews, newest first: anonymous bad one, a member's good one, the expert's with scores
		assertEquals(3, group(a, R.id.shopinfo_dpmain_all).getChildCount());
		assertEquals("匿名:", text(row(a, R.id.shopinfo_dpmain_all, 0), R.id.dp_name));
		assertEquals("差评", text(row(a, R.id.shopinfo_dpmain_all, 0), R.id.lv_dppoint));
		assertEquals("小明:", text(row(a, R.id.shopinfo_dpmain_all, 1), R.id.dp_name));
		assertEquals("好评", text(row(a, R.id.shopinfo_dpmain_all, 1), R.id.lv_dppoint));
		View expert = row(a, R.id.shopinfo_dpmain_all, 2);
		assertEquals("9.0", text(expert, R.id.lv_dppoint));
		assertEquals("1", text(expert, R.id.looppltxt));
		// Three reviews are fewer than a page, so there is nothing more to load.
		assertFalse(shown(a.findViewById(R.id.shopinfo_getmore1)));

		shopinfo.isRestart = "2"; // as a review thread sets it on leaving
		// The restart makes the page load again. Counts of one offer, one voucher, one essay and
		// three reviews afterwards show the lists were emptied before being refilled, not appended
		// to.
		reloads(a, () -> page.pause().stop().restart().resume());
		assertEquals(1, group(a, R.id.itemyh).getChildCount());
		assertEquals(1, group(a, R.id.itemdzj).getChildCount());
		assertEquals(1, group(a, R.id.itemmw).getChildCount());
		assertEquals(3, group(a, R.id.shopinfo_dpmain_all).getChildCount());
	}

	@Test
	public void aFailedLoadShowsTheErrorPaneAndTappingItRetries() {
		serverDown();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), shopinfo.class).putExtra("sid", "2");
		// `open` is not used here, because it would wait for a load that cannot succeed.
		shopinfo a = Robolectric.buildActivity(shopinfo.class, i).setup().get();
		waitUntil(() -> shown(a.findViewById(R.id.shopinfo_diverror)));
		assertEquals("加载数据失败", text(a, R.id.title_name));
		assertFalse(shown(a.findViewById(R.id.shopinfo_divinfo)));
		click(a, R.id.btn_jiucuo); // no shop to correct yet
		assertEquals("数据加载中", toast());
		serverUp();
		// Tapping the error pane starts the load again, now against the running server.
		click(a, R.id.shopinfo_diverror);
		loaded(a);
		assertEquals("粤香茶餐厅", text(a, R.id.title_name));
		assertFalse(shown(a.findViewById(R.id.shopinfo_diverror)));
		assertTrue(shown(a.findViewById(R.id.shopinfo_error1))); // no reviews yet
	}

	@Test
	public void reviewTabsFilterAndLoadMorePagesOfTwenty() {
		for (int n = 0; n < 22; n++) {
			// Each copy comes from `deepCopy`, so the fixture comment itself is left unchanged.
			// The 22 copies get ids 100 to 121 under shop 2.
			JsonObject c = comment("2").deepCopy();
			c.addProperty("id", String.valueOf(100 + n));
			c.addProperty("shopid", "2");
			c.addProperty("content", "第" + n + "条");
			server.list("comments").add(c);
		}
		shopinfo a = open("2");
		// With 22 reviews the first page stops at 20, and the load-more control fetches the other
		// two.
		assertEquals(20, group(a, R.id.shopinfo_dpmain_all).getChildCount());
		click(a, R.id.shopinfo_getmore1);
		waitUntil(() -> group(a, R.id.shopinfo_dpmain_all).getChildCount() == 22);
		// Index 21 holds the earliest copy added, consistent with newest-first order.
		assertEquals("第0条", text(row(a, R.id.shopinfo_dpmain_all, 21), R.id.dp_content));
		assertFalse(shown(a.findViewById(R.id.shopinfo_getmore1)));

		// Opening shop 1 replaces `page`. The tab checks below run on activity `b`.
		shopinfo b = open("1");
		click(b, R.id.radio_button1);
		waitUntil(() -> group(b, R.id.shopinfo_dpmain_good).getChildCount() == 1);
		assertTrue(shown(b.findViewById(R.id.shopinfo_dpmain_good)));
		assertEquals("第二次来了，味道一直很稳定。", text(row(b, R.id.shopinfo_dpmain_good, 0), R.id.dp_content));
		click(b, R.id.radio_button3);
		waitUntil(() -> group(b, R.id.shopinfo_dpmain_bad).getChildCount() == 1);
		assertEquals("周末排队太久了。", text(row(b, R.id.shopinfo_dpmain_bad, 0), R.id.dp_content));
		// No fixture review belongs to this tab, so its empty pane shows and its list stays empty.
		click(b, R.id.radio_button2);
		waitUntil(() -> shown(b.findViewById(R.id.shopinfo_error3)));
		assertEquals(0, group(b, R.id.shopinfo_dpmain_zd).getChildCount());
	}

	@Test
	public void likingAReviewCountsOncePerUserAndNeedsLogin() {
		shopinfo a = open("1");
		// Without a login the like goes no further than the login dialog.
		click(row(a, R.id.shopinfo_dpmain_all, 0), R.id.zan);
		assertAsksToLogIn();

		loginAs("1");
		// Row 0 is the newest review, which the server stores as comment 3.
		View r = row(a, R.id.shopinfo_dpmain_all, 0);
		click(r, R.id.zan);
		waitUntil(() -> text(r, R.id.txtzan).equals("1"));
		assertEquals(1, comment("3").get("good").getAsInt());
		// A second like from the same user leaves the server count at 1.
		click(r, R.id.zan);
		waitUntil(() -> "您已赞过".equals(toast()));
		assertEquals(1, comment("3").get("good").getAsInt());
	}

	@Test
	public void onlyTheWriterDeletesAReviewAfterConfirming() {
		loginAs("1");
		shopinfo a = open("1");
		// Row 1 is the review written by user 1, and only that row shows the delete control.
		View mine = row(a, R.id.shopinfo_dpmain_all, 1);
		assertFalse(shown(row(a, R.id.shopinfo_dpmain_all, 0).findViewById(R.id.delpl)));
		assertFalse(shown(row(a, R.id.shopinfo_dpmain_all, 2).findViewById(R.id.delpl)));
		click(mine, R.id.delpl);
		VersionDialog confirm = (VersionDialog) dialog();
		assertEquals("是否删除选中的评论", text(confirm, R.id.dialog_content));
		// Cancelling closes the dialog without a request, so comment 2 is still stored.
		confirm.findViewById(R.id.dialog_cancel).performClick();
		assertTrue(comment("2") != null);

		click(mine, R.id.delpl);
		reloads(a, () -> dialog().findViewById(R.id.dialog_ok).performClick());
		assertEquals("删除成功", toast());
		assertNull(comment("2"));
		// After the reload only two reviews remain, and the total in the first tab drops to match.
		assertEquals(2, group(a, R.id.shopinfo_dpmain_all).getChildCount());
		assertFalse(shown(a.findViewById(R.id.shopinfo_error1)));
		assertEquals("评价(2)", text(a, R.id.radio_button0));
	}

	@Test
	public void aReplyInTheThreadIsPostedWithTheReviewsShopAndShows() {
		shopinfo a = open("1");
		// Row 2 is the expert review, stored as comment 1. Its thread link opens the thread screen
		// for that review.
		click(row(a, R.id.shopinfo_dpmain_all, 2), R.id.lin_gopl);
		shopinfo_comment t = next(a, shopinfo_comment.class);
		assertEquals("湘味小馆", text(t, R.id.title_name));
		assertEquals("鱼头很大，剁椒鲜辣，小炒肉也下饭。", text(t, R.id.tv_main));
		assertEquals("1", text(t, R.id.tv_count));
		assertEquals("看着就好吃", text(group(t, R.id.pldiv).getChildAt(0), R.id.sdp_content));
		click(t, R.id.twopl_btn);
		assertAsksToLogIn();

		loginAs("1");
		click(t, R.id.twopl_btn);
		assertEquals("请填写评论", toast());
		// Resets the toast guard so the success toast below is not suppressed by the earlier one.
		later(t);
		((EditText) t.findViewById(R.id.twopl_txt)).setText("同意，鱼头很赞");
		click(t, R.id.twopl_btn);
		waitUntil(() -> group(t, R.id.pldiv).getChildCount() == 2);
		assertEquals("评论成功", toast());
		assertEquals("2", text(t, R.id.tv_count));
		// The new reply is the second element of the review's `comments` array. It carries the
		// shop id of the review's shop.
		JsonObject reply = comment("1").getAsJsonArray("comments").get(1).getAsJsonObject();
		assertEquals("同意，鱼头很赞", reply.get("content").getAsString());
		assertEquals("1", reply.get("shopid").getAsString());

		click(t, R.id.goback);
		// Returning to the shop page and restarting it reloads the list, so the expert row's reply
		// count becomes 2.
		reloads(a, () -> page.pause().stop().restart().resume());
		assertEquals("2", text(row(a, R.id.shopinfo_dpmain_all, 2), R.id.looppltxt));
	}

	@Test
	public void theGalleriesAndAReviewsPhotosOpenThePicturePager() {
		// These are static fields, so values left by an earlier test in the same JVM could satisfy
		// the wait below. Clearing them prevents that.
		shopinfo.kwpics = shopinfo.hjpics = null;
		shopinfo a = open("1");
		waitUntil(() -> shopinfo.hjpics != null);
		click(a, R.id.shopinfo_imgkw);
		ImagePagerActivity p = next(a, ImagePagerActivity.class);
		assertEquals("湘味小馆 美食图片", text(p, R.id.shopname));
		ViewPager pager = (ViewPager) p.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The name is read from the last child view the pager holds.
		assertEquals("剁椒鱼头", text(pager.getChildAt(pager.getChildCount() - 1), R.id.image_name));

		View expert = row(a, R.id.shopinfo_dpmain_all, 2);
		assertEquals("美食(2张)", text(expert, R.id.picture_food_num));
		assertEquals("环境(1张)", text(expert, R.id.picture_env_num));
		// The environment-picture row on the review opens the same pager with that review's single
		// environment picture.
		click(expert, R.id.rl_picture_env);
		p = next(a, ImagePagerActivity.class);
		assertEquals("湘味小馆 环境图片", text(p, R.id.shopname));
		pager = (ViewPager) p.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals("干净", text(pager.getChildAt(0), R.id.image_content));
	}

	@Test
	public void favouritingTheShopNeedsLoginAndTogglesIt() {
		shopinfo a = open("1");
		click(a, R.id.title_btn_like);
		assertAsksToLogIn();

		loginAs("1");
		click(a, R.id.title_btn_like);
		waitUntil(() -> "收藏成功".equals(toast()));
		assertEquals(R.drawable.b_like_hover, shadowOf(a.findViewById(R.id.title_btn_like).getBackground()).getCreatedFromResId());
		assertTrue(likes("1", "1"));
		// Without the reset, the toast for removing the favourite would fall inside the two-second
		// guard.
		later(a);
		click(a, R.id.title_btn_like);
		waitUntil(() -> "已取消收藏".equals(toast()));
		assertFalse(likes("1", "1"));
		// Removing the favourite deletes only the event for shop 1. The user's event for shop 2
		// stays.
		assertTrue(likes("1", "2"));
	}

	@Test
	public void aShopTheUserFavoursShowsTheHeartAndTheFirstTapRemovesIt() {
		open("2");
		// Without a login the page never asks whether the shop is a favourite.
		assertEquals(0, requests("/api/shop/shop_islike.php"));
		// The first page is destroyed before `open` replaces the controller.
		page.destroy();

		loginAs("1");
		shopinfo a = open("2");
		// The heart appears only after the favourite check returns, hence the wait.
		waitUntil(() -> shadowOf(a.findViewById(R.id.title_btn_like).getBackground()).getCreatedFromResId() == R.drawable.b_like_hover);
		click(a, R.id.title_btn_like);
		// Because the shop is already a favourite, the first tap removes it instead of adding it.
		waitUntil(() -> "已取消收藏".equals(toast()));
		assertFalse(likes("1", "2"));
	}

	@Test
	public void callingOffersEachNumberThenDials() {
		shopinfo a = open("3");
		click(a, R.id.shopinfo_tel);
		ItemsDialog d = (ItemsDialog) dialog();
		ListView list = (ListView) d.findViewById(R.id.dialoglist);
		// Shop 3 has two numbers, and position 1 holds the second.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("13800000003", list.getAdapter().getItem(1));
		// Tapping position 1 passes the chosen number to the dial intent as a `tel:` URI.
		list.performItemClick(null, 1, 1);
		Intent dial = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13800000003", dial.getDataString());
	}

	@Test
	public void anErrorReportIsSentWithWhatIsTickedAndSaysSentOrFailed() {
		loginAs("1");
		shopinfo a = open("1");
		click(a, R.id.btn_jiucuo);
		Dialog d = dialog();
		assertTrue(d instanceof jiucuo);
		// Submitting with nothing filled in stops at a toast and sends nothing.
		d.findViewById(R.id.dialog_ok).performClick();
		assertEquals("请填写信息", toast());
		// Ticking the phone option is what sets `hasphone` to "1" in the saved report. The address
		// stays "0".
		d.findViewById(R.id.btn_tel).performClick();
		((EditText) d.findViewById(R.id.error_text)).setText("电话已停用");
		d.findViewById(R.id.dialog_ok).performClick();
		waitUntil(() -> "提交成功".equals(toast()));
		assertFalse(d.isShowing());
		// Gson reads the stored report into a raw Map. The string comparisons below hold only
		// while the server stores these values as JSON strings.
		Map<String, String> sent = new com.google.gson.Gson().fromJson(server.list("errors").get(0), Map.class);
		assertEquals("1", sent.get("userid"));
		assertEquals("1", sent.get("shopid"));
		assertEquals("1", sent.get("hasphone"));
		assertEquals("0", sent.get("hasaddress"));
		assertEquals("电话已停用", sent.get("errorstr"));

		click(a, R.id.btn_jiucuo);
		Dialog again = dialog();
		((EditText) again.findViewById(R.id.error_text)).setText("地址不对");
		serverDown();
		again.findViewById(R.id.dialog_ok).performClick();
		waitUntil(() -> "提交失败".equals(toast()));
		// The failed second report adds nothing to the server's list.
		assertEquals(1, server.list("errors").size());
	}

	@Test
	public void anEssayShowsItsSectionsAndLinksToTheirShops() {
		shopinfo a = open("1");
		click(row(a, R.id.itemmw, 0), R.id.mwrll);
		shopinfo_essay e = next(a, shopinfo_essay.class);
		// The essay's sections load after the screen opens, so the test waits for both rows.
		waitUntil(() -> group(e, R.id.listdiv).getChildCount() == 2);
		assertEquals("南城吃辣指南", text(e, R.id.title_name));
		View second = group(e, R.id.listdiv).getChildAt(1);
		assertEquals("冬夜一锅牛油", text(second, R.id.mw_title));
		assertEquals("川渝火锅", text(second, R.id.mw_shopname));
		// The shop-name link on a section opens the shop page for that section's shop.
		click(second, R.id.mw_shopnamelin);
		assertEquals("川渝火锅", text(loaded(next(e, shopinfo.class)), R.id.title_name));

		click(e, R.id.mw_fx);
		// `lastShared` keeps what the share call was last given, which is how the title, link and
		// image are checked.
		assertEquals("南城吃辣指南", OnekeyShare.lastShared.get("title"));
		assertEquals("http://203.0.113.10/gcghwx/web/wx_meiwen.php?mwid=1", OnekeyShare.lastShared.get("url"));
		assertEquals(server.base() + "/pic/mw1a.png", OnekeyShare.lastShared.get("imageUrl"));
	}

	@Test
	public void signatureDishesGoNextAndBackEachWithItsPictures() {
		shopinfo a = open("1");
		click(a, R.id.shopinfo_zpc);
		ShopSpecialty s = next(a, ShopSpecialty.class);
		// The counter reads current position over total, so "1/2" means the first of two dishes is
		// loaded.
		waitUntil(() -> text(s, R.id.shop_num).equals("1/2"));
		assertEquals("农家小炒肉", text(s, R.id.next_dish_name));
		assertFalse(shown(s.findViewById(R.id.ll_gopre)));
		ViewPager dishes = (ViewPager) s.findViewById(R.id.viewpager);
		View first = dishes.getChildAt(dishes.getChildCount() - 1);
		assertEquals("剁椒鱼头", text(first, R.id.dish_name));
		// The first dish's inner pager has two pictures, matched by two indicator dots.
		assertEquals(2, ((ViewPager) first.findViewById(R.id.viewpager)).getAdapter().getCount());
		assertEquals(2, ((ViewGroup) first.findViewById(R.id.ll_circle)).getChildCount());
		click(s, R.id.ll_gonext);
		assertEquals("2/2", text(s, R.id.shop_num));
		assertEquals(1, dishes.getCurrentItem());
		assertEquals("剁椒鱼头", text(s, R.id.pre_dish_name));
		// On the last dish the next control hides, as the previous control was hidden on the
		// first.
		assertFalse(shown(s.findViewById(R.id.ll_gonext)));
		click(s, R.id.ll_gopre);
		assertEquals("1/2", text(s, R.id.shop_num));
		assertEquals(0, dishes.getCurrentItem());

		serverDown();
		// Built directly with a `shopid` extra so its load runs while the server is down.
		ShopSpecialty failed = Robolectric.buildActivity(ShopSpecialty.class,
				new Intent(a, ShopSpecialty.class).putExtra("shopid", "1")).setup().get();
		waitUntil(() -> "数据获取失败".equals(toast()));
		// After a failed load the counter stays empty.
		assertEquals("", text(failed, R.id.shop_num));
	}

	@Test
	public void sharingHandsTheShopsSummaryLinkAndPictureToShareSdk() {
		// Cleared first, so a map left by an earlier test cannot pass the checks.
		OnekeyShare.lastShared = null;
		shopinfo a = open("1");
		click(a, R.id.shopinfo_fenxiang);
		Map<String, Object> shared = OnekeyShare.lastShared;
		// The shared text starts like the summary shown on the page.
		assertTrue(((String) shared.get("text")).startsWith("湘味小馆的剁椒鱼头"));
		assertEquals("http://203.0.113.10/wx/web/wx_shopinfo.php?shopid=1", shared.get("url"));
		assertEquals(server.base() + "/pic/shop1.png", shared.get("imageUrl"));
	}

	@Test
	public void friendsWhoReviewedTheShopCanBeInvitedToEat() {
		shopinfo a = open("1");
		click(a, R.id.shopinfo_zj);
		assertAsksToLogIn();

		loginAs("1");
		click(a, R.id.shopinfo_zj);
		// The friend list lives in the page's `layout` view, not in the activity's content, so
		// lookups go through it.
		ViewGroup line = (ViewGroup) a.layout.findViewById(R.id.dp_line);
		waitUntil(() -> line.getChildCount() == 1);
		View friend = line.getChildAt(0);
		assertEquals("美食家老王", text(friend, R.id.lv_name));
		assertEquals("南城", text(friend, R.id.lv_townname));
		click(a.layout, R.id.shopinfo_btn_yf);
		// Sending with no friend ticked stops at a toast.
		assertEquals("请选择好友", toast());
		click(friend, R.id.shopinfo_dp_cbx);
		// Ticking one friend puts the count 1 into the button label.
		assertEquals("约饭(1)", text(a.layout, R.id.shopinfo_btn_yf));
		click(a.layout, R.id.shopinfo_btn_yf);
		waitUntil(() -> "发送成功".equals(toast()));
		// The invitation is found by its title among the stored letters. It names the friend's
		// user id and the shop.
		JsonObject letter = last("letters", "title", "我们约饭吧.");
		assertEquals("2", letter.get("touid").getAsString());
		assertEquals("1", letter.get("shopid").getAsString());
		click(friend, R.id.shopinfo_dp_sx);
		Intent msg = shadowOf(a).getNextStartedActivity();
		assertEquals(UserSendMessage.class.getName(), msg.getComponent().getClassName());
		assertEquals("2", msg.getStringExtra("touid"));

		shopinfo b = open("2");
		click(b, R.id.shopinfo_zj);
		// Shop 2 has no friend reviews, so the list shows the no-data hint.
		waitUntil(() -> "暂无数据".equals(text(b.layout, R.id.dp_tishi)));
	}

	@Test
	public void theVideoRowPlaysTheVideoThroughTheServerSetting() {
		shopinfo a = open("1");
		click(a, R.id.shopinfo_rlayout_gosp);
		// Registers a 65000 ms duration for this source so the media player shadow can prepare it.
		// 65000 ms is 65 s, shown as "01:05".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.base() + "/test/java.mp4"), new ShadowMediaPlayer.MediaInfo(65000, 0));
		MediaPlayerUtil m = next(a, MediaPlayerUtil.class);
		SurfaceHolder holder = shadowOf((SurfaceView) m.findViewById(R.id.surfaceview)).getFakeSurfaceHolder();
		// The test calls `surfaceCreated` itself on every callback registered with the fake
		// holder.
		for (SurfaceHolder.Callback c : ((org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) c.surfaceCreated(holder);
		idle();
		assertEquals("01:05", text(m, R.id.totaltime));
		// After the surface callbacks run, the play button shows the `movie_stop_bt` drawable.
		assertEquals(R.drawable.movie_stop_bt, shadowOf(((android.widget.ImageView) m.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anExpertsProfileShowsReviewsAndTakesMessagesAndFriendRequests() {
		loginAs("1");
		// Removes the first friends row before the profile loads, and with it the profile shows
		// the add-friend label.
		server.list("friends").remove(0);
		shopinfo a = open("1");
		click(row(a, R.id.shopinfo_dpmain_all, 2), R.id.shopinfo_lvitem_tx);
		CriticInfoActivity c = next(a, CriticInfoActivity.class);
		waitUntil(() -> group(c, R.id.ll_listview).getChildCount() == 2);
		assertEquals("美食家老王", text(c, R.id.export_name));
		assertEquals("LV.3", text(c, R.id.export_level));
		assertEquals(2, ((GridView) c.findViewById(R.id.image_grid)).getAdapter().getCount());
		assertEquals("川渝火锅", text(group(c, R.id.ll_listview).getChildAt(0), R.id.shopname));
		// The viewer is not the profile's owner, so delete controls stay hidden.
		assertFalse(shown(group(c, R.id.ll_listview).getChildAt(0).findViewById(R.id.delete)));
		waitForRequest("/api/friend/friend_check.php"); // the layout already reads 加好友
		assertEquals("加好友", text(c, R.id.critic_addfri));

		click(c, R.id.critic_addfri);
		// The request is stored with `friendstate` "0" and the button switches to the pending
		// label.
		waitUntil(() -> "待同意".equals(text(c, R.id.critic_addfri)));
		assertEquals("0", server.find("friends", "fuid", "2").get("friendstate").getAsString());
		// Resets the toast guard so the message's success toast shows.
		later(c);
		((EditText) c.findViewById(R.id.critic_input)).setText("请推荐一家火锅");
		click(c, R.id.critic_submit);
		waitUntil(() -> "发送私信成功".equals(toast()));
		assertEquals("请推荐一家火锅", last("letters", "touid", "2").get("descr").getAsString());
	}

	@Test
	public void anExpertPagesThroughAndDeletesTheirOwnReviews() {
		for (int n = 0; n < 9; n++) { // nine more shops reviewed: eleven in all
			// Each copy of shop 2 becomes a new shop with ids 10 to 18. Each copy of comment 4
			// becomes a review of that shop with ids 200 to 208.
			JsonObject shop = server.find("shops", "shopid", "2").deepCopy(), r = comment("4").deepCopy();
			shop.addProperty("shopid", String.valueOf(10 + n));
			server.list("shops").add(shop);
			r.addProperty("id", String.valueOf(200 + n));
			r.addProperty("shopid", String.valueOf(10 + n));
			server.list("comments").add(r);
		}
		loginAs("2");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CriticInfoActivity.class).putExtra("userid", "2").putExtra("img", "");
		CriticInfoActivity c = Robolectric.buildActivity(CriticInfoActivity.class, i).setup().get();
		ViewGroup list = group(c, R.id.ll_listview);
		// The first page of the profile holds six of the eleven reviews.
		waitUntil(() -> list.getChildCount() == 6);
		assertEquals("本人", text(c, R.id.critic_addfri));
		assertFalse(c.findViewById(R.id.critic_addfri).isEnabled()); // no friend request to oneself
		((EditText) c.findViewById(R.id.critic_input)).setText("你好");
		click(c, R.id.critic_submit);
		// A message to oneself is refused with a toast, before any sending.
		assertEquals("亲，不能给自己发私信哦", toast());
		later(c);
		GridView grid = (GridView) c.findViewById(R.id.image_grid);
		assertEquals(10, grid.getAdapter().getCount()); // nine shops and "more"
		// Position 9 is the "more" tile. Tapping it shows all ten shops plus that tile, eleven
		// items in all.
		grid.performItemClick(null, 9, 9);
		assertEquals(11, grid.getAdapter().getCount());
		grid.performItemClick(null, 10, 10);
		// The tenth shop tile opens shop 1's page.
		assertEquals("1", shadowOf(c).getNextStartedActivity().getStringExtra("sid"));
		// Scrolling to the bottom loads the remaining five reviews.
		c.findViewById(R.id.critic_scrollview).scrollTo(0, 100000);
		waitUntil(() -> list.getChildCount() == 11);

		View last = list.getChildAt(10);
		assertEquals("湘味小馆", text(last, R.id.shopname));
		click(last, R.id.delete);
		dialog().findViewById(R.id.dialog_ok).performClick();
		waitUntil(() -> "删除成功".equals(toast()));
		// The deleted row is hidden in place, not removed. Comment 1 is gone from the server.
		assertFalse(shown(last));
		assertNull(comment("1"));
	}

	@Test
	public void aFailedProfileShowsTheFailedPaneAndTappingItRetries() {
		serverDown();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CriticInfoActivity.class).putExtra("userid", "2").putExtra("img", "");
		CriticInfoActivity c = Robolectric.buildActivity(CriticInfoActivity.class, i).setup().get();
		waitUntil(() -> shown(c.findViewById(R.id.rl_loadfalse)));
		assertFalse(shown(c.findViewById(R.id.rl_loadsuccess)));
		serverUp();
		// Tapping the failed pane loads the profile again.
		click(c, R.id.rl_loadfalse);
		waitUntil(() -> group(c, R.id.ll_listview).getChildCount() == 2);
		assertEquals("美食家老王", text(c, R.id.export_name));
		click(c, R.id.critic_addfri);
		// Adding a friend without a login asks the user to log in.
		assertAsksToLogIn();
	}

	@Test
	public void pickingANearbyShopOpensTheExpertReview() {
		// The nearby list is built from this position, with shop 1 first.
		setLocation(23.0206, 113.7519);
		shopinfo_select s = Robolectric.buildActivity(shopinfo_select.class).setup().get();
		ListView list = (ListView) s.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("湘味小馆", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);
		// Picking a shop asks for confirmation, and OK starts the review screen.
		dialog().findViewById(R.id.dialog_ok).performClick();
		Intent zj = shadowOf(s).getNextStartedActivity();
		assertEquals(shopinfo_zjdp.class.getName(), zj.getComponent().getClassName());
		assertEquals("SHOP_SELECT", zj.getAction());
		// The chosen shop is passed as a serialized `ShopInfo` under the `SHOP_SELECT` action,
		// with shop id 1.
		assertEquals(1, ((com.norsarel.models.ShopInfo) zj.getSerializableExtra("shopinfo")).getShopid());
	}
}
