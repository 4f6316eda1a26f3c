/*
 * Stand-in API server: endpoints of the shop pages and the banner ads (see ApiServer).
 * State: the "shops" rows carry the detail fields (averagename, shopstyle, *_point, ispoint, kwstr/sstr/estr,
 * complextxt, spcstr, islooktxt, looktxt); "comments" {id, shopid, userid (-1 anonymous), dptype 0 user / 1 expert,
 * content, yjh, taste_point, envir_point, service_point, appiarsal 0 good / 1 mid / 2 bad, good (likes), likes [userid],
 * datasource "2" own / "0" Dianping / "1" Weibo, addtime, commentpic [{mainpic, title, description, imgtype 1 env /
 * 2 food}], comments (replies) [{id, userid, shopid, content, addtime}]}; "shoppics" {imgid, shopid, type 1 taste /
 * 2 place, name, desc, url}; "essays" {id, title, items [{shopid, title, descr, mainpic, pwidth, pheight}]};
 * "dishes" {shopid, title, descr, imgs [url]}; "errors" (reports of wrong shop data). Favourites are the
 * users' events (eventtype 1, see UserApi).
 */
package apiserver;

import static apiserver.ApiServer.get;
import static apiserver.ApiServer.now;
import static apiserver.ApiServer.pick;
import static apiserver.ApiServer.state;
import static apiserver.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

class ShopApi {
	static void register(ApiServer s) {
		// home-page banner ads
		s.on("/api/shop/shop_ad.php", p -> ApiServer.result(s.list("ads")));
		s.on("/api/shop/shop_details.php", p -> details(s, str(p.get("sid"))));
		// the shop's pictures of one kind (1 taste, 2 place)
		s.on("/api/shop/shop_roundimg.php", p -> {
			JsonArray out = new JsonArray();
			for (JsonObject o : rows(s, "shoppics", r -> get(r, "shopid").equals(p.get("shopid")) && get(r, "type").equals(p.get("type"))))
				out.add(pick(o, "imgid", "name", "desc", "url"));
			return ApiServer.result(out);
		});
		// one essay: its sections, each about a shop
		s.on("/api/shop/shop_meiwen.php", p -> {
			JsonObject essay = s.find("essays", "id", str(p.get("mwid")));
			JsonArray out = new JsonArray();
			if (essay != null) for (JsonElement e : essay.getAsJsonArray("items")) {
				JsonObject item = e.getAsJsonObject().deepCopy(), shop = s.find("shops", "shopid", get(item, "shopid"));
				item.addProperty("id", get(essay, "id"));
				item.addProperty("shopname", shop == null ? "" : get(shop, "shopname"));
				out.add(item);
			}
			return ApiServer.result(out);
		});
		// signature dishes; imgarr is a JSON string {imgs:[{imgsrc}]}
		s.on("/api/shop/shop_sign.php", p -> {
			JsonArray out = new JsonArray();
			for (JsonObject d : rows(s, "dishes", r -> get(r, "shopid").equals(p.get("shopid")))) {
				JsonObject o = pick(d, "title", "descr"), imgs = new JsonObject();
				JsonArray list = new JsonArray();
				for (JsonElement u : d.getAsJsonArray("imgs")) {
					JsonObject img = new JsonObject();
					img.add("imgsrc", u);
					list.add(img);
				}
				imgs.add("imgs", list);
				o.addProperty("imgarr", imgs.toString());
				out.add(o);
			}
			JsonObject reply = ApiServer.result(out);
			reply.addProperty("count", String.valueOf(out.size()));
			return reply;
		});
		// a report of wrong shop data: kept when the shop exists and the text is given
		s.on("/api/shop/shop_rerror.php", p -> {
			if (s.find("shops", "shopid", str(p.get("shopid"))) == null || str(p.get("errorstr")).trim().isEmpty()) return state(false);
			JsonObject r = new JsonObject();
			for (String k : new String[] { "userid", "shopid", "hasaddress", "hasphone", "spcfood", "location", "shoptype", "errorstr" })
				r.addProperty(k, str(p.get(k)));
			r.addProperty("addtime", now());
			s.list("errors").add(r);
			return state(true);
		});
		s.on("/api/comment/comment_get.php", p -> comments(s, p));
		s.on("/api/comment/comment_fri_get.php", p -> friendComments(s, p));
		s.on("/api/comment/comment_user_get.php", p -> userComments(s, p));
		// a reply to a review, by a member, carrying the review's shop
		s.on("/api/comment/comment_adds.php", p -> {
			JsonObject c = s.find("comments", "id", str(p.get("commentid")));
			String content = str(p.get("content")).trim();
			if (c == null || s.find("users", "userid", str(p.get("userid"))) == null || content.isEmpty()
					|| !get(c, "shopid").equals(p.get("shopid"))) return state(false);
			JsonArray replies = c.getAsJsonArray("comments");
			JsonObject r = new JsonObject();
			r.addProperty("id", get(c, "id") + "-" + (replies.size() + 1));
			r.addProperty("userid", str(p.get("userid")));
			r.addProperty("shopid", str(p.get("shopid")));
			r.addProperty("content", content);
			r.addProperty("addtime", now());
			replies.add(r);
			Map<String, Object> reply = state(true);
			reply.put("id", get(r, "id"));
			return reply;
		});
		// deleting a review: only its writer may
		s.on("/api/comment/comment_del.php", p -> {
			JsonObject c = s.find("comments", "id", str(p.get("commentid")));
			return state(c != null && get(c, "userid").equals(p.get("userid")) && s.list("comments").remove(c));
		});
		// favourite a shop (eventtype 1): one event of the user's (users[].events, as UserApi lists them) per shop
		s.on("/api/msg/userevent_add.php", p -> {
			if ("4".equals(p.get("eventtype"))) return CouponApi.addLike(s, p); // a coupon's favourite (CouponApi)
			JsonObject u = s.find("users", "userid", str(p.get("userid")));
			String sid = str(p.get("shopid")), type = str(p.get("eventtype"));
			if (u == null || s.find("shops", "shopid", sid) == null) return state(false);
			if (!u.has("events")) u.add("events", new JsonArray());
			if (event(u, sid, type) == null) {
				JsonObject r = new JsonObject();
				r.addProperty("eventtype", type);
				r.addProperty("shopid", sid);
				r.addProperty("addtime", now());
				u.getAsJsonArray("events").add(r);
			}
			return state(true);
		});
		s.on("/api/msg/userevent_like_remove.php", p -> {
			JsonObject u = s.find("users", "userid", str(p.get("userid")));
			JsonObject like = u == null ? null : event(u, str(p.get("shopid")), "1");
			return state(like != null && u.getAsJsonArray("events").remove(like));
		});
		// whether the user favours the shop (the same events that add and remove change)
		s.on("/api/shop/shop_islike.php", p -> {
			JsonObject u = s.find("users", "userid", str(p.get("userid")));
			return state(u != null && event(u, str(p.get("shopid")), "1") != null);
		});
		// the shop video (a tiny MP4 header: an 'ftyp' box)
		s.on("/test/java.mp4", p -> "\0\0\0\u0014ftypisom\0\0\0\0isom");
	}

