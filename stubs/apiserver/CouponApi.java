/*
 * Stand-in API server: endpoints of coupons, e-tickets and points (see ApiServer).
 * State: "coupons" {couponid, shopid, shops [ids of the shops that accept it], coupontype "1" coupon with code /
 * "2" e-ticket / "6", cptype, title, contents, tit, tit2, text_n, startdate, enddate, addtime, limitnum (per user),
 * stock (-1 unlimited), viewnum, yhimage, isbuy "1" paid (buy_price, buy_sstui, buy_gqtui), eventid (e-tickets)};
 * "ecoupon_events" {eventid, showtitle, showtext, winrate (0..1, the chance of a draw)};
 * "owned" (a coupon a user holds) {ownerid, userid, cpid, shopid, yzcode, isused "0"/"1", state 1 valid / 2 refund
 * asked, isbuy, price, gettime, usetime, useshopid, givefrom}; "orders" {orderid, userid, cpid, shopid, num, price,
 * paid}; "draws" {userid, eventid, time (ms)}: the last draw, which starts the 4-hour wait.
 * A coupon's favourite is the user's event {eventtype "4", eid} (users[].events).
 * A shop's QR code is the URL http://203.0.113.10/api/shop/shop_qrcode.php?sid=SHOPID.
 */
package apiserver;

import static apiserver.ApiServer.get;
import static apiserver.ApiServer.now;
import static apiserver.ApiServer.state;
import static apiserver.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

class CouponApi {
	static final int WAIT = 4 * 60 * 60;
	static final Random RANDOM = new Random();

	static void register(ApiServer s) {
		s.on("/api/coupon/coupon_get.php", p -> detail(s, p));
		s.on("/api/shop/shop_yh_all.php", p -> shops(s, p));
		s.on("/api/shop/shop_yh_get.php", p -> claim(s, p));
		s.on("/api/coupon/coupon_use.php", p -> use(s, p));
		s.on("/api/coupon/order_return.php", p -> refund(s, p));
		s.on("/api/coupon/getcoupon_by.php", p -> mine(s, p));
		s.on("/api/coupon/coupon_owner.php", p -> owner(s, p));
		s.on("/api/coupon/coupon_islike.php", p -> state(like(s, p.get("userid"), p.get("eid")) != null));
		s.on("/api/msg/userevent_cplikeremove.php", p -> {
			JsonObject u = s.find("users", "userid", str(p.get("userid"))), like = like(s, p.get("userid"), p.get("eid"));
			return state(like != null && u.getAsJsonArray("events").remove(like));
		});
		s.on("/api/coupon/ecoupon_list.php", p -> tickets(s, p));
		s.on("/api/coupon/ecoupon_draw.php", p -> draw(s, p));
		s.on("/api/coupon/coupon_give.php", p -> give(s, p));
		s.on("/api/coupon/coupon_order.php", p -> order(s, p));
		s.on("/api/coupon/order_paid.php", p -> paid(s, p));
		s.on("/api/shop/shop_qrcode.php", p -> qrcode(s, p));
	}

	/** Favourite a coupon (msg/userevent_add.php with eventtype 4, whose path ShopApi has). */
	static Object addLike(ApiServer s, Map<String, String> p) {
		JsonObject u = s.find("users", "userid", str(p.get("userid")));
		if (u == null || s.find("coupons", "couponid", str(p.get("eid"))) == null) return state(false);
		if (like(s, p.get("userid"), p.get("eid")) == null) {
			if (!u.has("events")) u.add("events", new JsonArray());
			JsonObject e = new JsonObject();
			e.addProperty("eventtype", "4");
			e.addProperty("eid", str(p.get("eid")));
			e.addProperty("addtime", now());
			u.getAsJsonArray("events").add(e);
		}
		return state(true);
	}

	static JsonObject like(ApiServer s, String userid, String eid) {
		JsonObject u = s.find("users", "userid", str(userid));
		if (u != null && u.has("events")) for (JsonElement e : u.getAsJsonArray("events"))
			if (get(e.getAsJsonObject(), "eventtype").equals("4") && get(e.getAsJsonObject(), "eid").equals(str(eid))) return e.getAsJsonObject();
		return null;
	}

