/* Stand-in API server: endpoints of the other tabs: offers, nearby, rankings, search, start-up check-in, version (see ApiServer). */
package apiserver;

import static apiserver.ApiServer.get;
import static apiserver.ApiServer.now;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

class TabsApi {
	/** Points a user gets for the first start of the day. */
	static final int CHECKIN_POINTS = 5;
	/** Radius in km of shop_bynear when the request names none. */
	static final double NEAR_RADIUS = 5;

	static void register(ApiServer s) {
		// offers: shops with an offer (yhstr); isbank=1 keeps the bank offers (yhsort "0")
		s.on("/api/shop/shop_yh.php", p -> {
			List<JsonObject> shops = shops(s, p, sh -> !get(sh, "yhstr").isEmpty()
					&& (!"1".equals(p.get("isbank")) || "0".equals(get(sh, "yhsort"))));
			sort(shops, p, "yhsort", Comparator.comparingDouble(sh -> num(sh, "yhsort")));
			return page(p, shops, sh -> {
				return pick(sh, "shopid", "mainpic", "shopname", "yhstr", "townname", "yhsort", "pwidth", "pheight", "coupontype",
						"yhimage", "yhurl", "isspec", "perconsum_point", "environment_point", "service_point");
			});
		});
		// nearby: shops within dis km (default NEAR_RADIUS) of lat/lng, nearest first, with the distance in km
		s.on("/api/shop/shop_bynear.php", p -> {
			if (!p.containsKey("lat") || !p.containsKey("lng")) return page(p, new ArrayList<JsonObject>(), sh -> sh);
			double lat = Double.parseDouble(p.get("lat")), lng = Double.parseDouble(p.get("lng"));
			double radius = p.containsKey("dis") ? Double.parseDouble(p.get("dis")) : NEAR_RADIUS;
			List<JsonObject> shops = shops(s, p, sh -> !sh.has("added_by") && km(sh, lat, lng) <= radius);
			shops.sort(Comparator.comparingDouble(sh -> km(sh, lat, lng)));
			sort(shops, p, null, null);
			return page(p, shops, sh -> {
				JsonObject o = pick(sh, "shopid", "mainpic", "shopname", "townname", "foodname", "perconsum_point", "isspec",
						"good", "pwidth", "pheight", "latitude", "longitude", "address");
				o.addProperty("dis", Math.round(km(sh, lat, lng) * 1000) / 1000.0);
				o.addProperty("isyh", get(sh, "yhstr").isEmpty() ? 0 : 1);
				return o;
			});
		});
		// ranking categories
		s.on("/api/rank/rank_type.php", p -> {
			JsonArray items = new JsonArray();
			for (JsonElement e : s.list("ranks")) items.add(pick(e.getAsJsonObject(), "tid", "ttype", "name", "picurl", "pwidth", "pheight"));
			return ApiServer.result(items);
		});
		// the shops of one ranking, in rank order
		s.on("/api/rank/rank_shop.php", p -> {
			JsonObject rank = s.find("ranks", "tid", p.getOrDefault("tid", ""));
			List<JsonObject> shops = new ArrayList<JsonObject>();
			if (rank != null) for (JsonElement id : rank.getAsJsonArray("shops")) shops.add(s.find("shops", "shopid", id.getAsString()));
			return page(p, shops, sh -> {
				JsonObject o = pick(sh, "shopid", "mainpic", "pwidth", "pheight", "recommand", "townname");
				o.addProperty("tid", rank.get("tid").getAsString());
				o.addProperty("name", get(sh, "shopname"));
				o.addProperty("title", get(sh, "shopname"));
				o.addProperty("keyword", get(sh, "foodname"));
				o.addProperty("ishimg", "0");
				return o;
			});
		});
		// keyword search in the shop names
		s.on("/api/shop/shop_search.php", p -> {
			String word = p.getOrDefault("keyword", "").trim();
			List<JsonObject> shops = shops(s, new java.util.HashMap<String, String>(), sh -> !sh.has("added_by") && !word.isEmpty() && get(sh, "shopname").contains(word));
			return page(p, shops, sh -> pick(sh, "shopid", "shopname", "townname", "foodname", "address", "latitude", "longitude", "mainpic"));
		});
		// start-up check-in: a device token, the first start of the day gives a logged-in user points
		s.on("/api/user/user_first.php", p -> {
			JsonObject reply = new JsonObject();
			if (p.getOrDefault("imeiyz", "").isEmpty()) {
				reply.addProperty("imeiyz", UUID.randomUUID().toString().replace("-", ""));
				reply.addProperty("imeiyz_sc", "1");
			}
			JsonObject user = s.find("users", "userid", p.getOrDefault("userid", ""));
			reply.addProperty("isyzht", user != null && "1".equals(get(user, "isyzht")) ? 1 : 0);
			int jf = 0;
			if (user != null) {
				if (!s.data.has("checkins")) s.data.add("checkins", new JsonArray());
				String day = user.get("userid").getAsString() + "@" + LocalDate.now();
				JsonArray checkins = s.list("checkins");
				if (!checkins.contains(new com.google.gson.JsonPrimitive(day))) {
					checkins.add(day);
					jf = CHECKIN_POINTS;
					user.addProperty("jf", String.valueOf((int) num(user, "jf") + jf));
					reply.addProperty("tit", "每日签到");
					reply.addProperty("msgnew", "今天第一次打开，奖励<font color=\"#E53935\">" + jf + "</font>积分，现有积分" + get(user, "jf"));
				}
			}
			reply.addProperty("jf", jf);
			return reply;
		});
		// the newest app version
		s.on("/api/version/version_get.php", p -> s.data.getAsJsonObject("version"));
	}

