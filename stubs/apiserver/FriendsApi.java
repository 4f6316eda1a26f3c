/*
 * Stand-in API server: endpoints of the friends and messages (see ApiServer).
 * State: "friends" rows {uid (who asked), fuid, friendstate "0" asked / "1" friends / "2" refused},
 * "notices" {id, touid ("" = everyone), title, descr, friendid, eventtype, frimobile, isread, addtime, tag...},
 * "letters" {id, touid, fromuid, title, descr, addtime, address, lat, lng, shopname, mainpic, shopid}.
 */
package apiserver;

import static apiserver.ApiServer.get;
import static apiserver.ApiServer.now;
import static apiserver.ApiServer.state;
import static apiserver.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

class FriendsApi {
	static void register(ApiServer s) {
		s.on("/api/friend/friend_add.php", p -> friendAdd(s, p));
		s.on("/api/friend/friend_state_chg.php", p -> stateChange(s, p));
		s.on("/api/friend/friend_get.php", p -> friends(s, p.get("uid")));
		s.on("/api/friend/userlist.php", p -> userList(s, p));
		s.on("/api/user/user_batcheck.php", p -> batchCheck(s, p.get("mobile")));
		s.on("/api/msg/message_send.php", p -> send(s, p));
		s.on("/api/msg/message.php", p -> letters(s, p.get("touid")));
		s.on("/api/msg/message_clear.php", p -> state(s.list("letters").remove(s.find("letters", "id", str(p.get("eventid"))))));
		s.on("/api/msg/public.php", p -> "1".equals(p.get("isyh")) ? CouponApi.messages(s, p) : notices(s, p)); // isyh=1: the old coupon list (CouponApi)
	}

	/** The next free id of an array whose rows have "id". */
	static String nextId(ApiServer s, String name) {
		int max = 0;
		for (JsonElement e : s.list(name)) max = Math.max(max, Integer.parseInt(get(e.getAsJsonObject(), "id")));
		return String.valueOf(max + 1);
	}

	static Map<String, Object> error(String message) {
		Map<String, Object> r = state(false);
		r.put("error_code", "1");
		r.put("error", message);
		return r;
	}

	/** The row between the two users, in either direction, or null. */
	static JsonObject relation(ApiServer s, String a, String b) {
		for (JsonElement e : s.list("friends")) {
			JsonObject f = e.getAsJsonObject();
			String u = get(f, "uid"), v = get(f, "fuid");
			if (u.equals(a) && v.equals(b) || u.equals(b) && v.equals(a)) return f;
		}
		return null;
	}

	/** uid asks fuid to be friends: a pending row and a friend-request notice (eventtype 3) for fuid. */
	static Object friendAdd(ApiServer s, Map<String, String> p) {
		String uid = str(p.get("uid")), fuid = str(p.get("fuid"));
		JsonObject from = s.find("users", "userid", uid);
		if (from == null || s.find("users", "userid", fuid) == null || uid.equals(fuid)) return error("用户不存在");
		JsonObject f = relation(s, uid, fuid);
		if (f != null && !get(f, "friendstate").equals("2")) return state(false);
		if (f != null) s.list("friends").remove(f);
		f = new JsonObject();
		f.addProperty("uid", uid);
		f.addProperty("fuid", fuid);
		f.addProperty("friendstate", "0");
		s.list("friends").add(f);
		JsonObject n = new JsonObject();
		n.addProperty("id", nextId(s, "notices"));
		n.addProperty("touid", fuid);
		n.addProperty("title", "加好友");
		n.addProperty("descr", get(from, "nick") + "想添加你为好友");
		n.addProperty("friendid", uid);
		n.addProperty("eventtype", "3");
		n.addProperty("frimobile", get(from, "mobile"));
		n.addProperty("isread", "0");
		n.addProperty("addtime", now());
		s.list("notices").add(n);
		return state(true);
	}

	/** uid answers fuid's request: action 1 accepts, 2 refuses; the notice is marked handled. */
	static Object stateChange(ApiServer s, Map<String, String> p) {
		String uid = str(p.get("uid")), fuid = str(p.get("fuid")), action = str(p.get("action"));
		JsonObject f = relation(s, uid, fuid);
		if (f == null || !get(f, "uid").equals(fuid) || !get(f, "friendstate").equals("0")
				|| !(action.equals("1") || action.equals("2"))) return state(false);
		f.addProperty("friendstate", action);
		for (JsonElement e : s.list("notices")) {
			JsonObject n = e.getAsJsonObject();
			if (get(n, "touid").equals(uid) && get(n, "friendid").equals(fuid) && get(n, "eventtype").equals("3"))
				n.addProperty("isread", "1");
		}
		return state(true);
	}

	static Object friends(ApiServer s, String uid) {
		JsonArray out = new JsonArray();
		for (JsonElement e : s.list("friends")) {
			JsonObject f = e.getAsJsonObject();
			if (!get(f, "friendstate").equals("1")) continue;
			String other = get(f, "uid").equals(uid) ? get(f, "fuid") : get(f, "fuid").equals(uid) ? get(f, "uid") : null;
			JsonObject u = other == null ? null : s.find("users", "userid", other);
			if (u == null) continue;
			JsonObject r = new JsonObject();
			r.addProperty("fuid", other);
			r.addProperty("username", get(u, "nick"));
			r.addProperty("mobile", get(u, "mobile"));
			r.addProperty("avatarlarge", get(u, "avatarlarge"));
			out.add(r);
		}
		return ApiServer.result(out);
	}