	static Object details(ApiServer s, String sid) {
		JsonObject shop = s.find("shops", "shopid", sid);
		JsonArray result = new JsonArray();
		if (shop == null) return ApiServer.result(result);
		JsonObject o = shop.deepCopy();
		o.addProperty("shopid", Integer.parseInt(sid));
		for (String k : new String[] { "averagename", "shopstyle", "environment_point", "service_point", "ispoint", "cpid" })
			if (!o.has(k)) o.addProperty(k, "");
		if (!o.has("islooktxt")) o.addProperty("islooktxt", 0);
		List<JsonObject> comments = rows(s, "comments", r -> get(r, "shopid").equals(sid));
		JsonObject appr = new JsonObject();
		appr.addProperty("all", String.valueOf(comments.size()));
		String[] sal = { "high", "mid", "low" };
		for (int i = 0; i < 3; i++) {
			final String v = String.valueOf(i);
			appr.addProperty(sal[i], String.valueOf(comments.stream().filter(c -> get(c, "dptype").equals("0") && get(c, "appiarsal").equals(v)).count()));
		}
		o.add("appr", appr);
		JsonArray gloimg = new JsonArray();
		for (String type : new String[] { "1", "2", "3" }) {
			List<JsonObject> pics = rows(s, "shoppics", r -> get(r, "shopid").equals(sid) && get(r, "type").equals(type));
			if (pics.isEmpty()) continue;
			JsonObject g = new JsonObject();
			g.addProperty("qty", String.valueOf(pics.size()));
			g.addProperty("type", type);
			g.addProperty("url", get(pics.get(0), "url"));
			gloimg.add(g);
		}
		o.add("gloimg", gloimg);
		JsonArray mw = new JsonArray();
		for (JsonElement e : s.list("essays")) for (JsonElement item : e.getAsJsonObject().getAsJsonArray("items"))
			if (get(item.getAsJsonObject(), "shopid").equals(sid)) {
				mw.add(pick(e.getAsJsonObject(), "id", "title"));
				break;
			}
		o.add("mw", mw);
		o.addProperty("hasmw", mw.size() > 0 ? "1" : "0");
		List<String> dishes = new ArrayList<String>();
		for (JsonObject d : rows(s, "dishes", r -> get(r, "shopid").equals(sid))) dishes.add(get(d, "title"));
		o.addProperty("haszpc", dishes.isEmpty() ? "0" : "1");
		o.addProperty("zpctitles", String.join("、", dishes));
		JsonArray cparr = new JsonArray();
		if (s.data.has("coupons")) for (JsonObject c : rows(s, "coupons", r -> get(r, "shopid").equals(sid))) {
			JsonObject cp = new JsonObject();
			cp.addProperty("coupontype", get(c, "coupontype"));
			// an e-ticket's row opens its draw event (the page passes this id as "eventid")
			cp.addProperty("couponid", get(c, "coupontype").equals("2") && c.has("eventid") ? get(c, "eventid") : get(c, "couponid"));
			cp.addProperty("title", get(c, "title"));
			cp.addProperty("yhurl", get(c, "yhurl"));
			cparr.add(cp);
		}
		o.add("cparr", cparr);
		result.add(o);
		return ApiServer.result(result);
	}