	static double num(JsonObject o, String field) {
		String v = get(o, field);
		return v.isEmpty() ? 0 : Double.parseDouble(v);
	}

	/** Distance in km from the point to the shop (haversine). */
	static double km(JsonObject shop, double lat, double lng) {
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(num(shop, "latitude"));
		double dla = la2 - la1, dlo = Math.toRadians(num(shop, "longitude") - lng);
		double a = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	/** The shops that pass the list filters the app sends (ft type, area, bzone "id|") and the test. */
	static List<JsonObject> shops(ApiServer s, Map<String, String> p, Predicate<JsonObject> test) {
		String ft = p.getOrDefault("ft", ""), area = p.getOrDefault("area", ""), zone = p.getOrDefault("bzone", "").replace("|", "");
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonElement e : s.list("shops")) {
			JsonObject sh = e.getAsJsonObject();
			if (!ft.isEmpty() && !ft.equals(get(sh, "type"))) continue;
			if (!area.isEmpty() && !area.equals(get(sh, "area"))) continue;
			if (!zone.isEmpty() && !zone.equals(get(sh, "zone"))) continue;
			if (test.test(sh)) out.add(sh);
		}
		return out;
	}

	/** Applies the sort the app asks for: "0" low to high ("far to near" for distance), "1" the other way. */
	static void sort(List<JsonObject> shops, Map<String, String> p, String extra, Comparator<JsonObject> extraOrder) {
		String lat = p.get("lat"), lng = p.get("lng");
		Object[][] sorts = { { "scoresort", Comparator.comparingDouble((JsonObject sh) -> num(sh, "perconsum_point")) },
				{ "popsort", Comparator.comparingDouble((JsonObject sh) -> num(sh, "good")) },
				{ "feesort", Comparator.comparingDouble((JsonObject sh) -> num(sh, "fee")) }, { extra, extraOrder } };
		for (Object[] so : sorts) {
			String v = so[0] == null ? null : p.get((String) so[0]);
			if (v != null) sortBy(shops, v, (Comparator<JsonObject>) so[1]);
		}
		if (p.get("dissort") != null && lat != null && lng != null) {
			double la = Double.parseDouble(lat), lo = Double.parseDouble(lng);
			sortBy(shops, "1".equals(p.get("dissort")) ? "0" : "1", Comparator.comparingDouble(sh -> km(sh, la, lo)));
		}
	}

	private static void sortBy(List<JsonObject> shops, String dir, Comparator<JsonObject> order) {
		shops.sort("1".equals(dir) ? order.reversed() : order);
	}

	/** One page of the list as the app reads it: count, countpage and the page's rows. */
	static JsonObject page(Map<String, String> p, List<JsonObject> shops, java.util.function.Function<JsonObject, JsonObject> row) {
		int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1")));
		int count = Math.max(1, Integer.parseInt(p.getOrDefault("count", "10")));
		JsonArray items = new JsonArray();
		for (int i = (page - 1) * count; i < Math.min(shops.size(), page * count); i++) items.add(row.apply(shops.get(i)));
		JsonObject reply = ApiServer.result(items);
		reply.addProperty("count", shops.size());
		reply.addProperty("countpage", Math.max(1, (shops.size() + count - 1) / count));
		return reply;
	}

	/** A copy of the named fields. */
	static JsonObject pick(JsonObject from, String... fields) {
		JsonObject o = new JsonObject();
		for (String f : fields) if (from.has(f)) o.add(f, from.get(f));
		return o;
	}
}
