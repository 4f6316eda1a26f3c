/* Stand-in API server: endpoints of the friends and messages (see ApiServer). */
package apiserver;

class FriendsApi {
	static void register(ApiServer s) {
	}
}
