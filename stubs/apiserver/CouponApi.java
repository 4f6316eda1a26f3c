/* Stand-in API server: endpoints of coupons, e-tickets and points (see ApiServer). */
package apiserver;

class CouponApi {
	static void register(ApiServer s) {
	}
}
