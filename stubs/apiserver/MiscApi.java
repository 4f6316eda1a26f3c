/* Stand-in API server: endpoints of the feedback, web-page bridge, share points (see ApiServer). */
package apiserver;

class MiscApi {
	static void register(ApiServer s) {
	}
}
