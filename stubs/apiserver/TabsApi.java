/* Stand-in API server: endpoints of the other tabs: offers, nearby, rankings, search, start-up check-in, version (see ApiServer). */
package apiserver;

class TabsApi {
	static void register(ApiServer s) {
	}
}
