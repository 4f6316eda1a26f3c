/*
 * Robolectric tests for the friends list, member search, the invite to eat, private messages and
 * the message centre, each run against the harness's fake HTTP server. Each test builds a screen
 * with Robolectric, clicks views and waits for the named API paths to be answered. It then checks
 * screen text, started intents and the records in the server's friends, notices and letters lists.
 * Those lists, the login set by loginAs and the norsarel.server system property are shared state
 * that tests change. A step that is answered asynchronously must be waited for before its result
 * is asserted.
 */
package com.norsarel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocalActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsarel.models.ShopInfo;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.view.AppHarness;
import com.norsarel.view.Index_Menu;
import com.norsarel.view.LetterActivity;
import com.norsarel.view.MessageActivity;
import com.norsarel.view.NoticeActivity;
import com.norsarel.view.R;
import com.norsarel.view.shopinfo;
import com.norsarel.view.shopinfo_map;
import com.norsarel.view.webview;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Friends with the phone book, member search, invite to eat, private messages, the message centre. */
public class FriendsTest extends AppHarness {
	/** The phone book Robolectric's contacts provider serves: name, number as typed, sort key, contact id. */
	static Object[][] phoneBook = { { "老王", "+86 138 0000 0002", "LAO 老 WANG 王", "8" },
			{ "李四", "139-0000-0009", "LI 李 SI 四", "7" } };