	/** The fields of one review row as the app reads them; the writer's name, phone and avatar from "users". */
	static JsonObject review(ApiServer s, JsonObject c) {
		JsonObject o = pick(c, "id", "content", "taste_point", "envir_point", "service_point", "good", "datasource", "addtime");
		JsonObject u = s.find("users", "userid", get(c, "userid"));
		o.addProperty("userid", Integer.parseInt(get(c, "userid")));
		o.addProperty("dptype", Integer.parseInt(get(c, "dptype")));
		o.addProperty("appiarsal", Integer.parseInt(get(c, "appiarsal")));
		o.addProperty("nick", u == null ? get(c, "username") : get(u, "nick"));
		o.addProperty("username", u == null ? get(c, "username") : get(u, "nick"));
		o.addProperty("mobile", u == null ? "" : get(u, "mobile"));
		o.addProperty("userlevel", u == null ? "0" : get(u, "userlevel"));
		o.addProperty("usertype", u == null ? "0" : get(u, "usertype"));
		o.addProperty("avatarlarge", u == null ? "" : get(u, "avatarlarge"));
		return o;
	}

	/** A shop's reviews, own ones newest first then the other sites'; sal+dptype pick one tab; count a page. */
	static Object comments(ApiServer s, Map<String, String> p) {
		String sid = str(p.get("shopid")), sal = p.get("sal"), dptype = p.get("dptype");
		List<JsonObject> all = rows(s, "comments", r -> get(r, "shopid").equals(sid)
				&& (sal == null || get(r, "appiarsal").equals(sal)) && (dptype == null || get(r, "dptype").equals(dptype)));
		all.sort((a, b) -> get(a, "datasource").equals(get(b, "datasource"))
				? Integer.compare(Integer.parseInt(get(b, "id")), Integer.parseInt(get(a, "id")))
				: get(a, "datasource").equals("2") ? -1 : get(b, "datasource").equals("2") ? 1 : 0);
		JsonArray out = new JsonArray();
		for (JsonObject c : page(p, all)) {
			JsonObject o = review(s, c);
			o.addProperty("commentpic", c.getAsJsonArray("commentpic").toString());
			JsonArray replies = new JsonArray();
			for (JsonElement e : c.getAsJsonArray("comments")) {
				JsonObject r = e.getAsJsonObject(), u = s.find("users", "userid", get(r, "userid"));
				JsonObject x = pick(r, "content", "addtime");
				x.addProperty("mobile", u == null ? "" : get(u, "mobile"));
				x.addProperty("username", u == null ? "" : get(u, "nick"));
				x.addProperty("avatarlarge", u == null ? "" : get(u, "avatarlarge"));
				replies.add(x);
			}
			o.addProperty("comments", replies.toString());
			out.add(o);
		}
		JsonObject reply = ApiServer.result(out);
		reply.addProperty("count", String.valueOf(all.size()));
		return reply;
	}

