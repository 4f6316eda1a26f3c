/* Stand-in API server: endpoints of the main screen: shop lists, filters, likes, message count (see ApiServer). */
package apiserver;

class HomeApi {
	static void register(ApiServer s) {
	}
}
