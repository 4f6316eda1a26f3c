/*
 * Screen for submitting a new shop. onCreate wires the form rows and buttons and starts fetching
 * the shop categories: their descriptions fill types, and their codes go into type_map. Tapping
 * the category or average-spend row opens an ItemsDialog through choose, which writes the picked
 * label to the row's TextView and its code to type_value or average_value. The position button
 * fills lat and lng. submit checks the name and address, builds a ShopInfo from the fields and
 * these codes, and posts it on a worker thread; handler gets the String[] result back, closes the
 * progress dialog, and either closes the screen or toasts the failure.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.norsarel.api.op_shopinfo;
import com.norsarel.common.DataUtil;
import com.norsarel.models.ShopInfo;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.HttpRequestUtil.HttpRequestInterface;
import com.norsarel.util.ShowDialog;
import com.norsarel.util.StringUtil;
import com.norsarel.view.CommonGetPosition.ICallBack;
import com.norsarel.widget.ItemsDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** 新品新折：提交一家新商家，经 op_shopinfo.addshopinfo 发送 */
public class shopinfo_add extends BaseActivity implements OnClickListener {
	private EditText add_name, add_bzone, add_restype, add_address, add_tel, add_zpc;
	private TextView add_type, add_avespend, address_label;
	private String[] types;
	/**
	 * Maps each category description shown in the picker to the code sent to the server. A null
	 * code from the server is stored as an empty string.
	 */
	private Map<String, String> type_map = new HashMap<String, String>();
	/**
	 * Codes and coordinates chosen so far. Each stays empty until the user picks one, and submit
	 * sends them as they are.
	 */
	private String type_value = "", average_value = "", lat = "", lng = "";
	/**
	 * The open picker dialog, kept in a field so its own listeners can dismiss it.
	 */
	private ItemsDialog items;
	private ProgressDialog pdialog;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopinfo_add);
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setVisibility(View.VISIBLE);
		title_name.setText("新品新折");
		findViewById(R.id.goback).setVisibility(View.VISIBLE);
		findViewById(R.id.goback).setOnClickListener(this);
		add_name = (EditText) findViewById(R.id.add_name);
		add_bzone = (EditText) findViewById(R.id.add_bzone);
		add_restype = (EditText) findViewById(R.id.add_restype);
		add_address = (EditText) findViewById(R.id.add_address);
		add_tel = (EditText) findViewById(R.id.add_tel);
		add_zpc = (EditText) findViewById(R.id.add_zpc);
		add_type = (TextView) findViewById(R.id.add_type);
		add_avespend = (TextView) findViewById(R.id.add_avespend);
		address_label = (TextView) findViewById(R.id.address_label);
		findViewById(R.id.rl_add_type).setOnClickListener(this);
		findViewById(R.id.rl_add_avespend).setOnClickListener(this);
		findViewById(R.id.position_button).setOnClickListener(this);
		findViewById(R.id.add_submit).setOnClickListener(this);
		// Created in onCreate, so its messages are handled on the main thread, where dialogs and
		// toasts may be touched. msg.obj is the String[] returned by op_shopinfo.addshopinfo, and
		// only a first element equal to "true" counts as success. pdialog is set by submit before
		// the worker starts, so it exists when the message arrives.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				pdialog.dismiss();
				String[] res = (String[]) msg.obj;
				if ("true".equals(res[0])) {
					basetoast("提交成功");
					finish();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				} else {
					basetoast("提交失败");
				}
			}
		};
		// Categories load in the background. Until they arrive, types stays null, and a tap on the
		// category row reloads them instead of opening the picker.
		loadTypes();
	}

	/** 商家分类 */
	private void loadTypes() {
		new HttpRequestUtil("http://203.0.113.1/api/shop/shop_type.php", null, "GET", new HttpRequestInterface() {
			@Override
			public void requestSuccess(String result) {
				try {
					JSONArray array = new JSONObject(result).getJSONArray("result");
					// Sized to the server's list. The loop fills it in order and pairs each label
					// with its code in type_map, so a picked label can be looked up by text.
					types = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						types[i] = o.getString("descp");
						type_map.put(types[i], o.isNull("value") ? "" : o.getString("value"));
					}
				} catch (Exception e) {
					// Any parse failure, including a missing "result" array, leaves types null, so
					// the next tap on the category row retries the load.
					types = null;
				}
			}

			@Override
			public void requestFail() {
			}
		}).execute("");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_add_type:
			if (types == null) {
				basetoast("还未加载到商家分类，请重新点击");
				loadTypes();
			} else {
				choose("请选择类型", types, add_type);
			}
			break;
		case R.id.rl_add_avespend:
			choose("请选择人均消费", DataUtil.averages, add_avespend);
			break;
		case R.id.position_button:
			// CommonGetPosition reports the coordinates through the callback. They are kept as
			// strings for ShopInfo, and the label shows them as "lat,lng".
			new CommonGetPosition(this).getPosition(new ICallBack() {
				@Override
				public void getLatlng(double la, double ln) {
					lat = String.valueOf(la);
					lng = String.valueOf(ln);
					address_label.setText(lat + "," + lng);
				}
			});
			break;
		case R.id.add_submit:
			submit();
			break;
		// The back button is the only other view registered with this listener, so this branch
		// closes the screen with the slide-out animation.
		default:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}
	}

	/**
	 * Shows a list dialog of the given labels. The first listener only dismisses it; the second
	 * writes the tapped label to target and stores its code. For add_type the code comes from
	 * type_map by label; for any other target it is DataUtil.avearage_values at the same position,
	 * so that array must line up with DataUtil.averages. Example: tapping position 2 of the spend
	 * list sets average_value to avearage_values[2].
	 */
	private void choose(String title, final String[] list, final TextView target) {
		items = new ItemsDialog(this, R.style.commondialog, title, list, new OnClickListener() {
			@Override
			public void onClick(View v) {
				items.dismiss();
			}
		}, new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				target.setText(list[position]);
				if (target == add_type) {
					type_value = type_map.get(list[position]);
				} else {
					average_value = DataUtil.avearage_values[position];
				}
				items.dismiss();
			}
		});
		items.show();
	}

	/**
	 * Only the name and address are required; an unpicked category, spend or location goes out as
	 * an empty string. info is final so the worker thread can read it, and the network call runs
	 * off the main thread with its result returned through handler.
	 */
	private void submit() {
		if (StringUtil.isNullOrEmpty(add_name.getText().toString())) {
			basetoast("请输入商家名称");
			return;
		}
		if (StringUtil.isNullOrEmpty(add_address.getText().toString())) {
			basetoast("请输入商家地址");
			return;
		}
		final ShopInfo info = new ShopInfo();
		info.setShopname(add_name.getText().toString());
		// The category code, not the label shown in add_type, goes into ShopInfo's foodname.
		info.setFoodname(type_value);
		info.setShopstyle(add_restype.getText().toString());
		info.setAddress(add_address.getText().toString());
		info.setLatitude(lat);
		info.setLongitude(lng);
		info.setLinktel(add_tel.getText().toString());
		info.setBzone(add_bzone.getText().toString());
		info.setAveragename(average_value);
		info.setZpctitle(add_zpc.getText().toString());
		// Stored before the thread starts, because handler dismisses it when the result arrives.
		pdialog = ShowDialog.showDialog(this, "提交中...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.obj = op_shopinfo.addshopinfo(info);
				handler.sendMessage(msg);
			}
		}).start();
	}
}