	/** The reviews of a shop written by the user's friends. */
	static Object friendComments(ApiServer s, Map<String, String> p) {
		String uid = str(p.get("userid")), sid = str(p.get("shopid"));
		List<String> friends = new ArrayList<String>();
		for (JsonElement e : s.list("friends")) {
			JsonObject f = e.getAsJsonObject();
			if (!get(f, "friendstate").equals("1")) continue;
			if (get(f, "uid").equals(uid)) friends.add(get(f, "fuid"));
			if (get(f, "fuid").equals(uid)) friends.add(get(f, "uid"));
		}
		List<JsonObject> all = rows(s, "comments", r -> get(r, "shopid").equals(sid) && friends.contains(get(r, "userid")));
		JsonObject shop = s.find("shops", "shopid", sid);
		JsonArray out = new JsonArray();
		for (JsonObject c : page(p, all)) {
			JsonObject o = review(s, c);
			o.addProperty("townname", shop == null ? "" : get(shop, "townname"));
			out.add(o);
		}
		JsonObject reply = ApiServer.result(out);
		reply.addProperty("count", String.valueOf(all.size()));
		return reply;
	}

	/** A user's reviews (of the dptype given), newest first, with the shops they are about. */
	static Object userComments(ApiServer s, Map<String, String> p) {
		String uid = str(p.get("userid")), dptype = p.get("dptype");
		List<JsonObject> all = rows(s, "comments", r -> get(r, "userid").equals(uid) && (dptype == null || get(r, "dptype").equals(dptype)));
		all.sort((a, b) -> Integer.compare(Integer.parseInt(get(b, "id")), Integer.parseInt(get(a, "id"))));
		JsonObject imgs = new JsonObject();
		for (JsonObject c : all) {
			JsonObject shop = s.find("shops", "shopid", get(c, "shopid"));
			if (shop != null && !imgs.has(get(c, "shopid"))) imgs.addProperty(get(c, "shopid"), get(shop, "mainpic"));
		}
		JsonObject shopimgarr = new JsonObject();
		shopimgarr.addProperty("count", imgs.size());
		shopimgarr.add("result", imgs);
		JsonArray out = new JsonArray();
		for (JsonObject c : page(p, all)) {
			JsonObject shop = s.find("shops", "shopid", get(c, "shopid"));
			JsonObject o = pick(c, "id", "content", "addtime");
			o.addProperty("shopid", Integer.parseInt(get(c, "shopid")));
			for (String[] k : new String[][] { { "latitude", "latitude" }, { "longitude", "longitude" }, { "shopname", "shopname" },
					{ "townname", "townname" }, { "mainpic", "mainpic" }, { "address", "address" } })
				o.addProperty(k[0], shop == null ? "" : get(shop, k[1]));
			JsonArray pics = c.getAsJsonArray("commentpic");
			o.addProperty("coverimg", pics.size() > 0 ? get(pics.get(0).getAsJsonObject(), "mainpic") : "");
			o.add("commentpic", pics);
			out.add(o);
		}
		JsonObject reply = ApiServer.result(out);
		reply.addProperty("count", String.valueOf(all.size()));
		reply.add("shopimgarr", shopimgarr);
		return reply;
	}

	/** A like of a review (msg/good.php type 1, see HomeApi): counts once per user and review. */
	static Object likeComment(ApiServer s, Map<String, String> p) {
		JsonObject c = s.find("comments", "id", str(p.get("commentid"))), reply = new JsonObject();
		String uid = str(p.get("userid"));
		if (c == null || s.find("users", "userid", uid) == null) {
			reply.addProperty("error_code", "100001");
			reply.addProperty("error", "用户或点评不存在");
		} else if (c.getAsJsonArray("likes").contains(new JsonPrimitive(uid))) {
			reply.addProperty("error_code", "100003");
			reply.addProperty("error", "您已赞过");
		} else {
			c.getAsJsonArray("likes").add(uid);
			c.addProperty("good", c.get("good").getAsInt() + 1);
			reply.addProperty("state", "true");
		}
		return reply;
	}

	/** The user's event of the type about the shop, or null. */
	static JsonObject event(JsonObject user, String sid, String type) {
		if (user.has("events")) for (JsonElement e : user.getAsJsonArray("events"))
			if (get(e.getAsJsonObject(), "shopid").equals(sid) && get(e.getAsJsonObject(), "eventtype").equals(type)) return e.getAsJsonObject();
		return null;
	}

	/** The page (1-based "page", "count" a page) of the rows. */
	static List<JsonObject> page(Map<String, String> p, List<JsonObject> all) {
		int count = Integer.parseInt(p.getOrDefault("count", "20")), page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
		return all.subList(Math.min(all.size(), (page - 1) * count), Math.min(all.size(), page * count));
	}

	static List<JsonObject> rows(ApiServer s, String name, Predicate<JsonObject> keep) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : s.list(name)) if (keep.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
		return out;
	}
}
