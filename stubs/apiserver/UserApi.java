/*
 * Stand-in API server: endpoints of accounts (see ApiServer).
 * State: "users" {userid, mobile, password (seed users, plain) or userkey (md5, set by register/reset), nick,
 * usertype, userlevel, avatarlarge/avatarsmall, likearea(name), likefoodstyle, likefoodname, desc, jf,
 * events [{eventtype "0" went / "1" liked / "2" shared, shopid, addtime}], push {channel_id, user_id, imei}};
 * "sms" {mobile, code}: the last code "sent" to a mobile (the SMS is the device's; a run reads it from here).
 */
package apiserver;

import static apiserver.ApiServer.get;
import static apiserver.ApiServer.pick;
import static apiserver.ApiServer.state;
import static apiserver.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

class UserApi {
	static final Random RANDOM = new Random();

	static void register(ApiServer s) {
		if (!s.data.has("sms")) s.data.add("sms", new JsonArray());
		// log in: the mobile's user and the md5 of its password; a wrong one gets a one-key reply
		s.on("/api/user/user_valid.php", p -> {
			JsonObject u = s.find("users", "mobile", str(p.get("mobile")));
			if (u == null || !key(u).equals(p.get("userkey"))) return one("error", "手机号码或密码错误");
			JsonObject r = profile(u);
			r.addProperty("desc", get(u, "desc"));
			return r;
		});
		// registration, step 1: is the mobile still free
		s.on("/api/user/user_mobile_valid.php", p -> one("state", String.valueOf(s.find("users", "mobile", str(p.get("mobile"))) == null)));
		// registration: "sends" a code to the mobile
		s.on("/api/user/user_mobile_code.php", p -> {
			if (!isMobile(p.get("mobile"))) return one("error", "手机号码不正确");
			sendCode(s, p.get("mobile"));
			return one("state", "true");
		});
		// registration, step 2: the code sent, the md5 password, the nick and the referrer's mobile
		s.on("/api/user/user_add.php", p -> {
			String mobile = str(p.get("mobile"));
			if (s.find("users", "mobile", mobile) != null) return error("2", "该手机号码已注册");
			if (!takeCode(s, mobile, p.get("v"))) return error("1", "验证码错误");
			if (str(p.get("userkey")).isEmpty()) return error("3", "请输入密码");
			int id = 0;
			for (JsonElement e : s.list("users")) id = Math.max(id, Integer.parseInt(get(e.getAsJsonObject(), "userid")));
			JsonObject u = new JsonObject();
			u.addProperty("userid", String.valueOf(id + 1));
			u.addProperty("mobile", mobile);
			u.addProperty("userkey", p.get("userkey"));
			u.addProperty("nick", str(p.get("nick")).isEmpty() ? mobile : p.get("nick"));
			u.addProperty("usertype", "0");
			u.addProperty("userlevel", "1");
			u.addProperty("avatarlarge", s.base() + "/pic/user_face.png");
			u.addProperty("avatarsmall", s.base() + "/pic/user_face.png");
			for (String f : new String[] { "likearea", "likeareaname", "likefoodstyle", "likefoodname", "desc" }) u.addProperty(f, "");
			u.addProperty("jf", "0");
			u.addProperty("isyzht", "0");
			u.addProperty("referrer", str(p.get("tjmobile")));
			u.add("events", new JsonArray());
			s.list("users").add(u);
			return profile(u);
		});
		// avatar upload (multipart: userid and the picture "file"): the user gets a new picture
		s.on("/api/user/user_img_add.php", p -> {
			JsonObject u = s.find("users", "userid", str(p.get("userid")));
			if (u == null || str(p.get("file")).isEmpty()) return "false";
			CRC32 crc = new CRC32();
			crc.update(p.get("file").getBytes(StandardCharsets.ISO_8859_1));
			String name = s.base() + "/pic/avatar" + get(u, "userid") + "_" + Long.toHexString(crc.getValue());
			u.addProperty("avatarlarge", name + ".png");
			u.addProperty("avatarsmall", name + "s.png");
			return "true";
		});
		// a stock avatar ("hy3.png")
		s.on("/api/user/user_modify.php", p -> {
			JsonObject u = s.find("users", "userid", str(p.get("userid")));
			if (u == null || !str(p.get("avatar")).matches("hy\\d+\\.png")) return one("state", "false");
			u.addProperty("avatarlarge", s.base() + "/pic/" + p.get("avatar"));
			u.addProperty("avatarsmall", s.base() + "/pic/" + p.get("avatar"));
			JsonObject r = new JsonObject();
			r.addProperty("state", "true");
			r.add("user", profile(u));
			return r;
		});
		// forgot password: a code to a member's mobile
		s.on("/api/user/user_forpwd.php", p -> {
			if (s.find("users", "mobile", str(p.get("mobile"))) == null) return error("1", "该手机号码还未注册");
			sendCode(s, p.get("mobile"));
			return one("state", "true");
		});
		// new password (md5) with the code sent
		s.on("/api/user/user_setpwd.php", p -> {
			JsonObject u = s.find("users", "mobile", str(p.get("mobile")));
			if (u == null) return error("1", "该手机号码还未注册");
			if (!takeCode(s, str(p.get("mobile")), p.get("vcode"))) return error("2", "验证码错误");
			if (str(p.get("newpwd")).isEmpty()) return error("3", "请输入密码");
			u.remove("password");
			u.addProperty("userkey", p.get("newpwd"));
			return one("state", "true");
		});
		// a member's profile
		s.on("/api/user/user_get.php", p -> {
			JsonObject u = s.find("users", "userid", str(p.get("userid")));
			return u == null ? error("1", "用户不存在") : profile(u);
		});
		// the push channel of the device bound to the account
		s.on("/api/user/user_bdypush.php", p -> {
			JsonObject u = s.find("users", "userid", str(p.get("userid")));
			if (u == null) return error("1", "用户不存在");
			JsonObject push = new JsonObject();
			for (String f : new String[] { "channel_id", "user_id", "imei" }) push.addProperty(f, str(p.get(f)));
			u.add("push", push);
			return one("state", "true");
		});
		// are uid and fuid friends (friendstate as in "friends"); no row: state false
		s.on("/api/friend/friend_check.php", p -> {
			JsonObject f = FriendsApi.relation(s, str(p.get("uid")), str(p.get("fuid")));
			if (f == null) return one("state", "false");
			Map<String, String> r = one("state", "true");
			r.put("friendstate", get(f, "friendstate"));
			return r;
		});
		// the most liked shops (three)
		s.on("/api/shop/shop_loveshop.php", p -> {
			List<JsonObject> shops = new ArrayList<JsonObject>();
			for (JsonElement e : s.list("shops")) shops.add(e.getAsJsonObject());
			shops.sort((a, b) -> Integer.parseInt(get(b, "good")) - Integer.parseInt(get(a, "good")));
			JsonArray out = new JsonArray();
			for (JsonObject sh : shops.subList(0, Math.min(3, shops.size()))) out.add(pick(sh, "shopid", "shopname", "foodname", "townname", "mainpic"));
			return ApiServer.result(out);
		});
		// a member's went (0) / liked (1) / shared (2) shops, newest first, count a page
		s.on("/api/msg/userevent.php", p -> {
			JsonObject u = s.find("users", "userid", str(p.get("userid")));
			List<JsonObject> all = new ArrayList<JsonObject>();
			if (u != null && u.has("events")) {
				for (JsonElement e : u.getAsJsonArray("events")) {
					JsonObject ev = e.getAsJsonObject();
					JsonObject sh = s.find("shops", "shopid", get(ev, "shopid"));
					if (sh == null || !get(ev, "eventtype").equals(p.get("eventtype"))) continue;
					JsonObject r = pick(sh, "shopid", "shopname", "townname", "foodname");
					r.addProperty("addtime", get(ev, "addtime"));
					all.add(0, r);
				}
			}
			int count = Math.max(1, Integer.parseInt(p.getOrDefault("count", "10")));
			int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
			JsonArray out = new JsonArray();
			for (int i = (page - 1) * count; i < Math.min(all.size(), page * count); i++) out.add(all.get(i));
			JsonObject reply = ApiServer.result(out);
			reply.addProperty("count", all.size());
			reply.addProperty("countpage", (all.size() + count - 1) / count);
			return reply;
		});
	}

