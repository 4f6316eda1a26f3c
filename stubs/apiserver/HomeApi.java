/* Stand-in API server: endpoints of the main screen: shop lists, filters, likes, message count (see ApiServer). */
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;

class HomeApi {
	static void register(ApiServer s) {
		// recommended shops, page by page: filters ft (cuisine), area, bzone ("sub-area|"), the four sorts
		s.on("/api/shop/shop_tuijian.php", p -> {
			List<JsonObject> shops = TabsApi.shops(s, p, sh -> !sh.has("added_by"));
			TabsApi.sort(shops, p, null, null);
			return TabsApi.page(p, shops, sh -> TabsApi.pick(sh, "shopid", "mainpic", "shopname", "townname", "recommand",
					"perconsum_point", "isspec", "good", "pwidth", "pheight"));
		});
		// districts with their sub-areas (children: valueid, descp)
		s.on("/api/shop/shop_area.php", p -> ApiServer.result(s.list("areas")));
		// a like ("zan") of a shop: counts once per user and shop
		s.on("/api/msg/good.php", p -> {
			if ("1".equals(p.get("type"))) return ShopApi.likeComment(s, p); // type 1: a like of a review
			JsonObject reply = new JsonObject();
			String userid = p.getOrDefault("userid", "");
			JsonObject shop = s.find("shops", "shopid", p.getOrDefault("shopid", ""));
			if (s.find("users", "userid", userid) == null || shop == null) {
				reply.addProperty("error_code", "100001");
				reply.addProperty("error", "用户或商家不存在");
				return reply;
			}
			if (!shop.has("goodby")) shop.add("goodby", new JsonArray());
			JsonArray by = shop.getAsJsonArray("goodby");
			if (by.contains(new JsonPrimitive(userid))) {
				reply.addProperty("error_code", "100003");
				reply.addProperty("error", "您已赞过");
				return reply;
			}
			by.add(userid);
			shop.addProperty("good", String.valueOf((int) TabsApi.num(shop, "good") + 1));
			reply.addProperty("state", "true");
			return reply;
		});
		// how many messages the user has: letters to them and notices (to them or to everyone)
		s.on("/api/msg/message_count.php", p -> {
			String userid = p.getOrDefault("userid", "");
			JsonArray items = new JsonArray();
			if (s.find("users", "userid", userid) != null) {
				int letters = 0, notices = 0;
				for (JsonElement e : s.list("letters")) if (userid.equals(ApiServer.get(e.getAsJsonObject(), "touid"))) letters++;
				for (JsonElement e : s.list("notices")) {
					String to = ApiServer.get(e.getAsJsonObject(), "touid");
					if (to.isEmpty() || to.equals(userid)) notices++;
				}
				items.add(count("letter", letters));
				items.add(count("notice", notices));
			}
			return ApiServer.result(items);
		});
	}

	private static JsonObject count(String type, int qty) {
		JsonObject o = new JsonObject();
		o.addProperty("type", type);
		o.addProperty("qty", String.valueOf(qty));
		return o;
	}
}
