/* Stand-in API server: the Coupon endpoints (see ApiServer). */
package apiserver;

class CouponApi {
	static void register(ApiServer s) {
	}
}
