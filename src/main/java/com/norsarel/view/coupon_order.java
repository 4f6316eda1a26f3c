/*
 * Lets a signed-in user choose a quantity and see the total, then runs the purchase in three
 * steps. A POST to the order endpoint returns an order id, Billing.pay is called with that id, the
 * title and the total, and only the result "paid" leads to a second POST that confirms the order.
 * Each network step opens a progress dialog that its callback dismisses on success and on failure.
 * When the confirmation returns state "1", the page opens NewPreferentialActivity and closes.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.HttpRequestUtil.HttpRequestInterface;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ShowDialog;
import com.norsarel.util.StringUtil;

import java.math.BigDecimal;
import java.util.HashMap;

import org.json.JSONObject;

import billing.Billing;

/** 购买付费优惠券：选数量后向服务器下单，再交支付服务付款；付款成功服务器才发放优惠券 */
public class coupon_order extends BaseActivity implements OnClickListener {
	/**
	 * These are read from the launching intent in onCreate; userid comes from shared preferences
	 * and is empty or null when nobody is logged in.
	 */
	private String cpid, shopid, price, tit, userid;
	private int stock;
	/**
	 * num starts at 1; the minus button never takes it below 1, and the plus button raises it only
	 * while it is below stock.
	 */
	private int num = 1;
	private TextView num_txt, all_price;
	private ProgressDialog pdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_order);
		Intent intent = getIntent();
		cpid = intent.getStringExtra("cpid");
		shopid = intent.getStringExtra("shopid");
		price = intent.getStringExtra("price");
		// String.valueOf turns a missing CharSequence extra into the text "null".
		tit = String.valueOf(intent.getCharSequenceExtra("tit"));
		// Stock defaults to 0 when the extra is absent, and then the quantity cannot rise.
		stock = intent.getIntExtra("stock", 0);
		userid = new SharedPreferencesUtils(this, null).loadStringSharedPreference("userid");

		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setVisibility(View.VISIBLE);
		title_name.setText("提交订单");
		View goback = findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(this);
		((TextView) findViewById(R.id.yh_tit)).setText(tit);
		((TextView) findViewById(R.id.a_price)).setText(price + "元");
		((TextView) findViewById(R.id.yz_txt)).setText(intent.getStringExtra("couponcontent"));
		((TextView) findViewById(R.id.tv_stock)).setText("剩余" + stock + "张");
		// Each of these two rows is shown only when its extra is exactly "1".
		findViewById(R.id.lin_sst).setVisibility("1".equals(intent.getStringExtra("issst")) ? View.VISIBLE : View.GONE);
		findViewById(R.id.lin_gqt).setVisibility("1".equals(intent.getStringExtra("isgqt")) ? View.VISIBLE : View.GONE);
		num_txt = (TextView) findViewById(R.id.num);
		all_price = (TextView) findViewById(R.id.all_price);
		findViewById(R.id.num_jian).setOnClickListener(this);
		findViewById(R.id.num_jia).setOnClickListener(this);
		findViewById(R.id.btn_use).setOnClickListener(this);
		showNum();
	}

	private String total() {
		// BigDecimal keeps the decimal price exact, so "9.90" times 3 gives "29.70"; a price that
		// is not a number makes the BigDecimal constructor throw NumberFormatException.
		return new BigDecimal(price).multiply(new BigDecimal(num)).toPlainString();
	}

	private void showNum() {
		num_txt.setText(String.valueOf(num));
		all_price.setText(total() + "元");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.num_jian:
			// The quantity never drops below 1.
			if (num > 1) {
				num--;
				showNum();
			}
			break;
		case R.id.num_jia:
			// When num has reached stock, including stock 0, the out-of-stock toast is shown
			// instead.
			if (num < stock) {
				num++;
				showNum();
			} else {
				basetoast("库存不足");
			}
			break;
		case R.id.btn_use:
			if (StringUtil.isNullOrEmpty(userid)) {
				noLogin();
			} else {
				order();
			}
			break;
		// The only other view with this listener is goback, so this branch closes the page.
		default:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}
	}

	/** 向服务器下单，得到订单号后付款 */
	private void order() {
		pdialog = ShowDialog.showDialog(this, "提交订单中...");
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("userid", userid);
		param.put("cpid", cpid);
		param.put("shopid", shopid);
		param.put("num", String.valueOf(num));
		// The total sent is computed from num at the moment of submitting.
		param.put("price", total());
		new HttpRequestUtil("http://203.0.113.10/api/coupon/coupon_order.php", param, "POST", new HttpRequestInterface() {
			@Override
			public void requestSuccess(String result) {
				pdialog.dismiss();
				try {
					JSONObject obj = new JSONObject(result);
					// Only state "1" continues; if orderid is missing, getString throws and the
					// catch shows the failure toast.
					if ("1".equals(obj.optString("state"))) {
						pay(obj.getString("orderid"));
					} else {
						// A default message is shown when the response has no "str".
						basetoast(obj.optString("str", "下单失败"));
					}
				} catch (Exception e) {
					basetoast("下单失败");
				}
			}

			@Override
			public void requestFail() {
				pdialog.dismiss();
				basetoast("网络不给力");
			}
		}).execute("");
	}

	/** 支付服务付款；付了才告诉服务器发放优惠券 */
	private void pay(String orderid) {
		// Any result other than "paid", including null, stops here, before the confirming request
		// is sent.
		if (!"paid".equals(Billing.pay(orderid, tit, total()))) {
			basetoast("订单未支付，优惠券未发放");
			return;
		}
		pdialog = ShowDialog.showDialog(this, "处理中...");
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("userid", userid);
		param.put("orderid", orderid);
		new HttpRequestUtil("http://203.0.113.10/api/coupon/order_paid.php", param, "POST", new HttpRequestInterface() {
			@Override
			public void requestSuccess(String result) {
				pdialog.dismiss();
				// A response that cannot be parsed leaves state empty, and the purchase counts as
				// failed.
				String state = "";
				try {
					state = new JSONObject(result).optString("state");
				} catch (Exception e) {
				}
				if ("1".equals(state)) {
					basetoast("购买成功");
					// Finishing after the switch means back does not return to this order form.
					startActivity(new Intent(coupon_order.this, NewPreferentialActivity.class));
					finish();
				} else {
					basetoast("购买失败");
				}
			}

			@Override
			public void requestFail() {
				pdialog.dismiss();
				basetoast("网络不给力");
			}
		}).execute("");
	}
}