	/**
	 * Fake contacts provider: query ignores the uri, selection, arguments and order and returns
	 * every phoneBook row under the caller's projection. The projection must therefore name
	 * exactly four columns in phoneBook's order, or MatrixCursor.addRow throws
	 * IllegalArgumentException.
	 */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (Object[] row : phoneBook) c.addRow(row);
			return c;
		}
		/**
		 * The write methods change nothing: inserts yield null, and deletes and updates report
		 * zero rows.
		 */
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String sel, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String sel, String[] args) { return 0; }
	}

	/** Row i of a list as its adapter makes it (listeners bound). */
	static View row(ListView list, int i) {
		// A null convertView makes the adapter build a new view on each call, so the result is not
		// the view the ListView shows. Checks made after a click see a change only if the click
		// handler edits that same view or the adapter's data.
		return list.getAdapter().getView(i, null, list);
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
	}

	/**
	 * Counts the rows whose field equals value as a string. Every row must carry the field, since
	 * a missing one gives null from get and a NullPointerException from getAsString.
	 */
	static int count(Iterable<JsonElement> rows, String field, String value) {
		int n = 0;
		for (JsonElement e : rows) if (e.getAsJsonObject().get(field).getAsString().equals(value)) n++;
		return n;
	}

	/**
	 * Returns the first friends record going from uid to fuid, so direction matters: ("1","3") and
	 * ("3","1") are different records. Null means no record, and callers that chain get on the
	 * result would then fail.
	 */
	JsonObject relation(String uid, String fuid) {
		for (JsonElement e : server.list("friends")) {
			JsonObject f = e.getAsJsonObject();
			if (f.get("uid").getAsString().equals(uid) && f.get("fuid").getAsString().equals(fuid)) return f;
		}
		return null;
	}

	/** The friends list opened from the slide menu ("喜欢"): friend_get, then the phone book checked; 1 s later the list. */
	UserBooks openBooks(Intent intent) {
		// The provider must be registered before the activity is built, because the screen reads
		// the phone book while loading. The waits follow the server order, friend_get and then
		// user_batcheck. Idling the main looper for one second runs the delayed step that fills
		// the list.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		UserBooks books = Robolectric.buildActivity(UserBooks.class, intent).setup().get();
		waitForRequest("/api/friend/friend_get.php");
		waitForRequest("/api/user/user_batcheck.php");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return books;
	}

	/** Waits until the server has answered the path n times. */
	void waitForCalls(String path, int n) {
		// Counts entries in server.requests equal to path, then waits once more on that path. With
		// n = 2 this returns only after a second call, and using >= means extra calls do not stall
		// it.
		waitUntil(() -> server.requests.stream().filter(path::equals).count() >= n);
		waitForRequest(path);
	}

	/** The main screen's slide menu, from the menu button of its first tab. */
	static View openMenu(Index_Menu main) {
		// Reads Index_Menu's private field "manager" by reflection, so renaming that field breaks
		// this at run time. Tab "A" holds the menu button, and the menu is the app's latest popup
		// window.
		LocalActivityManager tabs = ReflectionHelpers.getField(main, "manager");
		tabs.getActivity("A").findViewById(R.id.gomenu).performClick();
		return shadowOf(app()).getLatestPopupWindow().getContentView();
	}

	MessageActivity openMessages() {
		return Robolectric.buildActivity(MessageActivity.class, new Intent(app(), MessageActivity.class)).setup().get();
	}

	@Test
	public void friendsAndPhoneBookMembersGetMessagesNonMembersAnSmsInvite() {
		loginAs("1");
		// Three rows are expected: the server friend, a phone-book entry whose number matches
		// member 2, and a phone-book entry that is not a member.
		UserBooks books = openBooks(new Intent(app(), UserBooks.class));
		ListView list = (ListView) books.findViewById(R.id.user_books_listview);
		assertEquals(3, list.getAdapter().getCount());
		View friend = row(list, 0), member = row(list, 1), stranger = row(list, 2);
		assertEquals("美食家老王", text(friend, R.id.u_name));
		assertEquals("来自乐享美味", text(friend, R.id.u_from));
		assertEquals("李四", text(stranger, R.id.u_name));
		assertEquals("来自通讯录", text(stranger, R.id.u_from));
		assertEquals(View.VISIBLE, stranger.findViewById(R.id.u_sendsms).getVisibility());
		assertEquals(View.GONE, stranger.findViewById(R.id.u_sendmessage).getVisibility());
		assertEquals(View.VISIBLE, member.findViewById(R.id.u_sendmessage).getVisibility());

		click(friend, R.id.u_sendmessage);
		Intent msg = started(books, UserSendMessage.class);
		assertEquals("2", msg.getStringExtra("touid"));
		assertEquals("美食家老王", msg.getStringExtra("nick"));
		click(member, R.id.u_gotoinfo); // the phone book's +86 138 0000 0002 is member 2
		assertEquals("2", started(books, UserInfo.class).getStringExtra("uid"));
		click(stranger, R.id.u_sendsms);
		Intent sms = shadowOf(books).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The number typed as 139-0000-0009 reaches the SMS intent with its dashes removed, as
		// 13900000009.
		assertEquals("smsto:13900000009", sms.getDataString());

		((TextView) books.findViewById(R.id.ubook_search)).setText("美食");
		// Typing into the search box filters at once: "美食" keeps only the friend's nick, and "LI"
		// keeps only 李四.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("美食家老王", text(row(list, 0), R.id.u_name));
		((TextView) books.findViewById(R.id.ubook_search)).setText("LI");
		assertEquals("李四", text(row(list, 0), R.id.u_name));
		assertEquals(1, list.getAdapter().getCount());

		books.findViewById(R.id.btn_u_newfriend).performClick();
		started(books, userlist.class);
	}

	@Test
	public void membersAreFoundByKeywordPagedByMoreAndAskedToBeFriends() {
		loginAs("1");
		// Adds 11 copies of member 2 with ids 3 to 13 and nicks 吃货3 to 吃货13. The mobile numbers
		// run from 13700000013 (i = 3) to 13700000023 (i = 13), so none repeats.
		for (int i = 3; i <= 13; i++) {
			JsonObject u = server.find("users", "userid", "2").deepCopy();
			u.addProperty("userid", "" + i);
			u.addProperty("nick", "吃货" + i);
			u.addProperty("mobile", "137000000" + (10 + i));
			server.list("users").add(u);
		}
		userlist find = Robolectric.buildActivity(userlist.class, new Intent(app(), userlist.class)).setup().get();
		find.findViewById(R.id.ulist_btn).performClick();
		assertEquals("请输入关键字!", toast());
		// With an empty keyword the screen shows a toast and sends no userlist request.
		assertFalse(server.requests.contains("/api/friend/userlist.php"));

		((TextView) find.findViewById(R.id.ulist_key)).setText("吃货");
		find.findViewById(R.id.ulist_btn).performClick();
		waitForRequest("/api/friend/userlist.php");
		ListView list = (ListView) find.findViewById(R.id.list);
		assertEquals(11, list.getAdapter().getCount()); // 10 and the "more" row
		// Row 10 is the "more" row. Pressing it fetches the second page, where 吃货13 takes index
		// 10, and afterwards no footer remains.
		row(list, 10).findViewById(R.id.bt_load).performClick();
		waitForCalls("/api/friend/userlist.php", 2);
		assertEquals("吃货13", text(row(list, 10), R.id.u_name));
		assertEquals(0, list.getFooterViewsCount());

		View first = row(list, 0);
		first.performClick();
		assertEquals("3", started(find, UserInfo.class).getStringExtra("uid"));
		click(first, R.id.u_sendsms);
		waitForRequest("/api/friend/friend_add.php");
		// Asking for friendship turns the button into a pending label, stores friendstate "0" from
		// 1 to 3, and adds one notice addressed to 3.
		assertEquals("待通过", text(first, R.id.u_sendsms));
		assertEquals("0", relation("1", "3").get("friendstate").getAsString());
		assertEquals(1, count(server.list("notices"), "touid", "3"));
	}

	@Test
	public void friendsAreInvitedToEatAtTheMapsShop() {
		loginAs("1");
		ShopInfo shop = new ShopInfo();
		shop.setShopid(1);
		shop.setShopname("湘味小馆");
		shop.setAddress("南城区鸿福路12号");
		shop.setMainpic(server.base() + "/pic/shop1.png");
		shop.setLatitude("23.0205");
		shop.setLongitude("113.7518");
		// The extra fromMap = 1 with a ShopInfo switches the list to invite mode: only the single
		// friend is shown and the phone book is left out.
		Intent intent = new Intent(app(), UserBooks.class);
		intent.putExtra("shopInfo", shop);
		intent.putExtra("fromMap", 1);
		UserBooks books = openBooks(intent);
		ListView list = (ListView) books.findViewById(R.id.user_books_listview);
		assertEquals(1, list.getAdapter().getCount()); // the friends only, no phone book
		TextView summary = (TextView) books.findViewById(R.id.dateSummary);
		summary.performClick();
		// Confirming with nothing ticked only shows a toast. After one tick the summary reads
		// 约饭(1) and opens the confirm dialog.
		assertEquals("亲,请勾选朋友后再确定约饭~", toast());

		click(row(list, 0), R.id.ubook_checked);
		assertEquals("约饭(1)", summary.getText().toString());
		summary.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_commit).performClick();
		waitForRequest("/api/msg/message_send.php");
		assertEquals("发送成功", toast());
		// The stored letter carries the shop id and address taken from the ShopInfo extra, next to
		// the sender and receiver ids.
		JsonObject letter = server.find("letters", "id", "3");
		assertEquals("2", letter.get("touid").getAsString());
		assertEquals("1", letter.get("fromuid").getAsString());
		assertEquals("1", letter.get("shopid").getAsString());
		assertEquals("南城区鸿福路12号", letter.get("address").getAsString());
	}

	/**
	 * Opens the send screen addressed to member 2, checks the "@"-prefixed title, types the text
	 * and presses send. The activity is returned so the caller can check whether it finished.
	 */
	UserSendMessage writeTo(String text) {
		Intent intent = new Intent(app(), UserSendMessage.class);
		intent.putExtra("touid", "2");
		intent.putExtra("nick", "美食家老王");
		UserSendMessage send = Robolectric.buildActivity(UserSendMessage.class, intent).setup().get();
		assertEquals("@美食家老王", text(send.getWindow().getDecorView(), R.id.title_name));
		((TextView) send.findViewById(R.id.user_sendmsg_text)).setText(text);
		send.findViewById(R.id.btn_u_sendmessage).performClick();
		return send;
	}

	@Test
	public void aPrivateMessageIsSentButNotAnEmptyOne() {
		loginAs("1");
		UserSendMessage empty = writeTo("");
		assertEquals("亲,是否忘记填写内容了", toast());
		// A blank message is stopped on the phone with a toast, and the screen stays open.
		assertFalse(empty.isFinishing());
		UserSendMessage send = writeTo("今晚有空吗");
		waitForRequest("/api/msg/message_send.php");
		assertEquals("发送成功", toast());
		assertTrue(send.isFinishing());
		JsonObject letter = server.find("letters", "descr", "今晚有空吗");
		assertEquals("2", letter.get("touid").getAsString());
		assertEquals("1", letter.get("fromuid").getAsString());
	}

	@Test
	public void aMessageWithoutLoginIsRefusedByTheServer() {
		// No loginAs here, so the server refuses the letter. Its reason is shown after the "发送失败:"
		// prefix, and no letter is stored.
		writeTo("你好");
		waitForRequest("/api/msg/message_send.php");
		assertEquals("发送失败:请先登录", toast());
		assertNull(server.find("letters", "descr", "你好"));
	}

	@Test
	public void theMessageCentreShowsNoticesThenLettersToReplyToDeleteOrOpenOnTheMap() {
		loginAs("1");
		MessageActivity centre = openMessages();
		NoticeActivity notices = (NoticeActivity) centre.getLocalActivityManager().getActivity("notice");
		waitForRequest("/api/msg/public.php");
		// The notices tab is the one shown first, and the ll_notice view is hidden once notices
		// have loaded. Clicking the shop notice opens the shop screen with sid "1".
		assertEquals(View.GONE, centre.findViewById(R.id.ll_notice).getVisibility());
		ListView nl = (ListView) notices.findViewById(R.id.notice_list);
		assertEquals("湘味小馆新店开张", text(row(nl, 0), R.id.notice_title));
		row(nl, 0).performClick();
		assertEquals("1", started(notices, shopinfo.class).getStringExtra("sid"));

		centre.findViewById(R.id.letter).performClick();
		LetterActivity letters = (LetterActivity) centre.getLocalActivityManager().getActivity("letter");
		waitForRequest("/api/msg/message.php");
		ListView ll = (ListView) letters.findViewById(R.id.letter_list);
		assertEquals(2, ll.getAdapter().getCount());
		View mine = row(ll, 0), invite = row(ll, 1);
		assertEquals("美食家老王", text(mine, R.id.letter_sender));
		assertEquals("周末一起去吃剁椒鱼头吧", text(mine, R.id.letter_descr));
		// A letter without a shop hides its detail_enter button. The shop invite shows that
		// button, which opens the map with the ShopInfo, but hides its delete button.
		assertEquals(View.GONE, mine.findViewById(R.id.detail_enter).getVisibility());
		click(invite, R.id.detail_enter);
		Intent map = started(letters, shopinfo_map.class);
		assertEquals("湘味小馆", ((ShopInfo) map.getSerializableExtra("shopInfo")).getShopname());
		assertEquals(View.GONE, invite.findViewById(R.id.delete).getVisibility());

		click(mine, R.id.reply);
		Intent reply = started(letters, UserSendMessage.class);
		assertEquals("2", reply.getStringExtra("touid"));
		assertEquals("美食家老王", reply.getStringExtra("nick"));
		click(mine, R.id.delete);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok).performClick();
		// Deletion is answered asynchronously, so the test waits for the toast. Then letter 2 is
		// gone from the server and the list shrinks from 2 rows to 1.
		waitUntil(() -> "删除成功".equals(toast()));
		assertNull(server.find("letters", "id", "2"));
		assertEquals(1, ll.getAdapter().getCount());
	}

	@Test
	public void aFailedLoadOffersToRetryAndNoLettersShowTheTip() {
		loginAs("2");
		// The server address is a JVM-wide property. It must be set back to server.base() before
		// the retry, both so the retry reaches the fake server and so later code is not left
		// pointing at a dead port.
		System.setProperty("norsarel.server", "http://127.0.0.1:1"); // nothing listens there
		MessageActivity centre = openMessages();
		NoticeActivity notices = (NoticeActivity) centre.getLocalActivityManager().getActivity("notice");
		View failed = notices.findViewById(R.id.rl_loadfalse);
		waitUntil(() -> failed.getVisibility() == View.VISIBLE);
		assertEquals("加载数据失败", toast());
		System.setProperty("norsarel.server", server.base());
		failed.performClick();
		waitForRequest("/api/msg/public.php");
		assertEquals(View.GONE, failed.getVisibility());
		assertEquals(1, ((ListView) notices.findViewById(R.id.notice_list)).getAdapter().getCount());

		centre.findViewById(R.id.letter).performClick();
		LetterActivity letters = (LetterActivity) centre.getLocalActivityManager().getActivity("letter");
		waitForRequest("/api/msg/message.php");
		// Member 2 has no letters, so the empty tip shows and the loading view is hidden.
		assertEquals(View.VISIBLE, letters.findViewById(R.id.empty_tip).getVisibility());
		assertEquals(View.GONE, letters.findViewById(R.id.letter_loading).getVisibility());
	}

	@Test
	public void aFriendRequestIsAcceptedOrRefusedInTheNotices() throws Exception {
		// Clearing the friends list removes any existing relation, so both requests start fresh.
		// User 3 is a copy of member 2 with its own id and mobile.
		server.list("friends").asList().clear();
		JsonObject third = server.find("users", "userid", "2").deepCopy();
		third.addProperty("userid", "3");
		third.addProperty("mobile", "13800000003");
		server.list("users").add(third);
		loginAs("1"); // 1 finds 2 and asks; 3 asks too
		userlist find = Robolectric.buildActivity(userlist.class, new Intent(app(), userlist.class)).setup().get();
		((TextView) find.findViewById(R.id.ulist_key)).setText("13800000002");
		find.findViewById(R.id.ulist_btn).performClick();
		waitForRequest("/api/friend/userlist.php");
		ListView found = (ListView) find.findViewById(R.id.list);
		assertEquals(1, found.getAdapter().getCount());
		click(row(found, 0), R.id.u_sendsms);
		waitForRequest("/api/friend/friend_add.php");
		// Sends user 3's request to member 2 with a direct HTTP GET to the fake server, without
		// going through the UI.
		new URL(server.base() + "/api/friend/friend_add.php?uid=3&fuid=2").openStream().close();

		loginAs("2");
		NoticeActivity notices = (NoticeActivity) openMessages().getLocalActivityManager().getActivity("notice");
		waitForRequest("/api/msg/public.php");
		ListView nl = (ListView) notices.findViewById(R.id.notice_list);
		// Seen by member 2, user 3's request is row 0 and user 1's is row 1. The title of user 1's
		// request quotes the requester's mobile number.
		View fromThree = row(nl, 0), fromOne = row(nl, 1);
		assertEquals("【加好友】13800000001想添加你为好友...", text(fromOne, R.id.notice_title));
		click(fromOne, R.id.agree);
		waitUntil(() -> "添加好友成功".equals(toast()));
		// Agreeing sets friendstate 1 on the record from 1 to 2, and a freshly built row shows the
		// used mark. Refusing sets friendstate 2 on the record from 3 to 2 and marks 3's notice as
		// read.
		assertEquals("1", relation("1", "2").get("friendstate").getAsString());
		assertEquals(View.VISIBLE, row(nl, 1).findViewById(R.id.used_img).getVisibility());
		click(fromThree, R.id.refuse);
		waitUntil(() -> "拒绝好友成功".equals(toast()));
		assertEquals("2", relation("3", "2").get("friendstate").getAsString());
		assertEquals("1", server.find("notices", "friendid", "3").get("isread").getAsString());
	}

	@Test
	public void aNoticeOpensOnlyWhatItsTagNames() {
		loginAs("1");
		// Two extra notices for user 1 are added. One has tag "url" with a tag_url, and the other
		// has no tag but does have a tag_shopid, which on its own opens nothing.
		server.list("notices").add(JsonParser.parseString("{\"id\":\"2\",\"touid\":\"1\",\"title\":\"活动\","
				+ "\"descr\":\"\",\"friendid\":\"\",\"eventtype\":\"0\",\"frimobile\":\"\",\"isread\":\"0\","
				+ "\"addtime\":\"2026-12-03 10:00:00\",\"tag\":\"url\",\"tag_url\":\"http://203.0.113.10/hd.php\",\"tag_shopid\":\"2\"}"));
		server.list("notices").add(JsonParser.parseString("{\"id\":\"3\",\"touid\":\"1\",\"title\":\"公告\","
				+ "\"descr\":\"\",\"friendid\":\"\",\"eventtype\":\"0\",\"frimobile\":\"\",\"isread\":\"0\","
				+ "\"addtime\":\"2026-12-03 11:00:00\",\"tag_shopid\":\"2\"}"));
		NoticeActivity notices = (NoticeActivity) openMessages().getLocalActivityManager().getActivity("notice");
		waitForRequest("/api/msg/public.php");
		ListView nl = (ListView) notices.findViewById(R.id.notice_list);
		row(nl, 0).performClick(); // no tag: nothing opens
		assertNull(shadowOf(notices).getNextStartedActivity());
		row(nl, 1).performClick();
		// The tagged notice opens the web view with its tag_url, not the shop named by its
		// tag_shopid.
		assertEquals("http://203.0.113.10/hd.php", started(notices, webview.class).getStringExtra("url"));
	}

	@Test
	public void thePhoneBookIsSearchedAndTicked() {
		// The ContactList screen is tested without logging in and reads only the fake provider.
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		ContactList contacts = Robolectric.buildActivity(ContactList.class).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.listView_contact);
		assertEquals(2, list.getAdapter().getCount());
		View wang = row(list, 0);
		// The letter header comes from the first letter of the sort key, here L for LAO. The
		// number +86 138 0000 0002 is shown without its country code and spaces, as 13800000002.
		assertEquals("L", text(wang, R.id.alpha));
		assertEquals("13800000002", text(wang, R.id.phoneNumber));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.alpha).getVisibility()); // also under L
		click(wang, R.id.checked);
		assertEquals("1 people selected", text(contacts.getWindow().getDecorView(), R.id.textSummary));
		((TextView) contacts.findViewById(R.id.textSearch)).setText("LI");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("李四", text(row(list, 0), R.id.name));
		// populateItems creates the list's child views so that performItemClick has a row to
		// click. Clicking 李四 opens the contact URI built from its contact id, 7.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		assertEquals("content://com.android.contacts/contacts/7", shadowOf(contacts).getNextStartedActivity().getDataString());
	}

	@Test
	public void theMenuBadgeCountsMessagesUntilTheCentreIsOpened() {
		loginAs("1");
		Index_Menu main = Robolectric.buildActivity(Index_Menu.class, new Intent(app(), Index_Menu.class)).setup().get();
		View menu = openMenu(main);
		waitForRequest("/api/msg/message_count.php");
		assertEquals(View.VISIBLE, menu.findViewById(R.id.ll_tip).getVisibility());
		// After opening the message centre, the count of 3 is saved in the preferences file
		// message_total1. When the menu is opened again, a second count equal to the saved total
		// hides the badge.
		assertEquals("3", text(menu, R.id.message_tip)); // two letters and a notice
		menu.findViewById(R.id.slidemenu_7).performClick();
		started(main, MessageActivity.class);
		assertEquals(3, new SharedPreferencesUtils(app(), "message_total1").loadIntSharedPreference("message_total"));

		View again = openMenu(main);
		waitForCalls("/api/msg/message_count.php", 2);
		assertEquals(View.GONE, again.findViewById(R.id.ll_tip).getVisibility());
		// Item 6 opens the friends list once the user is logged in.
		again.findViewById(R.id.slidemenu_6).performClick();
		assertEquals(UserBooks.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void friendsAndMessagesAskToLogInFirst() {
		// Logged out, both menu items only show the login question and start no activity, and no
		// message_count request is sent.
		Index_Menu main = Robolectric.buildActivity(Index_Menu.class, new Intent(app(), Index_Menu.class)).setup().get();
		for (int item : new int[] { R.id.slidemenu_6, R.id.slidemenu_7 }) {
			openMenu(main).findViewById(item).performClick();
			assertEquals("是否现在登录？", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_content));
			assertNull(shadowOf(main).getNextStartedActivity());
		}
		assertFalse(server.requests.contains("/api/msg/message_count.php"));
	}
}
