/*
 * Stand-in for the payment (billing) service that pays a coupon order; the real service can't be had
 * here. It takes the order and answers "unpaid", so a bought coupon is not handed out. Only tests may
 * set answer to "paid".
 */
package billing;

public class Billing {
	public static String answer = "unpaid";

	public static String pay(String orderid, String subject, String amount) {
		return answer;
	}
}
