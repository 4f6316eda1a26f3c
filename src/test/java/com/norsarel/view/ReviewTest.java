/*
 * Robolectric tests of writing reviews: member, expert and anonymous reviews started from a shop
 * page, from the main screen's camera or album, or from saved drafts, plus the form for adding a
 * new shop. A fake MediaStore provider, Gallery, serves as the device gallery, so the album
 * screens list real PNG files copied to external storage. The device's last known position is set
 * through the LocationManager shadow to put the user near or far from a shop. Helpers tap dialog
 * items by their text, walk the album screens, and return the intent sent back, which the test
 * delivers with newIntent. Assertions read toasts, dialogs, list counts, and the comments,
 * pictures and shops the harness's server recorded.
 */
package com.norsarel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

public class ReviewTest extends AppHarness {
	/** The device's gallery as MediaStore shows it: [path, folder] rows, newest first. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so every Gallery instance and every test share it; device() clears it before
		 * each test, and photo() appends one [path, folder] row per call.
		 */
		static final List<String[]> rows = new ArrayList<String[]>();
		/** Files handed to MediaStore.scanFile (as the platform does for a camera's file:// output), by the uri given back. */
		static final Map<String, String> scanned = new HashMap<String, String>();

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Answers every call method the same way: the new uri's number is one more than the
			// count of files scanned so far, so the first scan ends in 1 and the second in 2, and
			// the path given as arg is recorded under that uri.
			Uri uri = Uri.parse("content://media/external/images/media/" + (scanned.size() + 1));
			scanned.put(uri.toString(), arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores the uri, selection and order and returns every row in the order added;
			// MatrixCursor.addRow throws if a row's length differs from the projection, so callers
			// must ask for exactly two columns, path then folder.
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] r : rows) c.addRow(r);
			return c;
		}

		/**
		 * The remaining provider operations do nothing and report no rows changed.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void device() {
		// External storage is marked mounted so that photo() can write under it, and the static
		// gallery state is emptied so files listed by an earlier test do not appear; registering
		// under MediaStore's authority routes media queries and calls to Gallery.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Gallery.rows.clear();
		Gallery.scanned.clear();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/** A picture file on the device (a real PNG), listed in the gallery's folder when one is named. */
	File photo(String folder, String name) throws Exception {
		// Files go under DCIM/<folder>/<name>.png on external storage; the content is a real PNG
		// from the app's resources, so screens that decode it get an image, and REPLACE_EXISTING
		// lets a name be reused.
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder + "/" + name + ".png");
		f.getParentFile().mkdirs();
		Files.copy(new File("src/main/res/drawable/wel1.png").toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Every call adds a gallery row, folder "x" included, so folder counts and picture grids
		// include it.
		Gallery.rows.add(new String[] { f.getPath(), folder });
		return f;
	}

	/** The device's last position. */
	void at(double lat, double lng) {
		// Sets the network provider's last known location, stamped with the current time, which
		// the tests use to put the user near or far from a shop.
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
	}

	/** Taps the item of the open ItemsDialog that reads so. */
	static void pick(String item) {
		// Reads the open dialog's list and compares each item with equals, so the adapter's items
		// must be the shown strings; the first match is clicked with a freshly built row view
		// before the looper idles.
		AdapterView<?> list = (AdapterView<?>) dialog().findViewById(R.id.dialoglist);
		for (int i = 0; i < list.getCount(); i++)
			if (item.equals(list.getItemAtPosition(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		// Reaching here means no item matched, and the error names the missing label.
		throw new AssertionError(item + " not offered");
	}

	/**
	 * Idles the looper after the tap so that posted work runs before the next step.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Opens a shop page for sid and returns once its loading view is gone and isstate has become
	 * 1, which the tests treat as loaded.
	 */
	shopinfo shop(String sid) {
		Intent i = new Intent(app, shopinfo.class);
		i.putExtra("sid", sid);
		shopinfo a = Robolectric.buildActivity(shopinfo.class, i).setup().get();
		waitUntil(() -> a.findViewById(R.id.shopinfo_loading1).getVisibility() == View.GONE && a.isstate == 1);
		return a;
	}

	JsonObject lastComment() {
		JsonArray all = server.list("comments");
		// The last stored comment is the one just sent; on an empty list get(-1) throws.
		return all.get(all.size() - 1).getAsJsonObject();
	}

	static List<String> picTypes(JsonObject c) {
		List<String> out = new ArrayList<String>();
		// Keeps the order of the commentpic array; a comment without that array throws a
		// NullPointerException here.
		c.getAsJsonArray("commentpic").forEach(p -> out.add(p.getAsJsonObject().get("imgtype").getAsString()));
		return out;
	}

	/** Picks the album's photos through the album screens from a review screen's photo button. */
	Intent fromAlbum(Activity dp, int button, int... photos) {
		// Opens the first folder (index 0) and taps each given cell once, then checks the
		// chosen-count label against the number of indexes. It returns the intent the grid sends
		// back: action "DP", aimed at the calling screen's class and flagged SINGLE_TOP; the
		// caller delivers it with newIntent.
		click(dp, button);
		pick("相册");
		PhotoAlbumActivity album = next(dp, PhotoAlbumActivity.class);
		AdapterView<?> folders = (AdapterView<?>) album.findViewById(R.id.album_gridview);
		folders.performItemClick(null, 0, 0);
		PhotoActivity grid = next(album, PhotoActivity.class);
		AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.photo_gridview);
		for (int i : photos) cells.performItemClick(null, i, i);
		assertEquals(String.valueOf(photos.length), text(grid, R.id.photo_album_chooseNum));
		click(grid, R.id.sure);
		Intent back = shadowOf(grid).getNextStartedActivity();
		assertEquals("DP", back.getAction());
		assertEquals(dp.getClass().getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
		return back;
	}

	@Test
	public void memberReviewsAShopWithTwoFoodPhotosAndSeesItOnTheShopPage() throws Exception {
		// Three photos in one folder, so fromAlbum can pick cells 0, 1 and 2.
		for (int i = 1; i <= 3; i++) photo("Camera", "food" + i);
		loginAs("1");
		at(23.0205, 113.7518);
		// The shop page is kept as a controller so that it can be paused, stopped and later
		// restarted to check that it reloads its reviews.
		ActivityController<shopinfo> page = Robolectric.buildActivity(shopinfo.class,
				new Intent(app, shopinfo.class).putExtra("sid", "1")).setup();
		waitUntil(() -> page.get().isstate == 1 && page.get().findViewById(R.id.shopinfo_loading1).getVisibility() == View.GONE);
		click(page.get(), R.id.shopinfo_btn_pl);
		// The test waits for comment_select before taking the intent that opens the review screen.
		waitForRequest("/api/comment/comment_select.php");
		Intent open = shadowOf(page.get()).getNextStartedActivity();
		ActivityController<shopinfo_userdp> c = Robolectric.buildActivity(shopinfo_userdp.class, open).setup();
		page.pause().stop();
		shopinfo_userdp dp = c.get();
		assertEquals("会员评论", text(dp, R.id.title_name));
		assertEquals("0/1000", text(dp, R.id.dp_textts));

		// fromAlbum returns the DP intent, and newIntent hands it to the same review screen, as a
		// SINGLE_TOP launch would.
		c.newIntent(fromAlbum(dp, R.id.camera_taste, 0, 1, 2));
		idle();
		AdapterView<?> food = (AdapterView<?>) dp.findViewById(R.id.gridview);
		assertEquals(4, food.getCount()); // three photos and the add tile
		// preview the first photo and delete it
		food.performItemClick(null, 0, 0);
		ImagePreviewActivity preview = next(dp, ImagePreviewActivity.class);
		// The preview counts from 1 out of the three photos; deleting the first leaves 1/2.
		assertEquals("1/3", text(preview, R.id.photo_num));
		click(preview, R.id.photo_delete);
		assertEquals("1/2", text(preview, R.id.photo_num));
		click(preview, R.id.goback);
		Intent update = shadowOf(preview).getNextStartedActivity();
		assertEquals("UPDATE", update.getAction());
		// Deleted indexes come as a comma-joined string with a leading comma, here ",0" for the
		// first photo; after delivery the grid drops to two photos plus the add tile.
		assertEquals(",0", update.getStringExtra("delete_num"));
		c.newIntent(update);
		idle();
		assertEquals(3, food.getCount());

		type(dp, R.id.dp_text, "鱼头新鲜，辣得过瘾");
		((android.widget.RatingBar) dp.findViewById(R.id.ratingbar)).setRating(4.5f);
		// The five-star bar is shown out of 10, so 4.5 stars reads 9, and 9 is also what the
		// server stores as service_point.
		assertEquals("(9/10分)", text(dp, R.id.rating_show));
		click(dp, R.id.btn_fbdp);
		waitUntil(() -> dp.isFinishing());
		assertEquals("发布成功", toast());
		JsonObject c1 = lastComment();
		assertEquals("鱼头新鲜，辣得过瘾", c1.get("content").getAsString());
		assertEquals("1", c1.get("userid").getAsString());
		assertEquals("9", c1.get("service_point").getAsString());
		// Both remaining album photos were added through the food button and arrive with imgtype
		// "2".
		assertEquals(List.of("2", "2"), picTypes(c1));

		// back on the shop page, it reloads and shows the review with its photos
		server.requests.clear();
		// Restarting and resuming the kept page must trigger comment_get; the request log was
		// cleared so that the wait sees a new call.
		page.restart().resume();
		waitForRequest("/api/comment/comment_get.php");
		LinearLayout all = (LinearLayout) page.get().findViewById(R.id.shopinfo_dpmain_all);
		View row = null;
		for (int i = 0; i < all.getChildCount(); i++)
			if ("鱼头新鲜，辣得过瘾".equals(((TextView) all.getChildAt(i).findViewById(R.id.dp_content)).getText().toString())) row = all.getChildAt(i);
		assertEquals(View.VISIBLE, row.findViewById(R.id.rl_picture_food).getVisibility());
		// Non-digits are stripped from the photo-count label so that only the number, 2, is
		// compared.
		assertEquals("2", ((TextView) row.findViewById(R.id.picture_food_num)).getText().toString().replaceAll("\\D", ""));
	}

	@Test
	public void expertReviewsWithScoresAndACameraPhoto() throws Exception {
		// For user 2 the review button opens shopinfo_zjdp, the expert form.
		loginAs("2");
		shopinfo page = shop("1");
		click(page, R.id.shopinfo_btn_pl);
		shopinfo_zjdp dp = next(page, shopinfo_zjdp.class);
		// The form's type list comes from shop_type, so the test waits for it before choosing from
		// the type dialog.
		waitForRequest("/api/shop/shop_type.php");
		type(dp, R.id.zjdp_taste, "8.5");
		type(dp, R.id.zjdp_env, "7.0");
		type(dp, R.id.zjdp_service, "9.0");
		click(dp, R.id.rl_average);
		pick("50-100");
		click(dp, R.id.rl_type);
		pick("湘菜");
		assertEquals("湘菜", text(dp, R.id.zjdp_type));
		type(dp, R.id.dp_textyjh, "鲜辣够味");
		type(dp, R.id.dp_text, "剁椒鱼头是招牌，环境一般，服务热情");
		click(dp, R.id.wifi_have);
		// the system camera writes the photo where it was asked to and answers OK
		click(dp, R.id.camera_env);
		pick("拍照");
		// The camera intent's EXTRA_OUTPUT uri was handed out by Gallery.call, so its scanned
		// entry gives the file path the screen expects.
		Intent cam = shadowOf(dp).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// A real PNG is copied to that path before RESULT_OK is delivered, as the system camera
		// would write it.
		Files.copy(photo("x", "shot").toPath(), new File(Gallery.scanned.get(cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString())).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		shadowOf(dp).receiveResult(cam, Activity.RESULT_OK, null);
		// Two cells: the photo and the add tile.
		assertEquals(2, ((AdapterView<?>) dp.findViewById(R.id.gridview_env)).getCount());
		click(dp, R.id.btn_fbdp);
		waitUntil(() -> dp.isFinishing());
		assertEquals("发布成功", toast());
		JsonObject c = lastComment();
		assertEquals(1, c.get("dptype").getAsInt());
		// The server keeps the typed scores as numbers ("7.0" comes back as "7"), the average band
		// as "c3", and the type and WiFi choices as "1"; the fields are joined so that one
		// assertion covers them all.
		assertEquals("8.5 7 9 c3 1 1 鲜辣够味", String.join(" ", c.get("taste_point").getAsString(), c.get("envir_point").getAsString(),
				c.get("service_point").getAsString(), c.get("average").getAsString(), c.get("foodstyle").getAsString(),
				c.get("haswifi").getAsString(), c.get("yjh").getAsString()));
		// The photo came through the environment button, which yields imgtype "1" rather than the
		// food button's "2".
		assertEquals(List.of("1"), picTypes(c));
		// A fresh shop page lists the new review first.
		LinearLayout all = (LinearLayout) shop("1").findViewById(R.id.shopinfo_dpmain_all);
		assertEquals("剁椒鱼头是招牌，环境一般，服务热情", ((TextView) all.getChildAt(0).findViewById(R.id.dp_content)).getText().toString());
	}

	@Test
	public void anonymousReviewsOnlyWithin500mAndUpTo140Characters() {
		at(23.0452, 113.7481); // at shop 3, some 3 km away
		// From there the anonymous option is refused with a range toast and no screen is started;
		// the near position set below is accepted.
		shopinfo far = shop("1");
		click(far, R.id.shopinfo_btn_pl);
		pick("匿名评论");
		assertEquals("你未进入该商家签到范围内！", toast());
		assertNull(shadowOf(far).getNextStartedActivity());
		at(23.0206, 113.7519);
		shopinfo near = shop("1");
		click(near, R.id.shopinfo_btn_pl);
		pick("匿名评论");
		Intent open = shadowOf(near).getNextStartedActivity();
		shopinfo_userdp dp = Robolectric.buildActivity(shopinfo_userdp.class, open).setup().get();
		assertEquals("匿名评论", text(dp, R.id.title_name));
		// The star-rating row is hidden for anonymous reviews.
		assertEquals(View.GONE, dp.findViewById(R.id.ll_star).getVisibility());
		// 141 characters, one over the anonymous limit of 140.
		type(dp, R.id.dp_text, "好".repeat(141));
		click(dp, R.id.btn_fbdp);
		assertEquals("最大字数不能超过140", toast());
		// A new screen from the same intent for the attempt that is accepted.
		dp = Robolectric.buildActivity(shopinfo_userdp.class, open).setup().get();
		type(dp, R.id.dp_text, "路过吃了一碗粉");
		click(dp, R.id.btn_fbdp);
		waitUntil(dp::isFinishing);
		assertEquals("发布成功", toast());
		// An anonymous review is stored with userid -1 for shop 1.
		assertEquals("-1 1", lastComment().get("userid").getAsString() + " " + lastComment().get("shopid").getAsString());
	}

	@Test
	public void fromTheMainScreensCameraAMemberPicksANearbyShop() throws Exception {
		loginAs("1");
		at(23.0206, 113.7519);
		// the intent Index_Menu builds when the camera returns a place photo
		Intent i = new Intent(app, shopinfo_userdp.class).putExtra("userid", "1").putExtra("path", photo("x", "hall").getPath())
				.putExtra("pic_type", "1");
		// The path and pic_type "1" put the photo in the environment grid; with no shopinfo extra,
		// submitting asks where the review should go.
		shopinfo_userdp dp = Robolectric.buildActivity(shopinfo_userdp.class, i).setup().get();
		assertEquals(2, ((AdapterView<?>) dp.findViewById(R.id.gridview_env)).getCount());
		type(dp, R.id.dp_text, "大厅宽敞明亮");
		click(dp, R.id.btn_fbdp);
		// Picking the nearby option calls shop_bynear and lists the results in a titled dialog.
		pick("选择附近商家评论");
		waitForRequest("/api/shop/shop_bynear.php");
		assertEquals("附近商家列表", ((TextView) dialog().findViewById(R.id.dialog_title)).getText().toString());
		pick("湘味小馆");
		dialog().findViewById(R.id.dialog_ok).performClick(); // 是否选择此商家？
		idle();
		waitUntil(dp::isFinishing);
		assertEquals("发布成功", toast());
		JsonObject c = lastComment();
		// shopid 1 is the chosen shop and etype 0 a shop review, unlike the etype 1 of the
		// personal-centre share below.
		assertEquals("1 0", c.get("shopid").getAsString() + " " + c.get("etype").getAsString());
		assertEquals(List.of("1"), picTypes(c)); // a place photo
	}

	@Test
	public void fromTheMainScreensAlbumAnExpertSharesToThePersonalCentre() throws Exception {
		photo("Food", "a");
		photo("Food", "b");
		photo("Trip", "c");
		loginAs("2");
		// the intent Index_Menu builds for the album, food photos
		Intent i = new Intent(app, PhotoAlbumActivity.class).putExtra("pic_type", "0").putExtra("usertype", "zj").putExtra("from", "home");
		// With from "home" and usertype "zj", the grid's sure button opens the expert review
		// screen directly.
		PhotoAlbumActivity album = Robolectric.buildActivity(PhotoAlbumActivity.class, i).setup().get();
		AdapterView<?> folders = (AdapterView<?>) album.findViewById(R.id.album_gridview);
		// Two folders, Food and Trip; Food comes first and its label carries its count of two
		// photos.
		assertEquals(2, folders.getCount());
		TextView name = (TextView) folders.getAdapter().getView(0, null, folders).findViewById(R.id.photoalbum_item_name);
		assertEquals("Food(2)", name.getText().toString());
		folders.performItemClick(null, 0, 0);
		PhotoActivity grid = next(album, PhotoActivity.class);
		AdapterView<?> cells = (AdapterView<?>) grid.findViewById(R.id.photo_gridview);
		// Only cell 1 is picked, so the review grid holds one photo plus the add tile.
		cells.performItemClick(null, 1, 1);
		click(grid, R.id.sure);
		shopinfo_zjdp dp = next(grid, shopinfo_zjdp.class);
		assertEquals(2, ((AdapterView<?>) dp.findViewById(R.id.gridview)).getCount());
		type(dp, R.id.zjdp_taste, "9.0");
		type(dp, R.id.zjdp_env, "8.0");
		type(dp, R.id.zjdp_service, "8.0");
		type(dp, R.id.dp_text, "自己做的家常菜");
		click(dp, R.id.btn_fbdp);
		dialog().findViewById(R.id.dialog_ok).performClick(); // 填写未完整，是否继续发布
		idle();
		// Sharing to the personal centre stores shopid 0 and etype 1; the picture takes imgtype
		// "2" from pic_type "0", and the expert's userid.
		pick("分享到个人中心");
		waitUntil(dp::isFinishing);
		assertEquals("发布成功", toast());
		JsonObject c = lastComment();
		assertEquals("0 1 2", c.get("shopid").getAsString() + " " + c.get("etype").getAsString() + " " + c.get("userid").getAsString());
		JsonObject pic = c.getAsJsonArray("commentpic").get(0).getAsJsonObject();
		assertEquals("2 2", pic.get("imgtype").getAsString() + " " + pic.get("userid").getAsString());
	}

	@Test
	public void noShopNearABadReplyOrNoPositionEndTheSearchWithAMessage() {
		loginAs("1");
		at(22.9, 113.5);
		// Three passes that all must end with the same toast and an open screen: at k 0 no shop is
		// near this position, at k 1 shop_bynear answers with an HTML page instead of data, and at
		// k 2 there is no last known position.
		for (int k = 0; k < 3; k++) {
			// Resetting toasts lets each pass read only its own message.
			ShadowToast.reset();
			if (k == 1) server.on("/api/shop/shop_bynear.php", p -> "<html>error</html>");
			if (k == 2) shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
			shopinfo_userdp dp = Robolectric.buildActivity(shopinfo_userdp.class, new Intent(app, shopinfo_userdp.class)).setup().get();
			type(dp, R.id.dp_text, "找不到店");
			click(dp, R.id.btn_fbdp);
			pick("选择附近商家评论");
			// The dialog open after the pick is the loading dialog; its closing marks the end of
			// the search.
			Dialog loading = dialog();
			waitUntil(() -> !loading.isShowing());
			assertEquals("当前签到范围内未找到商家", toast());
			assertFalse(dp.isFinishing());
		}
	}

	@Test
	public void refusals() throws Exception {
		loginAs("1");
		// Passed as the shopinfo extra, so that these reviews are for shop 1.
		com.norsarel.models.ShopInfo shop = new com.norsarel.models.ShopInfo();
		shop.setShopid(1);
		Intent user = new Intent(app, shopinfo_userdp.class).putExtra("shopinfo", shop);
		shopinfo_userdp dp = Robolectric.buildActivity(shopinfo_userdp.class, user).setup().get();
		click(dp, R.id.btn_fbdp);
		assertEquals("评论内容不能为空", toast());
		// at most 9 photos in a regular review
		for (int i = 0; i < 10; i++) photo("Camera", "p" + i);
		click(dp, R.id.camera_taste);
		pick("相册");
		PhotoAlbumActivity album = next(dp, PhotoAlbumActivity.class);
		((AdapterView<?>) album.findViewById(R.id.album_gridview)).performItemClick(null, 0, 0);
		PhotoActivity grid = next(album, PhotoActivity.class);
		for (int i = 0; i < 10; i++) ((AdapterView<?>) grid.findViewById(R.id.photo_gridview)).performItemClick(null, i, i);
		click(grid, R.id.sure);
		assertEquals("最多只能上传9张图片", toast());
		assertNull(shadowOf(grid).getNextStartedActivity());

		// Empty scores give the incomplete-form toast and a taste score of 12 the over-ten toast;
		// neither attempt reaches comment_add.
		loginAs("2");
		Intent expert = new Intent(app, shopinfo_zjdp.class).putExtra("shopinfo", shop);
		shopinfo_zjdp zj = Robolectric.buildActivity(shopinfo_zjdp.class, expert).setup().get();
		type(zj, R.id.dp_text, "没打分");
		click(zj, R.id.btn_fbdp);
		assertEquals("信息不完整", toast());
		zj = Robolectric.buildActivity(shopinfo_zjdp.class, expert).setup().get();
		type(zj, R.id.dp_text, "分数太高");
		type(zj, R.id.zjdp_taste, "12");
		type(zj, R.id.zjdp_env, "8.0");
		type(zj, R.id.zjdp_service, "8.0");
		click(zj, R.id.btn_fbdp);
		assertEquals("美食分数在十分以内", toast());
		assertFalse(server.requests.contains("/api/comment/comment_add.php"));

		// a photo the server refuses: the review stays, the screen says so
		server.on("/api/comment/comment_img_add.php", p -> "false");
		zj = Robolectric.buildActivity(shopinfo_zjdp.class, expert.putExtra("path", photo("x", "y").getPath()).putExtra("pic_type", "0")).setup().get();
		type(zj, R.id.dp_text, "照片传不上去");
		type(zj, R.id.zjdp_taste, "8.0");
		type(zj, R.id.zjdp_env, "8.0");
		type(zj, R.id.zjdp_service, "8.0");
		click(zj, R.id.btn_fbdp);
		// Confirms the dialog shown before publishing so that the post goes ahead.
		dialog().findViewById(R.id.dialog_ok).performClick();
		idle();
		waitForRequest("/api/comment/comment_img_add.php");
		waitUntil(() -> "图片上传失败".equals(toast()));
		assertFalse(zj.isFinishing());
		assertEquals("照片传不上去", lastComment().get("content").getAsString());
	}

	/** Starts a tab's screen from the intent the drafts box gave it (the TabHost does so on a device) and waits for its list. */
	@SuppressWarnings("unchecked")
	static ListView tab(draftbox box, String tag) throws Exception {
		// The TabHost shadow holds each spec's content intent without starting it, so the test
		// builds that activity from the intent's class name and waits until its notice_list has an
		// adapter.
		Intent i = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(box.getTabHost()).getSpecByTag(tag))).getContentAsIntent();
		ListView list = (ListView) Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get().findViewById(R.id.notice_list);
		waitUntil(() -> list.getAdapter() != null);
		return list;
	}

	static void back(Activity a) {
		// Sends only a back key-down straight to onKeyDown, which is enough for the review screens
		// to ask whether to save a draft.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void draftsAreSavedOnBackAndEvery15sAndReopenFromTheDraftsBox() throws Exception {
		com.norsarel.models.ShopInfo shop = new com.norsarel.models.ShopInfo();
		shop.setShopid(1);
		loginAs("2");
		// The expert draft for shop 1 holds a one-line summary and a taste score and is saved
		// through the back dialog.
		shopinfo_zjdp zj = Robolectric.buildActivity(shopinfo_zjdp.class, new Intent(app, shopinfo_zjdp.class).putExtra("shopinfo", shop)).setup().get();
		type(zj, R.id.dp_textyjh, "鲜辣够味");
		type(zj, R.id.zjdp_taste, "8.5");
		back(zj);
		assertEquals("是否保存草稿？", ((TextView) dialog().findViewById(R.id.dialog_content)).getText().toString());
		dialog().findViewById(R.id.dialog_ok).performClick();
		assertTrue(zj.isFinishing());
		loginAs("1");
		org.robolectric.android.controller.ActivityController<shopinfo_userdp> dpScreen = Robolectric.buildActivity(shopinfo_userdp.class,
				new Intent(app, shopinfo_userdp.class).putExtra("shopinfo", shop)).setup();
		shopinfo_userdp dp = dpScreen.get();
		type(dp, R.id.dp_text, "写了一半");
		// Pausing and resuming, as a trip to the album would, must keep the autosave timer
		// running; after 15 seconds of looper time the save toast appears.
		dpScreen.pause().resume(); // back from the album: the autosave goes on
		ShadowToast.reset();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		assertEquals("已保存到草稿箱…", toast());
		back(dp);
		dialog().findViewById(R.id.dialog_ok).performClick(); // the same draft, kept once
		com.norsarel.sqlite.boxcache_op db = new com.norsarel.sqlite.boxcache_op(app);
		// cache_list("1") and cache_list("2") each hold one draft. The expert draft shows under
		// the "shop" tab and the half-written review under "comment". Deleting that review empties
		// "2", which then reads as null rather than as an empty list.
		assertEquals(1, db.cache_list("1").size());
		assertEquals(1, db.cache_list("2").size());

		draftbox box = Robolectric.buildActivity(draftbox.class, new Intent(app, draftbox.class)).setup().get();
		ListView shops = tab(box, "shop");
		View row = shops.getAdapter().getView(0, null, shops);
		assertEquals("鲜辣够味", ((TextView) row.findViewById(R.id.df_item)).getText().toString());
		((RadioButton) box.findViewById(R.id.letter)).setChecked(true);
		assertEquals("comment", box.getTabHost().getCurrentTabTag());
		ListView reviews = tab(box, "comment");
		View review = reviews.getAdapter().getView(0, null, reviews);
		assertEquals("写了一半", ((TextView) review.findViewById(R.id.df_item)).getText().toString());
		review.findViewById(R.id.df_del).performClick();
		assertEquals(0, reviews.getAdapter().getCount());
		assertNull(db.cache_list("2"));

		loginAs("2");
		// The row was built before the delete and still opens its draft for expert user 2. The
		// started intent is read from the application's shadow, and the reopened expert screen
		// refills the summary and taste fields from the draft.
		row.findViewById(R.id.df_item).performClick();
		Intent open = shadowOf((android.app.Application) app).getNextStartedActivity();
		assertEquals(shopinfo_zjdp.class.getName(), open.getComponent().getClassName());
		shopinfo_zjdp again = Robolectric.buildActivity(shopinfo_zjdp.class, open).setup().get();
		assertEquals("鲜辣够味 8.5", text(again, R.id.dp_textyjh) + " " + text(again, R.id.zjdp_taste));
	}

	@Test
	public void newProductNeedsANameThenAddsTheShop() {
		// This form has an address but no name, so submit is refused before any shop_add request.
		shopinfo_add a = Robolectric.buildActivity(shopinfo_add.class, new Intent(app, shopinfo_add.class)).setup().get();
		waitForRequest("/api/shop/shop_type.php");
		type(a, R.id.add_address, "东城区新街1号");
		click(a, R.id.add_submit);
		assertEquals("请输入商家名称", toast());
		assertFalse(server.requests.contains("/api/shop/shop_add.php"));
		a = Robolectric.buildActivity(shopinfo_add.class, new Intent(app, shopinfo_add.class)).setup().get();
		// A second screen makes a second shop_type request; waiting for a count of 2 makes sure
		// its type list has loaded before picking.
		waitUntil(() -> server.requests.stream().filter("/api/shop/shop_type.php"::equals).count() == 2);
		// An effectively final copy of a for the lambda below, since a was reassigned.
		shopinfo_add b = a;
		type(a, R.id.add_name, "老街糖水铺");
		click(a, R.id.rl_add_type);
		pick("粤菜");
		click(a, R.id.rl_add_avespend);
		pick("20-50");
		type(a, R.id.add_address, "东城区新街1号");
		type(a, R.id.add_tel, "0769-22110009");
		type(a, R.id.add_zpc, "双皮奶第二份半价");
		click(a, R.id.add_submit);
		waitUntil(b::isFinishing);
		assertEquals("提交成功", toast());
		JsonArray shops = server.list("shops");
		JsonObject s = shops.get(shops.size() - 1).getAsJsonObject();
		// The chosen type is stored as type "2" and the 20-50 band as "c2", next to the typed
		// name, phone and offer fields.
		assertEquals("老街糖水铺 2 粤菜 c2 0769-22110009 双皮奶第二份半价", String.join(" ", s.get("shopname").getAsString(), s.get("type").getAsString(),
				s.get("foodname").getAsString(), s.get("averagename").getAsString(), s.get("tel").getAsString(), s.get("zpctitles").getAsString()));
	}
}
