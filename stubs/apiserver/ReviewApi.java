/* Stand-in API server: endpoints of the writing reviews and photo uploads (see ApiServer). */
package apiserver;

class ReviewApi {
	static void register(ApiServer s) {
	}
}
