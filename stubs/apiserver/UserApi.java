/* Stand-in API server: the User endpoints (see ApiServer). */
package apiserver;

class UserApi {
	static void register(ApiServer s) {
	}
}
