/*
 * Runs the map screens, including the shop map shopinfo_map, the nearby map Index_NearMapActivity,
 * the bus-route screens and UserDateMap, against the test server, with a shadowed geocoder and a
 * device location set before each test. The helpers reach into each map fragment: they read the
 * AMap's markers and location dot by reflection, take the info window as the first child of the
 * map surface, and turn coordinates into screen touches through the map's projection. Most tests
 * open a screen and wait for its info window, then step, tap, search, route or share. They check
 * the window's texts, the camera target, markers, toasts, dialogs and started intents.
 */
package com.norsarel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.norsarel.models.ShopInfo;
import com.norsarel.user.UserBooks;
import com.norsarel.user.UserDateMap;
import com.norsarel.user.UserLogin;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The shop map, the meeting point, map search, routes, the nearby map, my location, sharing. */
@Config(shadows = MapTest.Geocoding.class)
public class MapTest extends AppHarness {
	/** The device's geocoder: answers every point with ADDRESS (none when null). */
	@Implements(Geocoder.class)
	public static class Geocoding {
		/**
		 * Static and shared by every geocoder. device() sets it to HERE before each test, and a
		 * test sets it to null to get no address back.
		 */
		static String address;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			List<Address> found = new ArrayList<Address>();
			if (address != null) {
				Address a = new Address(Locale.CHINA);
				a.setAddressLine(0, address);
				found.add(a);
			}
			return found;
		}
	}

	/**
	 * ME is the device location; SHOP1 and SHOP2 match the first two shops' coordinates in the
	 * server data, so near() can compare them with markers and camera targets.
	 */
	static final LatLng ME = new LatLng(23.0210, 113.7520), SHOP1 = new LatLng(23.0205, 113.7518),
			SHOP2 = new LatLng(23.0301, 113.7702);
	/**
	 * The address the geocoder returns for every point while Geocoding.address is left unchanged.
	 */
	static final String HERE = "南城区鸿福路10号";

	@Before
	public void device() {
		Geocoding.address = HERE;
		// Cleared so that a share check reads only a message sent during this test.
		WXAPIFactory.lastSent = null;
		fix(ME.latitude, ME.longitude);
	}

	static void fix(double lat, double lng) {
		// Sets the network provider's last known location for screens that ask for it, and also
		// delivers the same location to listeners that are already registered. Calling it mid-test
		// therefore moves an open screen too.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
		shadowOf(lm).simulateLocation(l);
	}

	// --- the map as the screen shows it
	static AMap map(FragmentActivity a) {
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
	}

	/** The map's view (support-v4 wraps a fragment's view in a frame). */
	static ViewGroup surface(FragmentActivity a) {
		ViewGroup v = (ViewGroup) a.getSupportFragmentManager().findFragmentById(R.id.mapView).getView();
		// The fragment's view is either the surface itself or a wrapper whose first child is the
		// surface.
		return v.getClass().getSimpleName().equals("MapSurface") ? v : (ViewGroup) v.getChildAt(0);
	}

	/** The open info window, or null. */
	static View window(FragmentActivity a) {
		idle();
		// Idles first so pending map work has run; the surface's only child, when it has one, is
		// the open info window.
		return surface(a).getChildCount() == 0 ? null : surface(a).getChildAt(0);
	}

	static String texts(View v) {
		// Walks the views depth first and appends each TextView's text followed by '|'; other leaf
		// views add nothing. A shop window therefore reads as name|address|button label|.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return s.toString();
	}

	static List<Marker> markers(FragmentActivity a) {
		return ReflectionHelpers.getField(map(a), "markers");
	}

	static Marker marker(FragmentActivity a, String title) {
		for (Marker m : markers(a)) if (title.equals(m.getTitle())) return m;
		return null;
	}

	static void tap(FragmentActivity a, LatLng at) {
		// Projects the point to screen pixels, sends a down and an up 50 ms apart at that spot,
		// then idles so the map's click handling has run.
		Point p = map(a).getProjection().toScreenLocation(at);
		long t = SystemClock.uptimeMillis();
		surface(a).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		surface(a).dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
		idle();
	}

	static void click(FragmentActivity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static String title(FragmentActivity a) {
		return ((TextView) a.findViewById(R.id.title_name)).getText().toString();
	}

	static void near(LatLng expected, LatLng actual) {
		// A 1e-4 degree tolerance, about 11 m of latitude, absorbs rounding in projection and
		// string parsing.
		assertEquals(expected.latitude, actual.latitude, 1e-4);
		assertEquals(expected.longitude, actual.longitude, 1e-4);
	}

	/** Picks a row of the route mode dialog: 0 bus, 1 drive, 2 walk, 3 the Gaode app. */
	static void mode(int row) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
		idle();
	}

	/** Opens the share popup and picks an entry. */
	static void share(FragmentActivity a, int entry) {
		click(a, R.id.lin_fx);
		// The share entries live in a popup, found through the application shadow.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(entry).performClick();
		idle();
	}

	static ShopInfo shop(int id, String name, String address, LatLng at) {
		ShopInfo s = new ShopInfo();
		s.setShopid(id);
		s.setShopname(name);
		s.setAddress(address);
		s.setLatitude(at.latitude + "");
		s.setLongitude(at.longitude + "");
		// The picture URL uses an address from a documentation range.
		s.setMainpic("http://203.0.113.10/pic/shop" + id + ".png");
		return s;
	}

	/** The shop map as a shop page (isFinish "true") or another screen ("false") starts it. */
	static shopinfo_map shopMap(ShopInfo s, String isFinish) {
		Intent i = new Intent(app(), shopinfo_map.class).putExtra("shopInfo", s).putExtra("isFinish", isFinish);
		// opened() does not return until the shop's info window is showing.
		return opened(Robolectric.buildActivity(shopinfo_map.class, i).setup().get());
	}

	static <T extends FragmentActivity> T opened(T a) {
		waitUntil(() -> window(a) != null);
		return a;
	}

	Index_NearMapActivity nearMap() {
		Index_NearMapActivity a = Robolectric.buildActivity(Index_NearMapActivity.class,
				new Intent(app(), Index_NearMapActivity.class)).setup().get();
		// Returns once the nearby request was sent; callers still wait for the window before
		// checking it.
		waitForRequest("/api/shop/shop_bynear.php");
		return a;
	}

	// --- a shop on the map
	@Test
	public void theShopPagesAddressShowsTheShopWithItsWindowAndTheWindowGoesBack() {
		Intent i = new Intent(app(), shopinfo.class).putExtra("sid", "1");
		// Starts from shop 1's loaded page, as a user reaches the map from the shop's address
		// button.
		shopinfo page = ShopPageTest.loaded(Robolectric.buildActivity(shopinfo.class, i).setup().get());
		page.findViewById(R.id.shopinfo_btn_address).performClick();
		shopinfo_map a = opened(next(page, shopinfo_map.class));
		// The window shows the name, the address and the go-there button, and the camera is
		// centred on the shop at zoom 13.
		assertEquals("湘味小馆|南城区鸿福路12号|去这里|", texts(window(a)));
		near(SHOP1, map(a).getCameraPosition().target);
		assertEquals(13f, map(a).getCameraPosition().zoom, 0);
		window(a).performClick(); // isFinish "true": back to the shop page
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void aLongAddressIsCutAndTheWindowOpensTheShopWhenNotFinishing() {
		String addr = "东城区东纵路88号东城万达广场三楼";
		shopinfo_map a = shopMap(shop(2, "粤香茶餐厅", addr, SHOP2), "false");
		// The 17-character address is shown as its first ten characters followed by "...".
		assertEquals("粤香茶餐厅|" + addr.substring(0, 10) + "...|去这里|", texts(window(a)));
		// With isFinish "false", a window click starts the shop page with sid "2" and also
		// finishes the map.
		window(a).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(shopinfo.class.getName(), started.getComponent().getClassName());
		assertEquals("2", started.getStringExtra("sid"));
		assertTrue(a.isFinishing());
	}

	// --- the meeting point, then inviting friends
	@Test
	public void aTapPicksAMeetingPointWithItsAddressAndInvitesFriends() {
		loginAs("1");
		// Opened without a shop, so nothing is placed until a point is tapped.
		shopinfo_map a = Robolectric.buildActivity(shopinfo_map.class, new Intent(app(), shopinfo_map.class)).setup().get();
		idle();
		LatLng point = new LatLng(23.0300, 113.7600);
		tap(a, point);
		Marker chosen = marker(a, "当前选中位置");
		near(point, chosen.getPosition());
		assertEquals(1, markers(a).size()); // the map was cleared for it
		// The window fills in once reverse geocoding returns HERE.
		waitUntil(() -> texts(window(a)).equals("选中的位置|" + HERE + "|"));
		// Inviting passes the chosen point to UserBooks as a ShopInfo with fromMap 1, then
		// finishes the map.
		share(a, R.id.sendMMS);
		Intent books = shadowOf(a).getNextStartedActivity();
		assertEquals(UserBooks.class.getName(), books.getComponent().getClassName());
		assertEquals(1, books.getIntExtra("fromMap", 0));
		ShopInfo target = (ShopInfo) books.getSerializableExtra("shopInfo");
		assertEquals(HERE, target.getAddress());
		assertEquals(point.latitude, Double.parseDouble(target.getLatitude()), 1e-4);
		assertTrue(a.isFinishing());
	}

	@Test
	public void withoutAPointOrItsAddressThereIsNothingToRouteOrShare() {
		// With no geocoder result, the tapped point's window shows the failure text, and neither
		// routing nor sharing has a target.
		Geocoding.address = null;
		shopinfo_map a = Robolectric.buildActivity(shopinfo_map.class, new Intent(app(), shopinfo_map.class)).setup().get();
		idle();
		click(a, R.id.lin_dh);
		assertEquals("导航地址不存在", toast());
		click(a, R.id.lin_fx);
		assertEquals("请选择目标分享", toast());
		tap(a, new LatLng(23.0300, 113.7600));
		waitUntil(() -> texts(window(a)).equals("选中的位置|获取失败|"));
		click(a, R.id.lin_dh);
		assertEquals("导航地址不存在", toast());
		// No route-mode dialog was ever opened, since both attempts stopped at the toast.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// --- keyword search on the map
	@Test
	public void searchOnTheMapListsTheHitWithTheKeywordInRedAndShowsThePickedShop() {
		shopinfo_map a = shopMap(shop(1, "湘味小馆", "南城区鸿福路12号", SHOP1), "true");
		click(a, R.id.shop_search);
		// Clicking the search box hides the map frame and shows the result panel.
		assertEquals(View.GONE, a.findViewById(R.id.fl_map).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_search_result).getVisibility());
		((EditText) a.findViewById(R.id.shop_search)).setText("火锅");
		click(a, R.id.search_submit);
		ListView list = (ListView) a.findViewById(R.id.search_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		Spanned name = (Spanned) ((TextView) row.findViewById(R.id.name)).getText();
		assertEquals("川渝火锅", name.toString());
		// The keyword inside the name carries a red ForegroundColorSpan, and only that first span
		// is checked.
		ForegroundColorSpan red = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
		assertEquals("火锅", name.subSequence(name.getSpanStart(red), name.getSpanEnd(red)).toString());
		assertEquals(Color.RED, red.getForegroundColor());
		// Picking the hit brings the map back with that shop's window and centres the camera on
		// its coordinates.
		list.performItemClick(row, 0, 0);
		idle();
		assertEquals(View.VISIBLE, a.findViewById(R.id.fl_map).getVisibility());
		assertEquals("川渝火锅|莞城区运河路5号|去这里|", texts(window(a)));
		near(new LatLng(23.0452, 113.7481), map(a).getCameraPosition().target);
	}

	@Test
	public void searchRefusesAnEmptyKeywordShowsTheEmptyTipAndAShopWithoutCoordinates() {
		// Shop 3's latitude is blanked on the server, so the hit found below has no coordinates.
		server.find("shops", "shopid", "3").addProperty("latitude", "");
		Index_NearMapActivity a = nearMap();
		click(a, R.id.shop_search);
		click(a, R.id.search_submit);
		// An empty keyword is refused with a toast.
		assertEquals("请输入关键字", toast());
		EditText box = (EditText) a.findViewById(R.id.shop_search);
		box.setText("没有这家店");
		click(a, R.id.search_submit);
		// A keyword without hits shows result_empty_tip, and the next search that finds something
		// hides it again.
		waitUntil(() -> a.findViewById(R.id.result_empty_tip).getVisibility() == View.VISIBLE);
		box.setText("火锅");
		click(a, R.id.search_submit);
		ListView list = (ListView) a.findViewById(R.id.search_list);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, a.findViewById(R.id.result_empty_tip).getVisibility());
		// The hit without coordinates only toasts and keeps the result panel up; goback returns to
		// the map without finishing the screen.
		list.performItemClick(null, 0, 0);
		assertEquals("该商家未提供坐标", toast());
		assertEquals(View.GONE, a.findViewById(R.id.fl_map).getVisibility());
		click(a, R.id.goback); // back to the map
		assertEquals(View.VISIBLE, a.findViewById(R.id.fl_map).getVisibility());
		assertFalse(a.isFinishing());
	}

	// --- routes
	@Test
	public void aWalkRouteIsDrawnAndSteppedAndADriveReplacesIt() {
		shopinfo_map a = shopMap(shop(1, "湘味小馆", "南城区鸿福路12号", SHOP1), "true");
		// goto_there in the window opens the four-row route-mode dialog.
		window(a).findViewById(R.id.goto_there).performClick();
		idle();
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, modes.getListView().getAdapter().getCount());
		assertEquals("公交|", texts(modes.getListView().getAdapter().getView(0, null, modes.getListView())));
		assertEquals("高德地图|", texts(modes.getListView().getAdapter().getView(3, null, modes.getListView())));
		mode(2);
		// A walk route changes the title, hides the navigation and search bars and shows the step
		// bar, with the start marker at ME and the end marker at the shop.
		waitUntil(() -> "步行方案".equals(title(a)));
		assertEquals(View.GONE, a.findViewById(R.id.ll_daohang).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.rl_search).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_change).getVisibility());
		near(ME, marker(a, "起点").getPosition());
		near(SHOP1, marker(a, "终点").getPosition());
		// Counting markers here lets the drive below show that it replaced the walk route instead
		// of adding to it.
		int count = markers(a).size();
		window(a).findViewById(R.id.goto_there).performClick(); // the shop's window is still open
		idle();
		mode(1);
		waitUntil(() -> "自驾方案".equals(title(a)));
		assertEquals(count, markers(a).size()); // the walk route went
		// Stepping starts before the first step, so the previous button is disabled. This drive
		// has one step and then the end, where the next button is disabled.
		assertFalse(a.findViewById(R.id.pre_index).isEnabled());
		click(a, R.id.next_index);
		assertTrue(texts(window(a)).startsWith("第1步\n驾车"));
		click(a, R.id.next_index);
		assertTrue(texts(window(a)).startsWith("终点\n全程"));
		assertFalse(a.findViewById(R.id.next_index).isEnabled());
		click(a, R.id.pre_index);
		assertTrue(texts(window(a)).startsWith("第1步"));
		assertFalse(a.findViewById(R.id.pre_index).isEnabled());
	}

	@Test
	public void aBusPlanIsListedAndSteppedAndTheMapAnswersAgainAfterwards() {
		Index_NearMapActivity a = nearMap();
		waitUntil(() -> window(a) != null);
		click(a, R.id.lin_dh);
		// Row 3 hands off to an external map app and only toasts when that app is missing.
		mode(3);
		assertEquals("手机未安装高德地图", toast());
		click(a, R.id.lin_dh);
		mode(0);
		// The bus search ends by starting BusRoutesActivity.
		waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		BusRoutesActivity plans = next(a, BusRoutesActivity.class);
		assertEquals("公交方案", ((TextView) plans.findViewById(R.id.title_name)).getText().toString());
		ListView list = (ListView) plans.findViewById(R.id.bus_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Cuts the row text after the last '|' before the final one, which drops the distance
		// field. For example, "1|…|850米|" keeps "1|…|". The distance field is checked separately
		// to end in the metre unit.
		assertEquals("1|公交：起点直达终点|", texts(row).substring(0, texts(row).lastIndexOf('|', texts(row).length() - 2) + 1));
		assertTrue(texts(row).endsWith("米|"));
		list.performItemClick(row, 0, 0);
		// the plan's screen is recreated, as on a rotation, and still draws its route
		BusRouteMap plan = Robolectric.buildActivity(BusRouteMap.class, shadowOf(plans).getNextStartedActivity()).setup().recreate().get();
		assertEquals("最佳方案", title(plan));
		assertFalse(plan.findViewById(R.id.pre_index).isEnabled());
		near(ME, marker(plan, "起点").getPosition());
		click(plan, R.id.next_index);
		assertTrue(texts(window(plan)).startsWith("第1步\n乘车"));
		assertTrue(plan.findViewById(R.id.pre_index).isEnabled());
		click(plan, R.id.next_index);
		assertTrue(texts(window(plan)).startsWith("终点"));
		assertFalse(plan.findViewById(R.id.next_index).isEnabled());
		// back on the nearby map, marker and window taps answer again
		tap(a, new LatLng(23.0120, 113.7520)); // an empty spot closes the open window
		assertNull(window(a));
		// After the route screens, the nearby map still answers marker taps and window clicks with
		// the right shop.
		tap(a, SHOP2);
		assertTrue(texts(window(a)).startsWith("粤香茶餐厅|"));
		window(a).performClick();
		assertEquals("2", shadowOf(a).getNextStartedActivity().getStringExtra("sid"));
	}

	@Test
	public void aFailedRouteSearchToastsAndTheMapStillAnswers() {
		// A location far outside the routing service makes the route search fail.
		fix(48.8566, 2.3522); // out of the routing server's reach
		shopinfo_map a = shopMap(shop(1, "湘味小馆", "南城区鸿福路12号", SHOP1), "true");
		click(a, R.id.lin_dh);
		mode(2);
		waitUntil(() -> "起点或终点不在服务范围内".equals(toast()));
		// The loading dialog is dismissed after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Tapping the shop's marker reopens its window, and with isFinish "true" a click still
		// finishes the map.
		tap(a, SHOP1);
		assertEquals("湘味小馆|南城区鸿福路12号|去这里|", texts(window(a)));
		window(a).performClick();
		assertTrue(a.isFinishing());
	}

	// --- the nearby map
	@Test
	public void theNearbyMapShowsTheShopsAroundMeAndStepsThroughThem() {
		Index_NearMapActivity a = nearMap();
		waitUntil(() -> window(a) != null);
		// Once the shops have arrived the loading dialog is closed, a marker titled "2" exists,
		// and the first shop's window is open.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(marker(a, "2"));
		assertEquals("湘味小馆|南城区鸿福路12号|去这里|", texts(window(a)));
		// Next and previous walk the shops in reply order; the next button is disabled on the
		// third and last shop.
		click(a, R.id.next_index);
		assertEquals("粤香茶餐厅|东城区东纵路88号|去这里|", texts(window(a)));
		click(a, R.id.next_index);
		assertTrue(texts(window(a)).startsWith("川渝火锅|"));
		assertFalse(a.findViewById(R.id.next_index).isEnabled());
		click(a, R.id.pre_index);
		assertTrue(texts(window(a)).startsWith("粤香茶餐厅|"));
		window(a).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(shopinfo.class.getName(), started.getComponent().getClassName());
		assertEquals("2", started.getStringExtra("sid"));
	}

	@Test
	public void aNearbyShopWithoutCoordinatesIsSkippedAndTheRestStayInStep() {
		// A reply with a shop without coordinates between two shops that have them.
		server.on("/api/shop/shop_bynear.php", p -> "{\"count\":3,\"result\":["
				+ "{\"shopid\":1,\"shopname\":\"湘味小馆\",\"address\":\"南城区鸿福路12号\",\"latitude\":\"23.0205\",\"longitude\":\"113.7518\",\"mainpic\":\"\"},"
				+ "{\"shopid\":7,\"shopname\":\"无坐标小店\",\"address\":\"不详\",\"latitude\":\"\",\"longitude\":\"\",\"mainpic\":\"\"},"
				+ "{\"shopid\":2,\"shopname\":\"粤香茶餐厅\",\"address\":\"东城区东纵路88号\",\"latitude\":\"23.0301\",\"longitude\":\"113.7702\",\"mainpic\":\"\"}]}");
		Index_NearMapActivity a = nearMap();
		waitUntil(() -> window(a) != null);
		// One step from shop 1 lands on shop 2, so the shop without coordinates was skipped, and
		// next is disabled because shop 2 is now the last.
		click(a, R.id.next_index);
		assertEquals("粤香茶餐厅|东城区东纵路88号|去这里|", texts(window(a)));
		near(SHOP2, map(a).getCameraPosition().target);
		assertFalse(a.findViewById(R.id.next_index).isEnabled());
		// Marker taps still lead to the right shop ids after the skip.
		tap(a, SHOP1);
		window(a).performClick();
		assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("sid"));
	}

	@Test
	public void aFailedNearbyRequestClosesTheLoadingDialog() {
		server.on("/api/shop/shop_bynear.php", p -> {
			throw new IllegalStateException("down");
		});
		Index_NearMapActivity a = nearMap();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog is dismissed on failure and a toast follows, while the screen stays
		// open.
		waitUntil(() -> !loading.isShowing());
		assertEquals("附近商家加载失败", toast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void withoutAnyFixTheNearbyMapSaysSoAndCloses() {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// With no last known location the screen toasts and finishes at once.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
		Index_NearMapActivity a = Robolectric.buildActivity(Index_NearMapActivity.class,
				new Intent(app(), Index_NearMapActivity.class)).setup().get();
		assertEquals("无法获取当前位置", toast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aShopPickedBySearchOnTheNearbyMapAnswersItsMarkerAndOpensFromItsWindow() {
		Index_NearMapActivity a = nearMap();
		waitUntil(() -> window(a) != null);
		click(a, R.id.shop_search);
		((EditText) a.findViewById(R.id.shop_search)).setText("火锅");
		click(a, R.id.search_submit);
		ListView list = (ListView) a.findViewById(R.id.search_list);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// The row is clicked with a null view, and the picked shop's window opens.
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals("川渝火锅|莞城区运河路5号|去这里|", texts(window(a)));
		tap(a, new LatLng(23.0452, 113.7481)); // its marker
		// Tapping the picked shop's marker keeps the same window, and a click on it opens shop 3.
		assertEquals("川渝火锅|莞城区运河路5号|去这里|", texts(window(a)));
		window(a).performClick();
		assertEquals("3", shadowOf(a).getNextStartedActivity().getStringExtra("sid"));
	}

	@Test
	public void aDriveRouteOnTheNearbyMapIsStepped() {
		Index_NearMapActivity a = nearMap();
		waitUntil(() -> window(a) != null);
		click(a, R.id.next_index); // the second shop is the target
		click(a, R.id.lin_dh);
		mode(1);
		waitUntil(() -> "自驾方案".equals(title(a)));
		// The end marker sits on the second shop, the current one when routing starts.
		near(SHOP2, marker(a, "终点").getPosition());
		click(a, R.id.next_index);
		assertTrue(texts(window(a)).startsWith("第1步\n驾车"));
		click(a, R.id.next_index);
		assertTrue(texts(window(a)).startsWith("终点"));
		assertFalse(a.findViewById(R.id.next_index).isEnabled());
	}

	// --- my location
	@Test
	public void myLocationFollowsTheFixAndTheRouteStartsThere() {
		shopinfo_map a = shopMap(shop(1, "湘味小馆", "南城区鸿福路12号", SHOP1), "true");
		LatLng moved = new LatLng(23.0100, 113.7400);
		// The location moves after the screen opened; the route's start marker must follow the new
		// location, not the first one.
		fix(moved.latitude, moved.longitude);
		idle();
		click(a, R.id.lin_dh);
		mode(2);
		waitUntil(() -> marker(a, "起点") != null);
		near(moved, marker(a, "起点").getPosition());
	}

	@Test
	public void theDateMapSharesMyAddressBySmsAndTheMapPictureByWeChat() {
		// External storage is reported as mounted, since the map picture shared to WeChat is
		// checked as a file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserDateMap a = Robolectric.buildActivity(UserDateMap.class, new Intent(app(), UserDateMap.class)).setup().get();
		idle();
		assertEquals("地图显示", ((TextView) a.findViewById(R.id.title_name)).getText().toString());
		AMap map = ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.userdate_mapView)).getMap();
		// The location dot is read from the map by reflection and matches the location set in
		// device().
		Location dot = ReflectionHelpers.getField(map, "myLocation");
		assertEquals(ME.latitude, dot.getLatitude(), 1e-6);
		a.findViewById(R.id.user_datemap_share).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.sms).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS body wraps the geocoded address HERE in fixed text.
		assertEquals("我在" + HERE + "...来自莞吃莞喝", sms.getStringExtra("sms_body"));
		popup.findViewById(R.id.weixin).performClick();
		// Two seconds of looper time let the delayed picture capture and send run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastSent;
		assertEquals(HERE, req.message.description);
		File picture = new File((String) ReflectionHelpers.getField(req.message.mediaObject, "filePath"));
		assertTrue(picture.length() > 0);
		// The progress dialog shown while sharing is dismissed afterwards.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// --- sharing a target
	@Test
	public void theNearbyTargetIsSharedBySmsAndWeChatAndInvitingAsksForALogin() {
		Index_NearMapActivity a = nearMap();
		waitUntil(() -> window(a) != null);
		share(a, R.id.sendSMS);
		Intent sms = shadowOf(a).getNextStartedActivity();
		// The SMS share uses an empty smsto: address and puts the first shop's address in the
		// body.
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("在南城区鸿福路12号发现好吃的"));
		share(a, R.id.sendWechat);
		WXWebpageObject page = (WXWebpageObject) ((SendMessageToWX.Req) WXAPIFactory.lastSent).message.mediaObject;
		// The WeChat page is a map link holding the shop's coordinates and an encoded name
		// parameter.
		assertEquals("http://mo.amap.com/?q=23.0205,113.7518&name=%E5%8D%97%E5%9F%8E%E5%8C%BA%E9%B8%BF%E7%A6%8F%E8%B7%AF12%E5%8F%B7&dev=0", page.webpageUrl);
		// Clears earlier intents so the login check below sees only what inviting starts.
		shadowOf(a).clearNextStartedActivities();
		share(a, R.id.sendMMS); // not logged in
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("你还未登录", ((TextView) ask.findViewById(R.id.dialog_title)).getText().toString());
		ask.findViewById(R.id.dialog_ok).performClick();
		assertEquals(UserLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(a.isFinishing());
	}
}