	/** The coupon with the user's unused copy of it (ishave, ownerid, yzcode) and the shop it is shown for. */
	static Object detail(ApiServer s, Map<String, String> p) {
		JsonObject c = s.find("coupons", "couponid", str(p.get("cpid")));
		if (c == null) return fail("优惠券不存在");
		c.addProperty("viewnum", c.get("viewnum").getAsInt() + 1);
		JsonObject o = c.deepCopy();
		o.remove("shops");
		o.addProperty("shopqty", c.getAsJsonArray("shops").size());
		JsonObject mine = held(s, str(p.get("userid")), get(c, "couponid"));
		o.addProperty("ishave", mine == null ? 0 : 1);
		o.addProperty("ownerid", mine == null ? "" : get(mine, "ownerid"));
		o.addProperty("yzcode", mine == null ? "" : get(mine, "yzcode"));
		o.addProperty("islike", like(s, p.get("userid"), get(c, "couponid")) == null ? 0 : 1);
		String sid = accepts(c, str(p.get("shopid"))) ? str(p.get("shopid")) : get(c, "shopid");
		JsonObject shop = s.find("shops", "shopid", sid);
		JsonObject data = new JsonObject();
		data.addProperty("shopid", Integer.parseInt(sid));
		for (String k : new String[] { "shopname", "address", "tel", "longitude", "latitude", "mainpic" }) data.addProperty(k, get(shop, k));
		o.add("shopdata", data);
		o.addProperty("shopid", sid);
		return o;
	}

	/** The other shops that accept the coupon; without shopid, the coupon's own shop comes first. */
	static Object shops(ApiServer s, Map<String, String> p) {
		JsonObject c = s.find("coupons", "couponid", str(p.get("cpid")));
		JsonArray out = new JsonArray();
		if (c == null) return ApiServer.result(out);
		List<String> ids = new ArrayList<String>();
		ids.add(get(c, "shopid"));
		for (JsonElement e : c.getAsJsonArray("shops")) if (!ids.contains(e.getAsString())) ids.add(e.getAsString());
		for (String id : ids) {
			JsonObject shop = s.find("shops", "shopid", id);
			if (shop == null || id.equals(p.get("shopid"))) continue;
			JsonObject o = new JsonObject();
			for (String k : new String[] { "address", "shopname", "latitude", "longitude", "mainpic", "townname" }) o.addProperty(k, get(shop, k));
			o.addProperty("shopid", Integer.parseInt(id));
			o.addProperty("yhstr", get(c, "title"));
			out.add(o);
		}
		return ApiServer.result(out);
	}

	/** Claim getqty free coupons for the user with the mobile given: within the stock and the per-user limit. */
	static Object claim(ApiServer s, Map<String, String> p) {
		JsonObject u = s.find("users", "mobile", str(p.get("mobile")));
		JsonObject c = s.find("coupons", "couponid", str(p.get("cpid")));
		int qty;
		try {
			qty = Integer.parseInt(str(p.get("getqty")));
		} catch (NumberFormatException e) {
			qty = 0;
		}
		if (u == null) return fail("手机号未注册");
		if (c == null || expired(c)) return fail("优惠券已过期");
		if ("1".equals(get(c, "isbuy"))) return fail("本优惠券需购买");
		int stock = c.get("stock").getAsInt();
		if (qty < 1 || stock != -1 && stock < qty) return fail("优惠券库存不足");
		int had = 0;
		for (JsonObject o : rows(s, "owned")) if (get(o, "userid").equals(get(u, "userid")) && get(o, "cpid").equals(get(c, "couponid"))) had++;
		if (had + qty > c.get("limitnum").getAsInt()) return fail("您已领取过该优惠券");
		hand(s, get(u, "userid"), c, qty, "0", "0");
		return state(true);
	}

