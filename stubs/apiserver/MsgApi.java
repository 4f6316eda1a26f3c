/* Stand-in API server: the Msg endpoints (see ApiServer). */
package apiserver;

class MsgApi {
	static void register(ApiServer s) {
	}
}
