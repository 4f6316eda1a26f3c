/* Stand-in API server: the shop endpoints (see ApiServer). */
package apiserver;

class ShopApi {
	static void register(ApiServer s) {
		// home-page banner ads
		s.on("/api/shop/shop_ad.php", p -> ApiServer.result(s.list("ads")));
	}
}