	/** Gives the user qty copies of the coupon, each with its own code, and takes them from the stock. */
	static void hand(ApiServer s, String userid, JsonObject c, int qty, String isbuy, String price) {
		for (int i = 0; i < qty; i++) {
			JsonObject o = new JsonObject();
			String id = nextId(s);
			o.addProperty("ownerid", id);
			o.addProperty("userid", userid);
			o.addProperty("cpid", get(c, "couponid"));
			o.addProperty("shopid", get(c, "shopid"));
			o.addProperty("yzcode", String.format("%02d%04d", Integer.parseInt(get(c, "couponid")) % 100, 1000 + Integer.parseInt(id)));
			o.addProperty("isused", "0");
			o.addProperty("state", 1);
			o.addProperty("isbuy", isbuy);
			o.addProperty("price", price);
			o.addProperty("gettime", now());
			o.addProperty("usetime", "");
			o.addProperty("useshopid", "");
			s.list("owned").add(o);
		}
		int stock = c.get("stock").getAsInt();
		if (stock != -1) c.addProperty("stock", stock - qty);
	}

	/** Use a held coupon once, at a shop that accepts it (its own shop when none is given). */
	static Object use(ApiServer s, Map<String, String> p) {
		JsonObject o = s.find("owned", "ownerid", str(p.get("ownerid")));
		String userid = str(p.get("userid")), sid = str(p.get("shopid"));
		if (o == null || !userid.isEmpty() && !get(o, "userid").equals(userid)) return fail("优惠券不存在");
		if (!"0".equals(get(o, "isused")) || o.get("state").getAsInt() != 1) return fail("优惠券已使用");
		JsonObject c = s.find("coupons", "couponid", get(o, "cpid"));
		if (expired(c)) return fail("优惠券已过期");
		if (sid.isEmpty()) sid = get(c, "shopid");
		if (!accepts(c, sid)) return fail("本店不适用该优惠券");
		o.addProperty("isused", "1");
		o.addProperty("usetime", now());
		o.addProperty("useshopid", sid);
		return state(true);
	}

	/** Ask for the money back for an unused bought coupon: it goes to the Return tab (state 2). */
	static Object refund(ApiServer s, Map<String, String> p) {
		JsonObject o = s.find("owned", "ownerid", str(p.get("logid")));
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("state", 0);
		if (o == null || !get(o, "userid").equals(str(p.get("userid"))) || !"1".equals(get(o, "isbuy"))) r.put("str", "该优惠券不能退款");
		else if (!"0".equals(get(o, "isused"))) r.put("str", "优惠券已使用，不能退款");
		else if (o.get("state").getAsInt() != 1) r.put("str", "已申请过退款");
		else {
			o.addProperty("state", 2);
			o.addProperty("returntime", now());
			r.put("state", 1);
			r.put("str", "退款申请已提交，5-7个工作日原路退回");
		}
		return r;
	}

	/** The user's coupons (of one shop when shopid is given), newest first. */
	static Object mine(ApiServer s, Map<String, String> p) {
		String uid = str(p.get("id")), sid = str(p.get("shopid"));
		JsonObject u = s.find("users", "userid", uid);
		JsonArray out = new JsonArray();
		List<JsonObject> all = rows(s, "owned");
		for (int i = all.size() - 1; i >= 0; i--) {
			JsonObject o = all.get(i);
			JsonObject c = s.find("coupons", "couponid", get(o, "cpid"));
			if (!get(o, "userid").equals(uid) || c == null || !sid.isEmpty() && !accepts(c, sid)) continue;
			JsonObject shop = s.find("shops", "shopid", get(o, "shopid"));
			String used = s.find("shops", "shopid", get(o, "useshopid")) == null ? "" : get(s.find("shops", "shopid", get(o, "useshopid")), "shopname");
			int state = o.get("state").getAsInt();
			JsonObject r = new JsonObject();
			r.addProperty("isused", get(o, "isused"));
			r.addProperty("state", state);
			r.addProperty("title", get(c, "title"));
			r.addProperty("descr", state == 2 ? "退款申请中，5-7个工作日原路退回" : state == 3 ? "已退款" : get(c, "contents"));
			r.addProperty("shopid", get(o, "shopid"));
			r.addProperty("shopname", get(shop, "shopname"));
			r.addProperty("ownerid", get(o, "ownerid"));
			r.addProperty("coupontype", get(c, "coupontype"));
			r.addProperty("cpid", get(c, "couponid"));
			r.addProperty("bdate", get(c, "startdate"));
			r.addProperty("edate", get(c, "enddate"));
			r.addProperty("tel", get(shop, "tel"));
			r.addProperty("address", get(shop, "address"));
			r.addProperty("yzcode", get(o, "yzcode"));
			r.addProperty("tit", get(c, "tit"));
			r.addProperty("usestr", "1".equals(get(o, "isused"))
					? "于<font color=\"#FF0000\">" + get(o, "usetime") + "</font>在<font color=\"#FF0000\">" + used + "</font>使用" : "");
			r.addProperty("isbuy", get(o, "isbuy"));
			r.addProperty("price", get(o, "price"));
			r.addProperty("mobile", get(u, "mobile"));
			r.addProperty("usetime", get(o, "usetime"));
			r.addProperty("usetime2", get(o, "usetime"));
			out.add(r);
		}
		JsonObject reply = ApiServer.result(out);
		reply.addProperty("count", out.size());
		return reply;
	}

