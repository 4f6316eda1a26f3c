/* Stand-in API server: the Comment endpoints (see ApiServer). */
package apiserver;

class CommentApi {
	static void register(ApiServer s) {
	}
}