	/** The md5 of the user's password, as the app sends it. */
	static String key(JsonObject u) {
		return u.has("userkey") ? get(u, "userkey") : md5(get(u, "password"));
	}

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static boolean isMobile(String m) {
		return m != null && m.matches("1\\d{10}");
	}

	static void sendCode(ApiServer s, String mobile) {
		JsonObject sms = s.find("sms", "mobile", mobile);
		if (sms == null) {
			sms = new JsonObject();
			sms.addProperty("mobile", mobile);
			s.list("sms").add(sms);
		}
		sms.addProperty("code", String.format("%06d", RANDOM.nextInt(1000000)));
	}

	/** Whether the code is the one sent to the mobile; a right code is used up. */
	static boolean takeCode(ApiServer s, String mobile, String code) {
		JsonObject sms = s.find("sms", "mobile", mobile);
		if (sms == null || !get(sms, "code").equals(code)) return false;
		s.list("sms").remove(sms);
		return true;
	}

	/** The fields of a user the app reads (login, register, profile). */
	static JsonObject profile(JsonObject u) {
		JsonObject r = pick(u, "userid", "mobile", "nick", "usertype", "userlevel", "avatarlarge", "avatarsmall", "likearea",
				"likeareaname", "likefoodstyle", "likefoodname", "jf");
		r.addProperty("username", get(u, "nick"));
		r.addProperty("descr", get(u, "desc"));
		r.addProperty("qq", get(u, "qq"));
		return r;
	}

	static Map<String, String> one(String key, String value) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		r.put(key, value);
		return r;
	}

	static Map<String, String> error(String code, String message) {
		Map<String, String> r = one("error_code", code);
		r.put("error", message);
		return r;
	}
}