	/** The old coupon list (msg/public.php with isyh=1, whose path FriendsApi has): the user's coupons. */
	static Object messages(ApiServer s, Map<String, String> p) {
		String uid = str(p.get("id"));
		JsonObject u = s.find("users", "userid", uid);
		JsonArray out = new JsonArray();
		for (JsonObject o : rows(s, "owned")) {
			JsonObject c = s.find("coupons", "couponid", get(o, "cpid"));
			if (!get(o, "userid").equals(uid) || c == null || "2".equals(get(c, "coupontype"))) continue;
			JsonObject shop = s.find("shops", "shopid", "1".equals(get(o, "isused")) ? get(o, "useshopid") : get(o, "shopid"));
			JsonObject r = new JsonObject();
			r.addProperty("id", get(o, "ownerid"));
			r.addProperty("title", get(c, "title"));
			r.addProperty("descr", "有效期：" + get(c, "startdate") + " 至 " + get(c, "enddate"));
			r.addProperty("shopid", get(o, "shopid"));
			r.addProperty("shopname", get(shop, "shopname"));
			r.addProperty("mobile", get(u, "mobile"));
			r.addProperty("usetime", get(o, "usetime"));
			r.addProperty("ownerid", get(o, "ownerid"));
			r.addProperty("isused", get(o, "isused"));
			out.add(r);
		}
		JsonObject reply = ApiServer.result(out);
		reply.addProperty("count", out.size());
		return reply;
	}

	static Object owner(ApiServer s, Map<String, String> p) {
		JsonObject o = held(s, str(p.get("userid")), str(p.get("cpid")));
		Map<String, Object> r = state(o != null);
		if (o != null) r.put("coupon", o);
		return r;
	}

	/** The e-tickets of an event (or of the event of the e-ticket id given), and whether the user may draw now. */
	static Object tickets(ApiServer s, Map<String, String> p) {
		JsonObject event = event(s, str(p.get("eventid")));
		JsonObject reply = ApiServer.result(new JsonArray());
		if (event == null) return reply;
		reply.addProperty("showtitle", get(event, "showtitle"));
		reply.addProperty("showtext", get(event, "showtext"));
		for (JsonObject c : rows(s, "coupons")) {
			if (!get(c, "eventid").equals(get(event, "eventid"))) continue;
			JsonObject shop = s.find("shops", "shopid", get(c, "shopid"));
			JsonObject r = new JsonObject();
			r.addProperty("contents", get(c, "contents"));
			r.addProperty("latitude", get(shop, "latitude"));
			r.addProperty("longitude", get(shop, "longitude"));
			r.addProperty("stock", c.get("stock").getAsInt());
			r.addProperty("townname", get(shop, "townname"));
			r.addProperty("SHOPNAME", get(shop, "shopname"));
			r.addProperty("yhimage", get(c, "yhimage"));
			r.addProperty("shopid", get(c, "shopid"));
			r.addProperty("couponid", get(c, "couponid"));
			reply.getAsJsonArray("result").add(r);
		}
		int left = waitLeft(s, str(p.get("userid")), get(event, "eventid"));
		reply.addProperty("cjstate", left > 0 ? "0" : "1");
		reply.addProperty("cjtimes", left);
		return reply;
	}

