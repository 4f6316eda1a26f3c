/*
 * Stand-in API server: endpoints of writing reviews, their photo uploads, the food types and new shops (see ApiServer).
 * A review is a row of the shared "comments" array (fields as ShopApi describes; comment_get returns it), a review
 * without a shop (etype 1, shared to the personal centre) has shopid "0". Expert reviews (dptype 1) also keep
 * average, foodstyle and the facility flags. A photo upload (multipart, field "file") adds to the review's commentpic.
 * "foodtypes" {descp, value} are the food types; a new shop from shop_add joins "shops" (added_by "shop_add").
 */
package apiserver;

import static apiserver.ApiServer.get;
import static apiserver.ApiServer.now;
import static apiserver.ApiServer.state;
import static apiserver.ApiServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

class ReviewApi {
	static void register(ApiServer s) {
		// before a member reviews a shop: how many reviews they have written of it
		s.on("/api/comment/comment_select.php", p -> {
			String uid = str(p.get("userid")), sid = str(p.get("shopid"));
			JsonObject reply = new JsonObject();
			reply.addProperty("return", String.valueOf(ShopApi.rows(s, "comments",
					r -> get(r, "userid").equals(uid) && get(r, "shopid").equals(sid)).size()));
			return reply;
		});
		s.on("/api/comment/comment_add.php", p -> add(s, p));
		// one photo of a review: imgtype 2 food / 1 place; the reply is the plain text true / false
		s.on("/api/comment/comment_img_add.php", p -> {
			JsonObject c = s.find("comments", "id", str(p.get("commentid")));
			String type = str(p.get("imgtype"));
			if (c == null || str(p.get("file")).isEmpty() || !(type.equals("1") || type.equals("2"))) return "false";
			JsonArray pics = c.getAsJsonArray("commentpic");
			JsonObject pic = new JsonObject();
			pic.addProperty("mainpic", s.base() + "/pic/c" + get(c, "id") + "p" + (pics.size() + 1) + ".png");
			pic.addProperty("title", str(p.get("name")));
			pic.addProperty("description", str(p.get("introduce")));
			pic.addProperty("imgtype", type);
			pic.addProperty("userid", str(p.get("userid")));
			pic.addProperty("size", p.get("file").length());
			pics.add(pic);
			return "true";
		});
		s.on("/api/shop/shop_type.php", p -> ApiServer.result(s.list("foodtypes")));
		// a new shop (new product / discount): name and address are required
		s.on("/api/shop/shop_add.php", p -> {
			String name = str(p.get("shopname")).trim(), address = str(p.get("address")).trim();
			Map<String, Object> reply = state(!name.isEmpty() && !address.isEmpty());
			if (name.isEmpty() || address.isEmpty()) return reply;
			int id = 0;
			for (JsonElement e : s.list("shops")) id = Math.max(id, Integer.parseInt(get(e.getAsJsonObject(), "shopid")));
			JsonObject type = s.find("foodtypes", "value", str(p.get("st")));
			JsonObject shop = new JsonObject();
			shop.addProperty("shopid", String.valueOf(id + 1));
			shop.addProperty("shopname", name);
			shop.addProperty("address", address);
			shop.addProperty("type", str(p.get("st")));
			shop.addProperty("foodname", type == null ? "" : get(type, "descp"));
			String[][] fields = { { "shopstyle", "so" }, { "tel", "phone" }, { "bzone", "bzone" }, { "averagename", "average" },
					{ "zpctitles", "zpc" }, { "latitude", "lat" }, { "longitude", "lng" } };
			for (String[] f : fields) shop.addProperty(f[0], str(p.get(f[1])));
			shop.addProperty("added_by", "shop_add");
			s.list("shops").add(shop);
			reply.put("id", id + 1);
			return reply;
		});
	}

	/** A new review: content required; a member (or -1 anonymous, only on a shop); a shop that exists unless etype 1. */
	static Object add(ApiServer s, Map<String, String> p) {
		String content = str(p.get("content")).trim(), uid = str(p.get("userid")), sid = str(p.get("shopid"));
		boolean own = "1".equals(p.get("etype"));
		boolean ok = !content.isEmpty() && (uid.equals("-1") ? !own : s.find("users", "userid", uid) != null)
				&& (own || s.find("shops", "shopid", sid) != null);
		Map<String, Object> reply = state(ok);
		if (!ok) return reply;
		int id = 0;
		for (JsonElement e : s.list("comments")) id = Math.max(id, Integer.parseInt(get(e.getAsJsonObject(), "id")));
		double t = num(p.get("t")), e = num(p.get("e")), sv = num(p.get("s"));
		JsonObject c = new JsonObject();
		c.addProperty("id", String.valueOf(id + 1));
		c.addProperty("shopid", own ? "0" : sid);
		c.addProperty("userid", uid);
		c.addProperty("username", uid.equals("-1") ? "匿名用户" : "");
		c.addProperty("dptype", "1".equals(p.get("dptype")) ? 1 : 0);
		c.addProperty("etype", own ? 1 : 0);
		c.addProperty("content", content);
		c.addProperty("yjh", "null".equals(p.get("yjh")) ? "" : str(p.get("yjh")));
		c.addProperty("taste_point", point(t));
		c.addProperty("envir_point", point(e));
		c.addProperty("service_point", point(sv));
		// good / mid / bad from the mean of the scores given (none given: mid)
		double sum = 0;
		int n = 0;
		for (double v : new double[] { t, e, sv }) if (v > 0) { sum += v; n++; }
		c.addProperty("appiarsal", n == 0 ? 1 : sum / n >= 7 ? 0 : sum / n >= 4 ? 1 : 2);
		c.addProperty("good", 0);
		c.add("likes", new JsonArray());
		c.addProperty("datasource", "2");
		c.addProperty("addtime", now());
		c.addProperty("lat", str(p.get("lat")));
		c.addProperty("lng", str(p.get("lng")));
		for (String k : new String[] { "average", "foodstyle", "haswifi", "haspr", "hassparking", "hasinovice", "hastakeaway", "hascc" })
			if (p.containsKey(k)) c.addProperty(k, "null".equals(p.get(k)) ? "" : p.get(k));
		c.add("commentpic", new JsonArray());
		c.add("comments", new JsonArray());
		s.list("comments").add(c);
		reply.put("id", String.valueOf(id + 1));
		return reply;
	}

	static double num(String v) {
		try {
			return Double.parseDouble(v);
		} catch (Exception e) {
			return 0;
		}
	}

	static String point(double v) {
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
	}
}
