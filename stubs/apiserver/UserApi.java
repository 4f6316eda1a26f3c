/* Stand-in API server: endpoints of accounts (see ApiServer). */
package apiserver;

class UserApi {
	static void register(ApiServer s) {
	}
}