	/** One draw: refused while the user waits or nothing is left; wins (an e-ticket of the event) by its winrate. */
	static Object draw(ApiServer s, Map<String, String> p) {
		String uid = str(p.get("userid"));
		JsonObject event = event(s, str(p.get("jid")));
		if (s.find("users", "userid", uid) == null || event == null) return refuse("活动不存在");
		String eid = get(event, "eventid");
		if (waitLeft(s, uid, eid) > 0) return refuse("抽奖时间未到，请稍后再来");
		List<JsonObject> left = new ArrayList<JsonObject>();
		for (JsonObject c : rows(s, "coupons")) if (get(c, "eventid").equals(eid) && c.get("stock").getAsInt() != 0) left.add(c);
		if (left.isEmpty()) return refuse("美食券已被抽完");
		JsonObject last = null;
		for (JsonObject d : rows(s, "draws")) if (get(d, "userid").equals(uid) && get(d, "eventid").equals(eid)) last = d;
		if (last == null) {
			last = new JsonObject();
			last.addProperty("userid", uid);
			last.addProperty("eventid", eid);
			s.list("draws").add(last);
		}
		last.addProperty("time", System.currentTimeMillis());
		boolean won = RANDOM.nextDouble() < event.get("winrate").getAsDouble();
		if (won) hand(s, uid, left.get(RANDOM.nextInt(left.size())), 1, "0", "0");
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("state", won ? "1" : "0");
		r.put("times", WAIT);
		return r;
	}

	/** Give a held, unused coupon to one friend: the copy becomes the friend's. */
	static Object give(ApiServer s, Map<String, String> p) {
		JsonObject o = s.find("owned", "ownerid", str(p.get("logid")));
		String uid = str(p.get("uid")), to = str(p.get("touids"));
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("state", "0");
		if (o == null || !get(o, "userid").equals(uid) || !get(o, "cpid").equals(str(p.get("cpid")))) r.put("str", "优惠券不存在");
		else if (!"0".equals(get(o, "isused")) || o.get("state").getAsInt() != 1) r.put("str", "优惠券已使用");
		else if (to.contains("|") || s.find("users", "userid", to) == null || !friends(s, uid, to)) r.put("str", "请选择一位好友");
		else {
			o.addProperty("userid", to);
			o.addProperty("givefrom", uid);
			r.put("state", "1");
			r.put("str", "赠送成功");
		}
		return r;
	}

	/** A paid coupon's order: num within the stock, the price num times the coupon's; unpaid until order_paid. */
	static Object order(ApiServer s, Map<String, String> p) {
		JsonObject c = s.find("coupons", "couponid", str(p.get("cpid")));
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("state", "0");
		int num;
		try {
			num = Integer.parseInt(str(p.get("num")));
		} catch (NumberFormatException e) {
			num = 0;
		}
		if (s.find("users", "userid", str(p.get("userid"))) == null) r.put("str", "请先登录");
		else if (c == null || !"1".equals(get(c, "isbuy")) || expired(c)) r.put("str", "该优惠券不能购买");
		else if (num < 1 || c.get("stock").getAsInt() != -1 && c.get("stock").getAsInt() < num) r.put("str", "库存不足");
		else if (new java.math.BigDecimal(get(c, "buy_price")).multiply(new java.math.BigDecimal(num)).compareTo(new java.math.BigDecimal(str(p.get("price")))) != 0)
			r.put("str", "金额有误");
		else {
			JsonObject o = new JsonObject();
			o.addProperty("orderid", "D" + (s.list("orders").size() + 1));
			o.addProperty("userid", str(p.get("userid")));
			o.addProperty("cpid", get(c, "couponid"));
			o.addProperty("shopid", str(p.get("shopid")));
			o.addProperty("num", num);
			o.addProperty("price", str(p.get("price")));
			o.addProperty("paid", false);
			s.list("orders").add(o);
			r.put("state", "1");
			r.put("orderid", get(o, "orderid"));
		}
		return r;
	}