	/** Members whose nick or mobile holds the keyword (not the asker), 10 a page. */
	static Object userList(ApiServer s, Map<String, String> p) {
		String k = str(p.get("k")), uid = str(p.get("uid"));
		int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
		JsonArray all = new JsonArray();
		for (JsonElement e : s.list("users")) {
			JsonObject u = e.getAsJsonObject();
			if (!k.isEmpty() && !get(u, "userid").equals(uid) && (get(u, "nick").contains(k) || get(u, "mobile").contains(k))) all.add(u);
		}
		JsonArray out = new JsonArray();
		for (int i = (page - 1) * 10; i < Math.min(all.size(), page * 10); i++) {
			JsonObject u = all.get(i).getAsJsonObject();
			JsonObject r = new JsonObject();
			r.addProperty("userid", get(u, "userid"));
			r.addProperty("username", get(u, "nick"));
			r.addProperty("avatarlarge", get(u, "avatarlarge"));
			r.addProperty("MOBILE", get(u, "mobile"));
			out.add(r);
		}
		JsonObject reply = ApiServer.result(out);
		reply.addProperty("countpage", (all.size() + 9) / 10);
		return reply;
	}

	/** Which of the phone book's numbers (a JSON array) belong to members. */
	static Object batchCheck(ApiServer s, String mobiles) {
		JsonArray member = new JsonArray();
		if (!str(mobiles).isEmpty()) {
			JsonElement list;
			try {
				list = JsonParser.parseString(mobiles);
			} catch (RuntimeException e) {
				list = null;
			}
			if (list == null || !list.isJsonArray()) {
				JsonObject r = new JsonObject();
				r.addProperty("error", "参数错误");
				return r;
			}
			for (JsonElement m : list.getAsJsonArray()) {
				JsonObject u = s.find("users", "mobile", m.getAsString());
				if (u == null) continue;
				JsonObject r = new JsonObject();
				r.addProperty("mobile", get(u, "mobile"));
				r.addProperty("userid", get(u, "userid"));
				member.add(r);
			}
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("state", "true");
		reply.add("member", member);
		return reply;
	}

	/** A letter from fromuid to each of touid ("a|b"); a shop invite carries the shop's fields. */
	static Object send(ApiServer s, Map<String, String> p) {
		String from = str(p.get("fromuid")), content = str(p.get("content")).trim();
		if (s.find("users", "userid", from) == null) return error("请先登录");
		if (content.isEmpty()) return error("内容不能为空");
		String[] to = str(p.get("touid")).split("\\|");
		for (String t : to) if (s.find("users", "userid", t) == null) return error("收信人不存在");
		for (String t : to) {
			JsonObject l = new JsonObject();
			l.addProperty("id", nextId(s, "letters"));
			l.addProperty("touid", t);
			l.addProperty("fromuid", from);
			l.addProperty("title", str(p.get("title")));
			l.addProperty("descr", content);
			l.addProperty("addtime", now());
			for (String f : new String[] { "address", "lat", "lng", "shopname", "mainpic", "shopid" })
				l.addProperty(f, str(p.get(f)));
			s.list("letters").add(l);
		}
		return state(true);
	}

	/** The letters received by touid, newest first, with the sender's nick and mobile. */
	static Object letters(ApiServer s, String touid) {
		JsonArray out = new JsonArray();
		for (JsonElement e : s.list("letters")) {
			JsonObject l = e.getAsJsonObject();
			if (!get(l, "touid").equals(touid)) continue;
			JsonObject r = l.deepCopy();
			JsonObject u = s.find("users", "userid", get(l, "fromuid"));
			r.addProperty("nick", u == null ? "" : get(u, "nick"));
			r.addProperty("fmobile", u == null ? "" : get(u, "mobile"));
			out.add(r);
		}
		JsonArray newest = new JsonArray();
		for (int i = out.size() - 1; i >= 0; i--) newest.add(out.get(i));
		JsonObject reply = ApiServer.result(newest);
		reply.addProperty("count", newest.size());
		return reply;
	}

	/** isyh=2: the user's notices (friend requests and notices to everyone), newest first. */
	static Object notices(ApiServer s, Map<String, String> p) {
		String id = str(p.get("id"));
		JsonArray newest = new JsonArray();
		if ("2".equals(p.get("isyh")) && !id.isEmpty()) {
			for (JsonElement e : s.list("notices")) {
				JsonObject n = e.getAsJsonObject();
				String to = get(n, "touid");
				if (to.isEmpty() || to.equals(id)) newest.add(n);
			}
		}
		JsonArray out = new JsonArray();
		for (int i = newest.size() - 1; i >= 0; i--) out.add(newest.get(i));
		JsonObject reply = ApiServer.result(out);
		reply.addProperty("count", out.size());
		return reply;
	}
}
