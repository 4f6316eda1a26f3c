/* Stand-in API server: endpoints of the shop pages and the banner ads (see ApiServer). */
package apiserver;

class ShopApi {
	static void register(ApiServer s) {
		// home-page banner ads
		s.on("/api/shop/shop_ad.php", p -> ApiServer.result(s.list("ads")));
	}
}