	/** The billing service has the order paid: its coupons are handed out, once. */
	static Object paid(ApiServer s, Map<String, String> p) {
		JsonObject o = s.find("orders", "orderid", str(p.get("orderid")));
		if (o == null || !get(o, "userid").equals(str(p.get("userid"))) || o.get("paid").getAsBoolean()) return fail("订单不存在");
		JsonObject c = s.find("coupons", "couponid", get(o, "cpid"));
		o.addProperty("paid", true);
		hand(s, get(o, "userid"), c, o.get("num").getAsInt(), "1", get(c, "buy_price"));
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("state", "1");
		return r;
	}

	/** A shop's QR code: the shop, its coupon and e-ticket (the ones the user holds first) and whether held. */
	static Object qrcode(ApiServer s, Map<String, String> p) {
		String sid = str(p.get("sid")), uid = str(p.get("userid"));
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		if (s.find("shops", "shopid", sid) == null) return r;
		r.put("shopid", sid);
		String[] kinds = { "cp", "ecp" };
		for (String kind : kinds) {
			String id = null, have = "0";
			for (JsonObject c : rows(s, "coupons")) {
				if (!accepts(c, sid) || "2".equals(get(c, "coupontype")) != kind.equals("ecp")) continue;
				if (held(s, uid, get(c, "couponid")) != null) {
					id = get(c, "couponid");
					have = "1";
					break;
				}
				if (id == null) id = get(c, "couponid");
			}
			r.put(kind + "id", id);
			r.put("have" + kind, have);
		}
		return r;
	}

	// ---- helpers

	/** The user's first unused, valid copy of the coupon, or null. */
	static JsonObject held(ApiServer s, String userid, String cpid) {
		for (JsonObject o : rows(s, "owned"))
			if (get(o, "userid").equals(userid) && get(o, "cpid").equals(cpid) && "0".equals(get(o, "isused")) && o.get("state").getAsInt() == 1) return o;
		return null;
	}

	static JsonObject event(ApiServer s, String id) {
		JsonObject c = s.find("coupons", "couponid", id);
		return s.find("ecoupon_events", "eventid", c != null && c.has("eventid") ? get(c, "eventid") : id);
	}

	static int waitLeft(ApiServer s, String uid, String eid) {
		for (JsonObject d : rows(s, "draws"))
			if (get(d, "userid").equals(uid) && get(d, "eventid").equals(eid))
				return (int) Math.max(0, WAIT - (System.currentTimeMillis() - d.get("time").getAsLong()) / 1000);
		return 0;
	}

	static boolean friends(ApiServer s, String a, String b) {
		for (JsonObject f : rows(s, "friends"))
			if ("1".equals(get(f, "friendstate")) && (get(f, "uid").equals(a) && get(f, "fuid").equals(b) || get(f, "uid").equals(b) && get(f, "fuid").equals(a))) return true;
		return false;
	}

	static boolean accepts(JsonObject c, String sid) {
		for (JsonElement e : c.getAsJsonArray("shops")) if (e.getAsString().equals(sid)) return true;
		return false;
	}

	static boolean expired(JsonObject c) {
		return get(c, "enddate").compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0;
	}

	static String nextId(ApiServer s) {
		int max = 0;
		for (JsonObject o : rows(s, "owned")) max = Math.max(max, Integer.parseInt(get(o, "ownerid")));
		return String.valueOf(max + 1);
	}

	static List<JsonObject> rows(ApiServer s, String name) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : s.list(name)) out.add(e.getAsJsonObject());
		return out;
	}

	static Map<String, Object> fail(String message) {
		Map<String, Object> r = state(false);
		r.put("str", message);
		return r;
	}

	static Map<String, Object> refuse(String message) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("error_code", "10020");
		r.put("error", message);
		return r;
	}
}
