/*
 * Exercises the main screen Index_Menu and its recommended tab against the test server: each test
 * opens the screen, waits until the shop list request has been answered and drawn, then acts
 * through clicks, synthetic touches and key events. The helpers share the controller, main, tab
 * and list fields that start() sets, so start() or open() must run before any lookup. open()
 * counts earlier list requests so waitForList knows which reply to wait for. Assertions read the
 * request counts and parameters the server recorded, tile texts and positions in the waterfall,
 * toasts, dialogs, popups and started intents.
 */
package com.norsarel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norsarel.user.UserBooks;
import com.norsarel.user.UserCenterActivity;
import com.norsarel.user.UserLogin;
import com.norsarel.waterfall.XListView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The main screen: Index_Menu, the recommended tab's waterfall with ads and filters, likes, the slide menu. */
public class MainScreenTest extends AppHarness {
	/**
	 * Path of the recommended-shops request; asked() counts it in server.requests and lastAsked()
	 * reads its parameters from server.lastParams.
	 */
	private static final String LIST = "/api/shop/shop_tuijian.php";
	/**
	 * Set by start(). tab is the activity the manager holds under id "A", and list is that tab's
	 * waterfall. theCachedFirstPageShowsAtOnceOnTheNextStart re-reads tab and list after building
	 * a new controller, because these fields would still point at the destroyed screen.
	 */
	private ActivityController<Index_Menu> controller;
	private Index_Menu main;
	private Index_RecommendActivity tab;
	private XListView list;

	/** Opens the main screen as the guide does and waits for the recommended shops. */
	private void open() {
		// Counting before the start makes waitForList wait for exactly one more list request, even
		// when earlier requests in the same test already hit the path.
		int before = asked(LIST);
		start();
		waitForList(before + 1);
	}

	private void start() {
		controller = Robolectric.buildActivity(Index_Menu.class, new Intent(RuntimeEnvironment.getApplication(), Index_Menu.class)).setup();
		main = controller.get();
		// Tab A runs as a child activity with its own window, so the tab's views are looked up
		// through tab, not through main.
		tab = (Index_RecommendActivity) main.manager.getActivity("A");
		shadowOf(tab).setParent(main); // Robolectric's getParent() needs telling the host
		list = (XListView) tab.findViewById(R.id.list);
	}

	private int asked(String path) {
		int n = 0;
		// Counts exact path matches over every request in the test, so the total only grows; that
		// is why waitForList takes an absolute count rather than a delta.
		for (String r : server.requests) if (r.equals(path)) n++;
		return n;
	}

	/** Waits until the list was asked for n times in all and the reply is on screen (the header's refresh and the tab's load-more over). */
	private void waitForList(int n) {
		// All three must hold at once: the n-th list request was sent, the list's private
		// mRefreshing flag (read by reflection) is false, and the tab's isgeting is 0. For
		// example, after open() in a fresh test n is 1, so one pull to refresh then needs
		// waitForList(2).
		waitUntil(() -> asked(LIST) >= n && !(Boolean) ReflectionHelpers.getField(list, "mRefreshing") && tab.isgeting == 0);
	}

	private Map<String, String> lastAsked() {
		// Meant to be read right after the matching waitForList, so the map belongs to the request
		// just answered.
		return server.lastParams.get(LIST);
	}

