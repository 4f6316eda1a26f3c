/*
 * Exercises the list screens against the harness server. Tests add or change records through
 * server.find, server.list and server.data, open activities with Robolectric, wait for a
 * condition, then check adapter rows (mInfos), toasts, started intents, server records and the
 * request log. The static helpers read the view tree: texts and find walk visible views depth
 * first, tapItem sends a real touch to a list row, tab opens a bottom tab and gives it its host,
 * and choose picks a filter option. A test's counts rest on the three shops the server data
 * already holds plus those addShops adds.
 */
package com.norsarel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The offers, nearby and rankings tabs, keyword search, the start-up checks, new_index and the test menu. */
public class TabsTest extends AppHarness {

	// ---- helpers ----

	/** The texts of the visible TextViews under the view, in order. */
	static List<String> texts(View v) {
		// Collects in depth-first pre-order. Empty texts are left out, and so is any view under a
		// hidden ancestor.
		List<String> out = new ArrayList<String>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** The visible view under root that shows exactly the text, or null. */
	static TextView find(View root, String text) {
		// Matches only the whole text, so a partial match is not found. The first match in
		// depth-first order wins, and a hidden ancestor hides every view below it.
		if (root.getVisibility() != View.VISIBLE) return null;
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = find(((ViewGroup) root).getChildAt(i), text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Taps the list item (a direct child of the list) that shows the text, as a finger would. */
	static void tapItem(ViewGroup list, String text) {
		// The found view is usually a TextView inside a row. The loop climbs to the list's direct
		// child, so the text must sit somewhere under the list.
		View v = find(list, text);
		assertNotNull("no item " + text, v);
		while (v.getParent() != list) v = (View) v.getParent();
		// The touch point is the row's centre relative to the list's scroll. For example, with top
		// 300, scrollY 200, height 150 and list height 400, y = 100 + 75 = 175. The min keeps y
		// inside the list when a row is taller than the list.
		float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() - list.getScrollY() + Math.min(v.getHeight(), list.getHeight()) / 2f;
		// DOWN and UP at the same spot 10 ms apart make a tap, which the list's own touch handling
		// turns into an item click. idle then lets the posted click run.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	static Intent started() {
		// Robolectric removes the intent from its queue, so each call returns the next activity
		// start, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Adds n shops named "测试小馆1".. to the server, each with an offer, 1 km apart north of shop 1. */
	void addShops(int n) {
		// A deep copy of shop 1 keeps its other fields, such as its offer, without sharing objects
		// with it. For example, i = 3 gives shopid "103" and latitude 23.0205 + 0.027 = 23.0475,
		// since 0.009 degrees of latitude is about 1 km.
		for (int i = 1; i <= n; i++) {
			JsonObject sh = server.find("shops", "shopid", "1").deepCopy();
			sh.addProperty("shopid", String.valueOf(100 + i));
			sh.addProperty("shopname", "测试小馆" + i);
			sh.addProperty("latitude", String.valueOf(23.0205 + i * 0.009));
			server.list("shops").add(sh);
		}
	}

	// ---- keyword search ----

	private search openSearch() {
		// Starts the search screen with an explicit intent, outside the tab that normally opens
		// it.
		return Robolectric.buildActivity(search.class, new Intent(RuntimeEnvironment.getApplication(), search.class)).setup().get();
	}

	private void searchFor(search screen, String word) {
		((EditText) screen.findViewById(R.id.edit_search)).setText(word);
		screen.findViewById(R.id.btnsearch).performClick();
	}

	@Test
	public void searchFindsShopsByAWordInTheirNamePagesAndOpensAShop() {
		addShops(11);
		Index_SaleActivity sale = tab(openMain(), R.id.btn_bg2, "B");
		sale.findViewById(R.id.title_btn_search).performClick();
		search screen = next(sale, search.class);
		ListView list = (ListView) screen.findViewById(R.id.list);
		searchFor(screen, "小馆");
		waitUntil(() -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertTrue(server.requests.contains("/api/shop/shop_search.php"));
		TextView more = (TextView) screen.findViewById(R.id.bt_load);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		waitUntil(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 12);
		assertEquals("数据已加载完", toast());
		// After the last page the footer is removed, so no further load can be asked for.
		assertEquals(0, list.getFooterViewsCount());
		idle();
		int row = -1;
		// Scans only the children on screen. The click position below is firstVisiblePosition +
		// row: for example, first visible 3 and row 2 give adapter position 5.
		for (int i = 0; i < list.getChildCount(); i++) if (find(list.getChildAt(i), "湘味小馆") != null) row = i;
		assertTrue(texts(list.getChildAt(row)).contains("南城区鸿福路12号"));
		list.performItemClick(list.getChildAt(row), list.getFirstVisiblePosition() + row, 0);
		Intent shop = started();
		assertEquals(shopinfo.class.getName(), shop.getComponent().getClassName());
		assertEquals("1", shop.getStringExtra("sid"));
	}

	@Test
	public void anEmptyKeywordIsRefusedAndAFailedSearchSaysSo() {
		// The empty keyword must be refused before any request is sent.
		search screen = openSearch();
		searchFor(screen, "");
		assertEquals("请输入关键字!", toast());
		assertFalse(server.requests.contains("/api/shop/shop_search.php"));

		// The handler throws, so the search endpoint fails. The toasts are then reset so the
		// earlier toast cannot satisfy the wait.
		server.on("/api/shop/shop_search.php", p -> {
			throw new IllegalStateException("down");
		});
		ShadowToast.reset();
		screen = openSearch();
		searchFor(screen, "火锅");
		waitUntil(() -> "暂无搜索到数据!".equals(toast()));
		assertEquals(View.GONE, screen.findViewById(R.id.loadingdiv).getVisibility());
	}

	// ---- the test menu ----

	@Test
	public void eachTestMenuButtonStartsItsScreen() {
		testmenu menu = Robolectric.buildActivity(testmenu.class).setup().get();
		// Each pair is a button id and the activity class it should start.
		Object[][] targets = { { R.id.recommend, Index_RecommendActivity.class }, { R.id.critic, CriticInfoActivity.class },
				{ R.id.mediaplayer, MediaPlayerUtil.class }, { R.id.imagebrowser, ImagePagerActivity.class },
				{ R.id.message, MessageActivity.class }, { R.id.shopinfo, shopinfo.class }, { R.id.shopinfo_add, shopinfo_add.class },
				{ R.id.shopinfo_userdp, shopinfo_userdp.class }, { R.id.shopinfo_zjdp, shopinfo_zjdp.class },
				{ R.id.usercenter, com.norsarel.user.UserCenterActivity.class }, { R.id.userbook, com.norsarel.user.UserBooks.class },
				{ R.id.usermap, com.norsarel.user.UserDateMap.class }, { R.id.usersetting, com.norsarel.user.UserSetting.class } };
		for (Object[] t : targets) {
			menu.findViewById((Integer) t[0]).performClick();
			// Each click's intent is taken off the queue here, so the next assertion sees only the
			// next click's start.
			assertEquals(((Class<?>) t[1]).getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}

	// ---- the alternate home and its nearby page ----

	@Test
	public void newIndexFjListsTheShopsNearItsPointOnceAndOpensOne() {
		// With 4 shops added, the page should lay out 7 tiles across its two columns.
		addShops(4);
		new_index_fj page = Robolectric.buildActivity(new_index_fj.class).setup().get();
		ViewGroup left = (ViewGroup) page.findViewById(R.id.line_left), right = (ViewGroup) page.findViewById(R.id.line_right);
		waitUntil(() -> left.getChildCount() + right.getChildCount() == 7);
		List<String> shown = texts(page.findViewById(R.id.scrollview));
		assertTrue(shown.toString(), shown.contains("粤香茶餐厅") && shown.contains("0.956km"));
		scrollToBottom(page.findViewById(R.id.scrollview)); // the only page is in: no reload
		// Waits half a second of wall time so any reload that the scroll might trigger has time to
		// send its request.
		long end = System.currentTimeMillis() + 500;
		waitUntil(() -> System.currentTimeMillis() > end);
		// Exactly one nearby request means scrolling to the end caused no second load.
		assertEquals(1, server.requests.stream().filter("/api/shop/shop_bynear.php"::equals).count());
		assertEquals(7, left.getChildCount() + right.getChildCount());
		TextView name = find(page.findViewById(R.id.scrollview), "川渝火锅");
		((View) name.getParent().getParent()).findViewById(R.id.news_pic).performClick();
		Intent shop = shadowOf(page).getNextStartedActivity();
		assertEquals(shopinfo.class.getName(), shop.getComponent().getClassName());
		assertEquals("3", shop.getStringExtra("sid"));
	}
	// ---- one ranking ----

	/** Opens a ranking with the intent the rankings tab builds for a category tile. */
	private Index_LocationActivity openRanking(String title, String tid) {
		// Carries the same two extras, title and tid, that the rankings tab puts on its intent.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Index_LocationActivity.class);
		i.putExtra("title", title);
		i.putExtra("tid", tid);
		return Robolectric.buildActivity(Index_LocationActivity.class, i).setup().get();
	}

	/** The names of the rows a waterfall list's adapter holds, in order. */
	static <T> List<String> rows(List<T> infos, java.util.function.Function<T, String> name) {
		// Maps each model to its name in list order, so the test can compare whole lists with
		// equals.
		List<String> out = new ArrayList<String>();
		for (T t : infos) out.add(name.apply(t));
		return out;
	}

	@Test
	public void aRankingListsItsShopsInOrderPagesAndOpensAShop() {
		// Appending the 9 new ids to ranking 1's shop array gives 12 shops: a first page of 10,
		// then 2 after the footer tap. The ninth added shop ends last, at index 11.
		com.google.gson.JsonArray ids = server.find("ranks", "tid", "1").getAsJsonArray("shops");
		addShops(9);
		for (int i = 1; i <= 9; i++) ids.add(String.valueOf(100 + i));
		Index_LocationActivity screen = openRanking("人气榜", "1");
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.list);
		waitUntil(() -> screen.mInfos.size() == 10);
		assertEquals("人气榜", ((TextView) screen.findViewById(R.id.title_name)).getText().toString());
		assertEquals(List.of("湘味小馆", "粤香茶餐厅", "川渝火锅"), rows(screen.mInfos, com.norsarel.models.Location::getTitle).subList(0, 3));
		idle();
		assertTrue(texts(list).containsAll(List.of("1", "湘味小馆", "剁椒鱼头鲜辣入味", "2", "粤香茶餐厅")));
		list.findViewById(R.id.xlistview_footer_content).performClick();
		waitUntil(() -> screen.mInfos.size() == 12);
		assertEquals("测试小馆9", rows(screen.mInfos, com.norsarel.models.Location::getTitle).get(11));
		tapItem(list, "粤香茶餐厅");
		Intent shop = shadowOf(screen).getNextStartedActivity();
		assertEquals(shopinfo.class.getName(), shop.getComponent().getClassName());
		assertEquals("2", shop.getStringExtra("sid"));
	}

	@Test
	public void aFailedRankingShowsTheErrorAndItsRetryLoads() {
		// With the ranks record removed, the request fails. The record is put back before the
		// retry tap so the reload succeeds.
		com.google.gson.JsonElement ranks = server.data.remove("ranks"); // the server fails
		Index_LocationActivity screen = openRanking("火锅榜", "2");
		View error = screen.findViewById(R.id.diverror);
		waitUntil(() -> error.getVisibility() == View.VISIBLE);
		assertEquals("网络不给力", toast());
		server.data.add("ranks", ranks);
		screen.findViewById(R.id.imgref).performClick();
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.list);
		waitUntil(() -> list.getVisibility() == View.VISIBLE && find(list, "川渝火锅") != null);
		assertEquals(View.GONE, error.getVisibility());
	}
	// ---- the main screen's tabs ----

	/** The main screen as the guide or the splash starts it. */
	private Index_Menu openMain() {
		return Robolectric.buildActivity(Index_Menu.class, new Intent(RuntimeEnvironment.getApplication(), Index_Menu.class)).setup().get();
	}

	/** Taps a bottom tab button and returns the tab's screen (Robolectric's getParent() needs telling its host). */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T tab(Index_Menu main, int button, String id) {
		// The bottom buttons map to the manager ids "B", "C" and "D" seen in the tests. idle lets
		// the tab switch finish before its activity is fetched. The caller's type parameter
		// decides the cast, so a wrong T fails with a ClassCastException where the result is
		// assigned.
		main.findViewById(button).performClick();
		idle();
		Activity screen = main.manager.getActivity(id);
		shadowOf(screen).setParent(main);
		return (T) screen;
	}

	/** Opens a filter panel by its header and taps the choice with the text. */
	static void choose(Activity screen, int header, String choice) {
		// btntype maps to list_d1, btnarea to list_d2 and any other header, such as btnorder, to
		// list_d3. The header is tapped only when its panel is not shown, so an open panel is not
		// tapped again.
		View panel = screen.findViewById(header == R.id.btntype ? R.id.list_d1 : header == R.id.btnarea ? R.id.list_d2 : R.id.list_d3);
		if (!panel.isShown()) screen.findViewById(header).performClick();
		TextView row = find(panel, choice);
		assertNotNull("no choice " + choice, row);
		((View) row.getParent()).performClick();
	}

	static List<String> saleRows(Index_SaleActivity sale) {
		return rows(sale.mInfos, com.norsarel.models.Sale::getShopname);
	}

	@Test
	public void offersTabListsOffersPagesAndOpensAShopOrTheCouponPage() {
		// The 11 added shops plus 3 existing give 14: a first page of 10, then 4 after the footer
		// tap.
		setLocation(23.0250, 113.7600);
		addShops(11);
		Index_Menu main = openMain();
		Index_SaleActivity sale = tab(main, R.id.btn_bg2, "B");
		waitUntil(() -> sale.mInfos.size() == 10);
		ViewGroup list = (ViewGroup) sale.findViewById(R.id.list);
		idle();
		assertEquals("美食优惠", ((TextView) sale.findViewById(R.id.menu_title_name)).getText().toString());
		assertTrue(texts(list).containsAll(List.of("湘味小馆", "新店开业全场8.8折", "南城", "粤香茶餐厅", "银行信用卡满100减20")));
		list.findViewById(R.id.xlistview_footer_content).performClick();
		waitUntil(() -> sale.mInfos.size() == 14);
		assertEquals("已为您找到14家餐厅", toast());
		tapItem(list, "湘味小馆");
		Intent shop = started();
		assertEquals(shopinfo.class.getName(), shop.getComponent().getClassName());
		assertEquals("1", shop.getStringExtra("sid"));
		// Tapping a row started the shop screen first; the next intent checked comes from the
		// second tap.
		tapItem(list, "川渝火锅"); // a coupon of type 3 with a picture opens its page
		Intent page = started();
		assertEquals(webview.class.getName(), page.getComponent().getClassName());
		assertEquals(server.base() + "/api/hd/yh3.html", page.getStringExtra("url"));
	}

	@Test
	public void offersTabFiltersBankToggleAndOfferSortChangeTheListAndTappingTheTabAgainResetsIt() {
		Index_Menu main = openMain();
		Index_SaleActivity sale = tab(main, R.id.btn_bg2, "B");
		waitUntil(() -> sale.mInfos.size() == 3);
		assertEquals(List.of("湘味小馆", "粤香茶餐厅", "川渝火锅"), saleRows(sale));
		sale.findViewById(R.id.title_btn_bank).performClick();
		waitUntil(() -> sale.mInfos.size() == 1);
		assertEquals(List.of("粤香茶餐厅"), saleRows(sale));
		sale.findViewById(R.id.title_btn_bank).performClick();
		waitUntil(() -> sale.mInfos.size() == 3);

		choose(sale, R.id.btntype, "火锅");
		waitUntil(() -> saleRows(sale).equals(List.of("川渝火锅")));
		sale.findViewById(R.id.btntype).performClick();
		// Reopening the panel and confirming must leave the cuisine chosen earlier on the header.
		sale.findViewById(R.id.commit_type).performClick(); // confirming keeps the chosen cuisine
		assertEquals("火锅", ((TextView) sale.findViewById(R.id.btntype)).getText().toString());
		waitUntil(() -> sale.isref == 0);
		choose(sale, R.id.btntype, "全部分类");
		waitUntil(() -> sale.mInfos.size() == 3);
		choose(sale, R.id.btnarea, "南城");
		choose(sale, R.id.btnarea, "全部南城");
		waitUntil(() -> saleRows(sale).equals(List.of("湘味小馆")));
		sale.findViewById(R.id.btnarea).performClick();
		sale.findViewById(R.id.commit_area).performClick();
		assertEquals("全部南城", ((TextView) sale.findViewById(R.id.btnarea)).getText().toString());
		waitUntil(() -> sale.isref == 0); // the tab takes no filter while a page loads
		choose(sale, R.id.btnarea, "全部区域");
		waitUntil(() -> sale.mInfos.size() == 3);

		// The order choices reverse each other. The header then shows a shorter label than the
		// choice.
		choose(sale, R.id.btnorder, "优惠高到低");
		waitUntil(() -> saleRows(sale).equals(List.of("湘味小馆", "川渝火锅", "粤香茶餐厅")));
		assertEquals("优惠", ((TextView) sale.findViewById(R.id.btnorder)).getText().toString());
		choose(sale, R.id.btnorder, "优惠低到高");
		waitUntil(() -> saleRows(sale).equals(List.of("粤香茶餐厅", "川渝火锅", "湘味小馆")));

		// Tapping the current tab again resets both the list order and the order header.
		main.findViewById(R.id.btn_bg2).performClick(); // B again
		waitUntil(() -> saleRows(sale).equals(List.of("湘味小馆", "粤香茶餐厅", "川渝火锅")));
		assertEquals("排序", ((TextView) sale.findViewById(R.id.btnorder)).getText().toString());
	}
	static List<String> nearRows(Index_NearActivity near) {
		return rows(near.mInfos, com.norsarel.models.Near::getShopname);
	}

	@Test
	public void nearbyTabListsShopsAroundTheDeviceFiltersByAreaLikesAndOpensAShopOrTheMap() {
		setLocation(23.0290, 113.7690); // by the 粤香茶餐厅
		loginAs("1");
		Index_Menu main = openMain();
		Index_NearActivity near = tab(main, R.id.btn_bg3, "C");
		waitUntil(() -> near.mInfos.size() == 3);
		assertEquals(List.of("粤香茶餐厅", "湘味小馆", "川渝火锅"), nearRows(near));
		ViewGroup list = (ViewGroup) near.findViewById(R.id.list);
		idle();
		View tile = find(list, "粤香茶餐厅");
		while (tile.getParent() != list) tile = (View) tile.getParent();
		assertEquals("173m", ((TextView) tile.findViewById(R.id.fj_range)).getText().toString());
		assertEquals("附近美食", ((TextView) near.findViewById(R.id.menu_title_name)).getText().toString());

		TextView likes = (TextView) tile.findViewById(R.id.txtzan);
		assertEquals("8", likes.getText().toString());
		// The first like raises the count in both the row and the server record. The second sends
		// a second request but changes neither.
		tile.findViewById(R.id.zan).performClick(); // a like counts once
		waitUntil(() -> "9".equals(likes.getText().toString()));
		assertEquals("9", server.find("shops", "shopid", "2").get("good").getAsString());
		tile.findViewById(R.id.zan).performClick();
		waitUntil(() -> server.requests.stream().filter("/api/msg/good.php"::equals).count() == 2);
		idle();
		assertEquals("9", likes.getText().toString());
		assertEquals("9", server.find("shops", "shopid", "2").get("good").getAsString());

		choose(near, R.id.btnarea, "东城");
		choose(near, R.id.btnarea, "全部东城");
		waitUntil(() -> nearRows(near).equals(List.of("粤香茶餐厅")));
		near.findViewById(R.id.btnarea).performClick();
		near.findViewById(R.id.commit_area).performClick(); // confirming the chosen area keeps it
		// The nearby requests counted here are the first load, the area filter and the confirm.
		waitUntil(() -> server.requests.stream().filter("/api/shop/shop_bynear.php"::equals).count() == 3);
		waitUntil(() -> nearRows(near).equals(List.of("粤香茶餐厅")));
		assertEquals("全部东城", ((TextView) near.findViewById(R.id.btnarea)).getText().toString());

		tapItem(list, "粤香茶餐厅");
		Intent shop = started();
		assertEquals(shopinfo.class.getName(), shop.getComponent().getClassName());
		assertEquals("2", shop.getStringExtra("sid"));
		near.findViewById(R.id.title_btn_gomap).performClick();
		assertEquals(Index_NearMapActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void farFromEveryShopTheNearbyTabSaysNothingIsFound() {
		setLocation(39.9042, 116.4074);
		Index_NearActivity near = tab(openMain(), R.id.btn_bg3, "C");
		waitUntil(() -> near.findViewById(R.id.diverror).getVisibility() == View.VISIBLE);
		assertEquals("暂无符合结果", ((TextView) near.findViewById(R.id.imgtxt)).getText().toString());
		assertTrue(near.mInfos.isEmpty());
	}

	@Test
	public void rankingsTabListsTheCategoriesAndACategoryOpensItsShops() {
		Index_Menu main = openMain();
		Index_OrderActivity order = tab(main, R.id.btn_bg4, "D");
		waitUntil(() -> order.mInfos.size() == 3);
		ViewGroup list = (ViewGroup) order.findViewById(R.id.list);
		idle();
		assertTrue(texts(list).containsAll(List.of("人气榜", "火锅榜", "早茶榜")));
		tapItem(list, "早茶榜");
		Index_LocationActivity ranking = next(order, Index_LocationActivity.class);
		waitUntil(() -> ranking.mInfos.size() == 2);
		assertEquals("早茶榜", ((TextView) ranking.findViewById(R.id.title_name)).getText().toString());
		assertEquals(List.of("粤香茶餐厅", "湘味小馆"), rows(ranking.mInfos, com.norsarel.models.Location::getTitle));
	}
	// ---- start-up: check-in, update check, push ----

	@SuppressWarnings("unchecked")
	static <T extends android.app.Dialog> T shown(Class<T> type) {
		// Walks the dialogs in the order they were shown, so the last matching one still showing
		// wins. Returns null when none matches.
		T last = null;
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) last = (T) d;
		return last;
	}

	@Test
	public void theFirstStartOfTheDayGivesPointsOnceAndTheMerchantSeesTheirEntry() {
		loginAs("2");
		Index_Menu main = openMain();
		waitUntil(() -> shown(com.norsarel.widget.ShopinfoDetailDialog.class) != null);
		android.app.Dialog points = shown(com.norsarel.widget.ShopinfoDetailDialog.class);
		assertTrue(texts(points.getWindow().getDecorView()).containsAll(List.of("每日签到", "今天第一次打开，奖励5积分，现有积分205")));
		assertEquals("205", server.find("users", "userid", "2").get("jf").getAsString());
		points.findViewById(R.id.dialog_cancel).performClick();
		assertFalse(points.isShowing());

		Index_SaleActivity sale = tab(main, R.id.btn_bg2, "B");
		sale.findViewById(R.id.gomenu).performClick();
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.VISIBLE, menu.findViewById(R.id.slidemenu_14).getVisibility());

		openMain(); // again the same day
		// The second start sends the check-in request again, but gives no dialog and no points.
		// The version request is awaited so the dialog check is not made too early.
		waitUntil(() -> server.requests.stream().filter("/api/user/user_first.php"::equals).count() == 2);
		waitForRequest("/api/version/version_get.php");
		assertNull(shown(com.norsarel.widget.ShopinfoDetailDialog.class));
		assertEquals("205", server.find("users", "userid", "2").get("jf").getAsString());
	}

	@Test
	public void aNewerVersionOffersItsDownloadAndCancellingIsCounted() {
		// Raising the server's versioncode to 2 makes the app offer an update. The OK button
		// starts a VIEW intent for the download URL.
		server.data.getAsJsonObject("version").addProperty("versioncode", "2");
		server.data.getAsJsonObject("version").addProperty("desc", "新增排行榜");
		Index_Menu main = openMain();
		waitUntil(() -> shown(com.norsarel.widget.VersionDialog.class) != null);
		android.app.Dialog update = shown(com.norsarel.widget.VersionDialog.class);
		assertTrue(texts(update.getWindow().getDecorView()).toString(), texts(update.getWindow().getDecorView()).contains("软件升级"));
		update.findViewById(R.id.dialog_ok).performClick();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals(server.base() + "/download/norsarel.apk", download.getDataString());

		openMain();
		waitUntil(() -> shown(com.norsarel.widget.VersionDialog.class) != null);
		shown(com.norsarel.widget.VersionDialog.class).findViewById(R.id.dialog_cancel).performClick();
		// Cancelling once stores a count of 1 in the cancelcount preferences.
		assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("cancelcount", 0).getInt("count", 0));
	}

	@Test
	public void theSameVersionAsksNothingAndPushIsStarted() {
		Index_Menu main = openMain();
		waitForRequest("/api/version/version_get.php");
		assertNull(shown(com.norsarel.widget.VersionDialog.class));
		assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(main).getString("channel_id", "").isEmpty());
	}

	// ---- the alternate home ----

	static int tiles(Activity page) {
		// The alternate home pages lay tiles out in two columns, so the total is the sum of both.
		return ((ViewGroup) page.findViewById(R.id.line_left)).getChildCount() + ((ViewGroup) page.findViewById(R.id.line_right)).getChildCount();
	}

	static void scrollToBottom(View scroll) {
		// idle runs first so the content is laid out before the scroll. The scroll target is far
		// past any content height. idle afterwards lets scroll-triggered work run.
		idle();
		scroll.scrollTo(0, 100000);
		idle();
	}

	@Test
	public void newIndexPagesListRecommendedShopsAndOffersPageAndOpenAShop() {
		addShops(11);
		new_index home = Robolectric.buildActivity(new_index.class).setup().get();
		// Pages A and B are hosted by the manager, so each is given home as its parent before use.
		Activity tj = home.manager.getActivity("A"), yh = home.manager.getActivity("B");
		shadowOf(tj).setParent(home);
		shadowOf(yh).setParent(home);
		// Both pages load their first 10 tiles on start. After the scroll, page B reaches 14,
		// which is all 11 added shops plus 3.
		for (Activity page : List.of(yh, tj)) waitUntil(() -> tiles(page) == 10);
		assertTrue(texts(tj.findViewById(R.id.scrollview)).containsAll(List.of("湘味小馆", "剁椒鱼头鲜辣入味")));
		home.findViewById(R.id.btn_bg2).performClick();
		assertEquals(1, ((android.support.v4.view.ViewPager) home.findViewById(R.id.viewpage)).getCurrentItem());
		View offers = yh.findViewById(R.id.scrollview);
		scrollToBottom(offers);
		waitUntil(() -> tiles(yh) == 14);
		assertEquals("数据已加载完!", toast());
		assertTrue(texts(offers).containsAll(List.of("粤香茶餐厅", "银行信用卡满100减20")));
		((View) find(offers, "川渝火锅").getParent().getParent()).findViewById(R.id.news_pic).performClick();
		Intent shop = started();
		assertEquals(shopinfo.class.getName(), shop.getComponent().getClassName());
		assertEquals("3", shop.getStringExtra("sid"));
	}
}
