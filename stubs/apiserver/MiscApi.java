/* Stand-in API server: endpoints of the feedback, the event web pages with their script bridge, and points (see ApiServer). */
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class MiscApi {
	/** Points a share earns, and what each exchange type costs. */
	static final int SHARE_POINTS = 5;
	static final int[] EXCHANGE_COST = { 0, 50, 100 };

	static void register(ApiServer s) {
		s.on("/api/user/user_advice.php", p -> {
			JsonObject reply = new JsonObject();
			String content = p.getOrDefault("content", "").trim();
			if (!content.isEmpty() && content.length() <= 200) {
				s.list("advices").add(ApiServer.GSON.toJsonTree(p));
			}
			reply.addProperty("state", content.isEmpty() ? "false" : "true");
			return reply;
		});
		s.on("/api/integral/add_jf.php", p -> {
			JsonObject user = s.find("users", "userid", p.getOrDefault("userid", ""));
			JsonObject reply = new JsonObject();
			boolean known = user != null && "jf_fenxiang".equals(p.get("action"));
			if (known) addPoints(user, SHARE_POINTS);
			reply.addProperty("state", known ? "true" : "false");
			reply.addProperty("jf", known ? String.valueOf(SHARE_POINTS) : "0");
			return reply;
		});
		s.on("/api/integral/integral_increase.php", p -> {
			JsonObject user = s.find("users", "userid", p.getOrDefault("userid", ""));
			JsonObject reply = new JsonObject();
			reply.addProperty("credit", user == null ? 0 : points(user));
			reply.addProperty("experience", user == null ? 0 : points(user));
			return reply;
		});
		s.on("/api/jf/share.php", p -> {
			JsonObject user = s.find("users", "mobile", p.getOrDefault("phone", ""));
			JsonObject reply = new JsonObject();
			reply.addProperty("state", user == null ? 0 : 1);
			if (user != null) {
				reply.addProperty("tit", "邀请好友一起吃");
				reply.addProperty("main", user.get("nick").getAsString() + "邀请你使用美食指南，注册即送积分");
				reply.addProperty("imgurl", s.base() + "/pic/invite.png");
				reply.addProperty("url", s.base() + "/api/hd/duihuan/index.php?invite=" + user.get("mobile").getAsString());
			}
			return reply;
		});
		s.on("/api/jf/exchange.php", p -> {
			JsonObject user = s.find("users", "userid", p.getOrDefault("uid", ""));
			int type = Integer.parseInt(p.getOrDefault("type", "0"));
			JsonObject reply = new JsonObject();
			if (user == null || type <= 0 || type >= EXCHANGE_COST.length) {
				reply.addProperty("state", -1);
				reply.addProperty("str", "无效的兑换");
			} else if (points(user) < EXCHANGE_COST[type]) {
				reply.addProperty("state", 0);
				reply.addProperty("str", "积分不足");
			} else {
				addPoints(user, -EXCHANGE_COST[type]);
				reply.addProperty("state", 1);
				reply.addProperty("str", "兑换成功，剩余积分" + points(user));
			}
			return reply;
		});
		s.on("/api/wc/api_jingcai.php", p -> {
			JsonObject reply = new JsonObject();
			boolean again = false;
			for (JsonElement g : s.list("guesses")) {
				JsonObject o = g.getAsJsonObject();
				again |= o.get("id").getAsString().equals(p.get("id")) && o.get("uid").getAsString().equals(p.get("uid"));
			}
			if (!again) s.list("guesses").add(ApiServer.GSON.toJsonTree(p));
			reply.addProperty("state", again ? "0" : "1");
			reply.addProperty("str", again ? "您已竞猜过本场比赛" : "竞猜成功");
			return reply;
		});
		// The event pages: their script calls the app's bridge "stub".
		s.on("/api/hd/duihuan/index.php", p -> {
			JsonObject user = s.find("users", "userid", p.getOrDefault("uid", ""));
			return page("积分兑换", "<p>我的积分：" + (user == null ? "请登录" : points(user)) + "</p>"
					+ "<button onclick=\"stub.duihuan(1)\">50积分兑换饮品券</button>"
					+ "<button onclick=\"stub.duihuan(2)\">100积分兑换代金券</button>"
					+ "<button onclick=\"stub.yaoqing()\">邀请好友</button>");
		});
		s.on("/api/wc/wc_race.php", p -> {
			StringBuilder rows = new StringBuilder();
			for (JsonElement r : s.list("races")) {
				JsonObject o = r.getAsJsonObject();
				rows.append("<p onclick=\"stub.lookinfo('").append(o.get("id").getAsString()).append("','")
						.append(o.get("title").getAsString()).append("')\">").append(o.get("title").getAsString()).append("</p>");
			}
			return page("世界杯赛程", rows.toString());
		});
		s.on("/api/wc/wc_raceinfo.php", p -> {
			JsonObject race = s.find("races", "id", p.getOrDefault("id", ""));
			if (race == null) return page("比赛", "<p>没有这场比赛</p>");
			String id = race.get("id").getAsString();
			return page(race.get("title").getAsString(), "<button onclick=\"stub.jingcai('" + id + "','1')\">主胜</button>"
					+ "<button onclick=\"stub.jingcai('" + id + "','0')\">平</button>"
					+ "<button onclick=\"stub.jingcai('" + id + "','2')\">客胜</button>"
					+ "<button onclick=\"stub.gozj('" + id + "')\">中奖名单</button>");
		});
		s.on("/api/wc/wc_raceph.php", p -> page("竞猜排行榜", "<p>竞猜次数：" + s.list("guesses").size() + "</p>"));
		s.on("/api/wc/wc_racezj.php", p -> {
			JsonObject race = s.find("races", "id", p.getOrDefault("id", ""));
			StringBuilder rows = new StringBuilder();
			for (JsonElement g : s.list("guesses")) {
				JsonObject o = g.getAsJsonObject();
				if (race != null && o.get("id").getAsString().equals(p.get("id"))
						&& o.get("s").getAsString().equals(race.get("result").getAsString())) {
					rows.append("<p>").append(o.get("mobile").getAsString()).append("</p>");
				}
			}
			return page("中奖名单", rows.length() == 0 ? "<p>暂无中奖</p>" : rows.toString());
		});
		s.on("/api/wc/wc_fenxiang.html", p -> page("美食陪你看世界杯", "<p>边看球边吃美食</p>"));
	}

	static int points(JsonObject user) {
		return Integer.parseInt(user.get("jf").getAsString());
	}

	static void addPoints(JsonObject user, int add) {
		user.addProperty("jf", String.valueOf(points(user) + add));
	}

	static String page(String title, String body) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
	}
}