	/** The shop names of the tiles on screen, top-left first. */
	private List<String> names() {
		List<View> tiles = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only children holding a yh_title view count as shop tiles; any other list row is
			// skipped.
			if (list.getChildAt(i).findViewById(R.id.yh_title) != null) tiles.add(list.getChildAt(i));
		}
		// Sorting by top, then by left, puts the two-column waterfall in reading order. For
		// example, tiles with tops 0, 0 and 300 come out as the left tile, the right tile, then
		// the lower one.
		tiles.sort(Comparator.comparingInt((View v) -> v.getTop()).thenComparingInt(v -> v.getLeft()));
		List<String> names = new ArrayList<String>();
		for (View t : tiles) names.add(text(t, R.id.yh_title));
		return names;
	}

	private View tile(String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View t = list.getChildAt(i);
			if (t.findViewById(R.id.yh_title) != null && name.equals(text(t, R.id.yh_title))) return t;
		}
		// The failure message lists the names that are on screen.
		throw new AssertionError("no tile " + name + " in " + names());
	}

	/** Clicks the filter-panel row (search_typeitem) showing the text. */
	private void choose(int panel, String name) {
		ViewGroup rows = (ViewGroup) tab.findViewById(panel);
		// The first row whose item_name matches is clicked through its item_bg view; if no row
		// matches, the test fails.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (name.equals(text(rows.getChildAt(i), R.id.item_name))) {
				rows.getChildAt(i).findViewById(R.id.item_bg).performClick();
				return;
			}
		}
		fail("no row " + name);
	}

	private void touch(int action, float x, float y, long time) {
		// Each event gets time as both its down time and its event time. recycle() hands the event
		// back to the pool once the list has consumed it.
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		list.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger drag on the list from y to y + dy, in 10-pixel steps. */
	private void drag(int y, int dy) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, y, t);
		// Moves in 10 px steps in the sign of dy, each 10 ms apart. dy = 300 sends 30 moves ending
		// at y + 300, and dy = -3000 sends 300 upward moves. A dy that is not a multiple of 10
		// overshoots on the last move, while the up event lands exactly at y + dy. dy = 0 sends
		// only a down and an up.
		for (int d = 0; Math.abs(d) < Math.abs(dy);) {
			d += Integer.signum(dy) * 10;
			touch(MotionEvent.ACTION_MOVE, 100, y + d, t += 10);
		}
		touch(MotionEvent.ACTION_UP, 100, y + dy, t + 10);
		// Runs the work the release posted before the caller checks the list.
		idle();
	}

	private void tap(View tile) {
		// x is the tile's horizontal centre. y is 20 px below the tile's top after subtracting the
		// list's scroll, so the point lands inside the tile near its top edge.
		float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() - list.getScrollY() + 20;
		long t = SystemClock.uptimeMillis();
		// Down and up 50 ms apart at one point make a plain tap, so the list's own item-click path
		// runs.
		touch(MotionEvent.ACTION_DOWN, x, y, t);
		touch(MotionEvent.ACTION_UP, x, y, t + 50);
	}

	private void addShops(int from, int to) {
		for (int id = from; id <= to; id++) {
			// Each new shop is a deep copy of shop 3 with a new id and name, so shop 3 itself is
			// unchanged. Ids run from "from" to "to" inclusive; for example, addShops(4, 12) adds
			// nine shops.
			JsonObject shop = server.find("shops", "shopid", "3").deepCopy();
			shop.addProperty("shopid", String.valueOf(id));
			shop.addProperty("shopname", "新店" + id);
			server.list("shops").add(shop);
		}
	}

	private String started() {
		Intent i = shadowOf(main).getNextStartedActivity();
		// Returns the class name for an explicit intent, the action for one without a component,
		// or null when nothing was started. getNextStartedActivity consumes the intent, so each
		// call sees the next one.
		return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
	}

	@Test
	public void mainScreenHostsTheRecommendedTabAndLoadsTheOthersOnTheirFirstTap() {
		open();
		assertEquals(4, main.pager.getAdapter().getCount());
		assertEquals("美食推荐", text(tab.getWindow().getDecorView(), R.id.menu_title_name));
		// Only tab A is real at the start; tabs B to D stay blank placeholders until their button
		// is first pressed.
		for (String id : new String[] { "B", "C", "D" }) assertTrue(main.manager.getActivity(id) instanceof blank);
		assertTrue(main.findViewById(R.id.btn_recommend).isSelected());
		// btn_bg2 is tab B's button. Pressing it puts Index_SaleActivity in place, moves the pager
		// to page 1 and moves the selection from btn_recommend to btn_sale, while C stays blank.
		main.findViewById(R.id.btn_bg2).performClick();
		assertTrue(main.manager.getActivity("B") instanceof Index_SaleActivity);
		assertEquals(1, main.pager.getCurrentItem());
		assertTrue(main.findViewById(R.id.btn_sale).isSelected());
		assertFalse(main.findViewById(R.id.btn_recommend).isSelected());
		assertTrue(main.manager.getActivity("C") instanceof blank);
	}

	@Test
	public void theRecommendedShopsFillTwoColumnsUnderTheSplashAds() {
		// The splash run first stores the ads the tab shows in its banner.
		Robolectric.buildActivity(first.class).setup();
		waitForRequest("/api/shop/shop_ad.php");
		open();
		assertEquals(List.of("湘味小馆", "粤香茶餐厅"), names().subList(0, 2)); // the third is below the fold
		assertEquals(3, tab.mInfos.size());
		// The first load asks for page 1 with count 10; the three server shops fit in that one
		// page.
		assertEquals("1", lastAsked().get("page"));
		assertEquals("10", lastAsked().get("count"));
		View left = tile("湘味小馆"), right = tile("粤香茶餐厅");
		// An equal top and a right tile that starts at or after the left tile's right edge show
		// two side-by-side columns.
		assertEquals(left.getTop(), right.getTop());
		assertTrue(right.getLeft() >= left.getRight());
		assertEquals("12", text(left, R.id.txtzan));
		assertEquals("4.5", text(left, R.id.txtpoint));
		View ads = tab.findViewById(R.id.adview);
		assertEquals(View.VISIBLE, ads.getVisibility());
		// Tiles sit below the ad header, so each tile's top is at least the header's height.
		assertTrue(left.getTop() >= ads.getHeight());
		ViewPager pages = (ViewPager) tab.findViewById(R.id.viewpager);
		assertEquals(2, pages.getAdapter().getCount());
		pages.getChildAt(0).findViewById(R.id.dish_pic).performClick(); // the first ad opens its shop
		Intent shop = shadowOf(main).getNextStartedActivity();
		assertEquals(shopinfo.class.getName(), shop.getComponent().getClassName());
		// The ad passes its shop id as the string extra "sid".
		assertEquals("1", shop.getStringExtra("sid"));
	}

	@Test
	public void noAdsFromTheSplashLeaveTheListWithoutABanner() {
		server.list("ads").asList().clear();
		Robolectric.buildActivity(first.class).setup();
		waitForRequest("/api/shop/shop_ad.php");
		open();
		assertEquals(View.GONE, tab.findViewById(R.id.adview).getVisibility());
		assertEquals(3, names().size());
	}

	@Test
	public void pullingTheListDownReloadsTheFirstPage() {
		open();
		// Shop 4 exists only in the reloaded reply, so seeing it proves the list really refreshed.
		addShops(4, 4);
		// A 300 px downward drag starting at y 20 pulls the list header to refresh; the reload
		// asks for page 1 again.
		drag(20, 300);
		waitForList(2);
		assertEquals("1", lastAsked().get("page"));
		assertTrue(names().toString(), names().contains("新店4"));
		assertEquals(View.GONE, tab.findViewById(R.id.diverror).getVisibility());
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageOnce() {
		// Twelve shops at ten per page: page 1 holds ten and page 2 the last two.
		addShops(4, 12);
		synchronized (server) { // no reply before the empty list is laid out: it must not ask for page 2 meanwhile
			start();
			idle();
		}
		waitForList(1);
		assertEquals(1, asked(LIST));
		// The last added shop is on page 2, so it must not be listed yet.
		assertFalse(names().contains("新店12"));
		// Dragging up 3000 px scrolls to the end of the list, which asks for page 2.
		drag(300, -3000);
		waitForList(2);
		assertEquals("2", lastAsked().get("page"));
		drag(300, -3000);
		// After the second drag the last shop is on screen, the toast reports all 12 shops, and
		// the footer content is hidden.
		assertTrue(names().toString(), names().contains("新店12"));
		assertEquals("已为您推荐12家餐厅", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, tab.findViewById(R.id.xlistview_footer_content).getVisibility());
		drag(300, -3000); // no third page
		// isgeting back at 0 with still only two requests shows that the end of the list stops
		// further loads.
		assertEquals(0, tab.isgeting);
		assertEquals(2, asked(LIST));
	}

	@Test
	public void theCachedFirstPageShowsAtOnceOnTheNextStart() {
		open();
		// Destroys the first screen after its first page was shown, then makes every later list
		// request throw on the server.
		controller.pause().stop().destroy();
		server.on(LIST, p -> {
			throw new IllegalStateException("server down");
		});
		// Built without an explicit intent, unlike start(); main still points at the old screen
		// and is not used again in this test.
		controller = Robolectric.buildActivity(Index_Menu.class).setup();
		tab = (Index_RecommendActivity) controller.get().manager.getActivity("A");
		list = (XListView) tab.findViewById(R.id.list);
		idle();
		// The three names are on screen after a single idle, before the failing request is over,
		// so they come from the stored first page.
		assertEquals(List.of("湘味小馆", "粤香茶餐厅", "川渝火锅"), names());
		// Waiting for the failed second request proves it neither clears the shown tiles nor
		// reveals the error panel.
		waitForList(2);
		assertEquals(3, names().size());
		assertEquals(View.GONE, tab.findViewById(R.id.diverror).getVisibility());
	}

	@Test
	public void cuisineAreaAndSortFiltersReloadTheListAndTabAClearsThem() {
		// The location set here is sent as lat and lng with each list request; the distance sort
		// at the end relies on it.
		TabsTest.setLocation(23.0452, 113.7481); // at the hot-pot shop
		open();
		assertEquals("23.0452", lastAsked().get("lat"));
		// The filter panels fill asynchronously, and choose() fails on a panel that has no rows
		// yet.
		waitUntil(() -> ((ViewGroup) tab.findViewById(R.id.listone1)).getChildCount() > 0
				&& ((ViewGroup) tab.findViewById(R.id.listtwo1)).getChildCount() > 0);
		TextView type = (TextView) tab.findViewById(R.id.btntype), area = (TextView) tab.findViewById(R.id.btnarea);
		type.performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.list_d1).getVisibility());
		// Choosing a cuisine reloads the list at once with ft and hides list_d1. commit_type
		// reloads again and shows the cuisine name on the button.
		choose(R.id.listone1, "湘菜");
		waitForList(2);
		assertEquals("1", lastAsked().get("ft"));
		assertEquals(List.of("湘味小馆"), names());
		assertEquals(View.GONE, tab.findViewById(R.id.list_d1).getVisibility());
		tab.findViewById(R.id.commit_type).performClick();
		waitForList(3);
		assertEquals("湘菜", type.getText().toString());

		area.performClick();
		choose(R.id.listtwo1, "东城");
		// Picking a district fills the second column, whose first row is the district-wide entry.
		assertEquals("全部东城", text(((ViewGroup) tab.findViewById(R.id.listtwo2)).getChildAt(0), R.id.item_name));
		choose(R.id.listtwo2, "东纵路");
		waitForList(4);
		// bzone carries the street id followed by '|', and the earlier cuisine filter is still
		// sent with it.
		assertEquals("201|", lastAsked().get("bzone"));
		assertEquals("1", lastAsked().get("ft"));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.diverror).getVisibility()); // no Hunan shop in that street
		assertEquals("暂无符合结果", text(tab.getWindow().getDecorView(), R.id.imgtxt));
		// alltype drops the cuisine filter, leaving only the street filter.
		tab.findViewById(R.id.alltype).performClick();
		waitForList(5);
		assertEquals(List.of("粤香茶餐厅"), names());
		tab.findViewById(R.id.commit_area).performClick();
		waitForList(6);
		assertEquals("东纵路", area.getText().toString());
		area.performClick();
		choose(R.id.listtwo1, "南城");
		// Choosing the district-wide row sends area "1" instead of bzone.
		choose(R.id.listtwo2, "全部南城");
		waitForList(7);
		tab.findViewById(R.id.commit_area).performClick();
		waitForList(8);
		assertEquals("全部南城", area.getText().toString());
		assertEquals("1", lastAsked().get("area"));
		assertNull(lastAsked().get("bzone"));
		assertEquals(List.of("湘味小馆"), names());

		main.findViewById(R.id.btn_bg1).performClick(); // tab A again: clearall
		waitForList(9);
		// clearall drops the area filter and sets the button back to its default label, so all
		// three shops return.
		assertNull(lastAsked().get("area"));
		assertEquals("区域", area.getText().toString());
		assertEquals(3, names().size());

		tab.findViewById(R.id.btnorder).performClick();
		// Each sort sends its own flag alone: popsort "0" together with ver "2", then scoresort
		// "1" in place of popsort, then dissort "1". The expected orders follow the server's shop
		// data, and the distance order follows the location set at the start.
		choose(R.id.listthree1, "人气低到高");
		waitForList(10);
		assertEquals("0", lastAsked().get("popsort"));
		assertEquals("2", lastAsked().get("ver"));
		assertEquals(List.of("川渝火锅", "粤香茶餐厅", "湘味小馆"), names());
		tab.findViewById(R.id.btnorder).performClick();
		choose(R.id.listthree2, "评分高到低");
		waitForList(11);
		assertEquals("1", lastAsked().get("scoresort"));
		assertNull(lastAsked().get("popsort"));
		assertEquals(List.of("湘味小馆", "粤香茶餐厅", "川渝火锅"), names());
		tab.findViewById(R.id.btnorder).performClick();
		choose(R.id.listthree2, "距离近到远");
		waitForList(12);
		assertEquals("1", lastAsked().get("dissort"));
		assertEquals(List.of("川渝火锅", "湘味小馆", "粤香茶餐厅"), names());
	}

	@Test
	public void theFiltersStillAnswerAfterALoadFailed() {
		open();
		waitUntil(() -> ((ViewGroup) tab.findViewById(R.id.listone1)).getChildCount() > 0);
		// Pointing the server property at port 1 on the loopback makes the next request fail to
		// connect.
		System.setProperty("norsarel.server", "http://127.0.0.1:1"); // no network
		tab.findViewById(R.id.btntype).performClick();
		choose(R.id.listone1, "湘菜");
		// isref back at 0 shows the failed reload released the tab. The repeat choice below must
		// then send a real request once the property is restored.
		waitUntil(() -> tab.isref == 0);
		System.setProperty("norsarel.server", server.base());
		int before = asked(LIST);
		tab.findViewById(R.id.btntype).performClick();
		choose(R.id.listone1, "湘菜");
		waitForList(before + 1);
	}

	@Test
	public void aTileOpensItsShop() {
		open();
		// tap() sends real touch events through the list rather than calling performClick on the
		// tile.
		tap(tile("粤香茶餐厅"));
		shopinfo shop = next(main, shopinfo.class);
		// The second shop's id "2" arrives as the sid extra.
		assertEquals("2", shop.getIntent().getStringExtra("sid"));
	}

	@Test
	public void aLikeCountsOnceAndNeedsALogin() {
		open();
		// Without a login the like opens the login dialog; confirming it starts UserLogin, and the
		// server count stays at 12.
		tile("湘味小馆").findViewById(R.id.zan).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("你还未登录", text(dialog.getWindow().getDecorView(), R.id.dialog_title));
		dialog.findViewById(R.id.dialog_ok).performClick();
		assertEquals(UserLogin.class.getName(), started());
		assertEquals("12", server.find("shops", "shopid", "1").get("good").getAsString());

		loginAs("1");
		View zan = tile("湘味小馆").findViewById(R.id.zan);
		// Once logged in, the first like raises both the shown count and the server's "good" field
		// from 12 to 13.
		zan.performClick();
		waitForRequest("/api/msg/good.php");
		assertEquals("13", text(tile("湘味小馆"), R.id.txtzan));
		assertEquals("13", server.find("shops", "shopid", "1").get("good").getAsString());
		tab.toasttime = 0; // the tab drops a toast within 2 s of the last one
		// A second like on the same shop only toasts, and both counts stay at 13.
		zan.performClick();
		waitUntil(() -> "您已赞过".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("13", text(tile("湘味小馆"), R.id.txtzan));
		assertEquals("13", server.find("shops", "shopid", "1").get("good").getAsString());
	}

	private ViewGroup openMenu() {
		tab.findViewById(R.id.gomenu).performClick();
		// The menu is a PopupWindow, so it is found through the application shadow rather than
		// among the activity's views.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return (ViewGroup) popup.getContentView();
	}

	@Test
	public void theSlideMenuAsksForALoginFirst() {
		open();
		ViewGroup menu = openMenu();
		assertEquals("未登录", text(menu, R.id.txt_head_title));
		menu.findViewById(R.id.slidemenu_7).performClick();
		// An item that needs a login closes the popup, shows the login dialog and starts nothing.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		assertEquals("你还未登录", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_title));
		assertNull(started());
		openMenu().findViewById(R.id.slidemenu_10).performClick(); // advice needs no login
		assertEquals(advise.class.getName(), started());
	}

	@Test
	public void theSlideMenuShowsTheUserAndUnreadMessagesAndStartsEachItem() {
		loginAs("1");
		open();
		ViewGroup menu = openMenu();
		assertEquals("小明", text(menu, R.id.txt_head_title));
		waitForRequest("/api/msg/message_count.php");
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ll_tip).getVisibility());
		assertEquals("3", text(menu, R.id.message_tip)); // two letters to user 1, one notice to all
		menu.findViewById(R.id.slidemenu_7).performClick();
		assertEquals(MessageActivity.class.getName(), started());
		// Remembers the request count so the wait below sees only requests made after the menu is
		// reopened.
		int counted = server.requests.size();
		menu = openMenu();
		waitUntil(() -> server.requests.subList(counted, server.requests.size()).contains("/api/msg/message_count.php"));
		idle();
		assertEquals(View.GONE, menu.findViewById(R.id.ll_tip).getVisibility()); // read now
		// Each entry pairs a menu view id with the class it must start. The menu is reopened for
		// every entry, since a click can close it.
		Object[][] items = { { R.id.slidemenu_2, webview.class }, { R.id.slidemenu_5, shopinfo_add.class },
				{ R.id.slidemenu_11, NewPreferentialActivity.class }, { R.id.slidemenu_6, UserBooks.class },
				{ R.id.slidemenu_15, draftbox.class }, { R.id.slidemenu_10, advise.class }, { R.id.slidemenu_8, aboutus.class },
				{ R.id.slidemenu_13, help.class }, { R.id.txt_head_img, UserCenterActivity.class } };
		for (Object[] item : items) {
			openMenu().findViewById((Integer) item[0]).performClick();
			assertEquals(((Class<?>) item[1]).getName(), started());
		}
	}

	@Test
	public void backPressedTwiceWithinTwoSecondsExits() {
		open();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back press only shows a toast, and the process stays alive.
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出莞吃莞喝", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		SecurityManager before = System.getSecurityManager();
		// This security manager allows every check except exit. It turns System.exit into a
		// SecurityException carrying the status, so the test JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.dispatchKeyEvent(back);
			fail("did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored in finally, so later tests get the previous manager even when an assertion
			// fails.
			System.setSecurityManager(before);
		}
		// The second press both killed the process, as the shadow records, and called exit with
		// status 0.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
