/* Stand-in API server: endpoints of the map searches (see ApiServer). */
package apiserver;

class MapApi {
	static void register(ApiServer s) {
	}
}
