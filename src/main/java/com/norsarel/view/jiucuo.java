/*
 * A dialog for reporting errors about one shop. Five toggle buttons each flip a "0"/"1" flag, and
 * an edit text takes free text. OK sends the flags, the text, userid and shopid to the server from
 * a new thread. The thread reads the JSON reply's "state" field and sends what=1 to
 * myMessageHandler when it equals "true", or what=2 otherwise or on any exception. The handler
 * closes the progress dialog, shows a toast and dismisses the dialog. The flag fields are written
 * by the toggle listeners and read by the OK listener on the UI thread.
 */
package com.norsarel.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.httpclient;

import java.util.HashMap;

import org.json.JSONObject;

public class jiucuo extends Dialog implements View.OnClickListener   {
	Context context;
	String title;
	String content, userid,shopid;
	/**
	 * Each flag holds "0" or "1" and is sent under the parameter of the same name; btn_dz drives
	 * hasaddress, btn_tel hasphone, btn_ts spcfood, btn_type shoptype and btn_qt location.
	 */
	String hasaddress="0",hasphone="0",spcfood="0",location="0",shoptype="0";
	String typestr, type;
	EditText etstr;
	Button btn_dz,btn_ts,btn_tel,btn_type,btn_qt;
	private CommonDialogListener listener;
	Button dialog_ok;
	Button dialog_cancel;
	/**
	 * Shown while the request runs and closed by myMessageHandler when the reply arrives.
	 */
	ProgressDialog dialog;
	String oktit = "确认";
	String canceltit = "取消";
	/**
	 * Written on the worker thread with the reply's "state" value.
	 */
	String res;
	 /**
	  * onClick(View) at the end of the class passes every click it receives to this listener.
	  */
	 public interface CommonDialogListener {
	      void onClick(View view);
	 }
 
	/**
	 * This constructor leaves userid and shopid unset, so they are null when put into the request
	 * parameters.
	 */
	public jiucuo(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * userid and shopid given here are sent with every report from this dialog.
	 */
	public jiucuo(Context context, int theme, String userid, String shopid) {
		super(context, theme);
		this.context = context;
		this.userid = userid;
		this.shopid=shopid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below.
		setContentView(R.layout.jiucuo);
		
		dialog = new ProgressDialog(context);
		dialog_ok = (Button) findViewById(R.id.dialog_ok);
		dialog_ok.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// etstr is looked up further down, but this listener only reads it on a click
				// after onCreate has finished; empty text only shows a toast and sends nothing.
				if(StringUtil.isNullOrEmpty(etstr.getText()+"")){
					ToastUtil.toastShort(context, "请填写信息");
				}else{
					dialog.setMessage("数据加载中");
					dialog.show();
					final String errorstr = etstr.getText()+"";
					// The map is filled on the UI thread at click time, so toggles made while the
					// request runs do not change what is sent.
					final HashMap<String, String> params = new HashMap<String, String>();
					params.put("userid", userid);
					params.put("shopid", shopid);
					params.put("hasaddress", hasaddress);
					params.put("hasphone", hasphone);
					params.put("spcfood", spcfood);
					params.put("location", location);
					params.put("shoptype", shoptype);
					params.put("errorstr", errorstr);
					// The network call runs off the main thread, and its result goes back through
					// myMessageHandler because this thread must not touch views.
					new Thread(new Runnable() {
						
						public void run() {
							String url = "http://203.0.113.10/api/shop/shop_rerror.php";
							try {
								String jsonStr = httpclient.requestByPost(url, params, 8);
								JSONObject jsonObject = new JSONObject(jsonStr);
								res = jsonObject.getString("state");
								System.out.println("str->"+res);
								// Only the exact string "true" counts as success; any other value
								// takes the failure path.
								if("true".equals(res))
								{
									Message m = new Message();
									m.what = 1;
									myMessageHandler.sendMessage(m);
								}else{
									Message m = new Message();
									m.what = 2;
									myMessageHandler.sendMessage(m);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Message m = new Message();
								m.what = 2;
								myMessageHandler.sendMessage(m);
							}
						}
						
					}).start();
				}
			}
		});

		etstr = (EditText) findViewById(R.id.error_text);

		dialog_cancel = (Button) findViewById(R.id.dialog_cancel);
		dialog_cancel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
		
		
		// Toggle pattern used by all five buttons: a flag of "0" becomes "1" with background
		// newcbx2, and a second click restores "0" and newcbx1.
		btn_dz= (Button) findViewById(R.id.btn_dz);
		btn_dz.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if("0".equals(hasaddress))
				{
					hasaddress="1";
					btn_dz.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx2));
				}
				else
				{
					hasaddress="0";
					btn_dz.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx1));
				}
			}
		});
		
		btn_ts= (Button) findViewById(R.id.btn_ts);
		btn_ts.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if("0".equals(spcfood))
				{
					spcfood="1";
					btn_ts.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx2));
				}
				else
				{
					spcfood="0";
					btn_ts.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx1));
				}
			}
		});
		
		
		btn_tel= (Button) findViewById(R.id.btn_tel);
		btn_tel.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if("0".equals(hasphone))
				{
					hasphone="1";
					btn_tel.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx2));
				}
				else
				{
					hasphone="0";
					btn_tel.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx1));
				}
			}
		});
		
		
		btn_type= (Button) findViewById(R.id.btn_type);
		btn_type.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if("0".equals(shoptype))
				{
					shoptype="1";
					btn_type.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx2));
				}
				else
				{
					shoptype="0";
					btn_type.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx1));
				}
			}
		});
	
		
		btn_qt= (Button) findViewById(R.id.btn_qt);
		btn_qt.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if("0".equals(location))
				{
					location="1";
					btn_qt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx2));
				}
				else
				{
					location="0";
					btn_qt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx1));
				}
			}
		});
		
	}

	/**
	 * Created when the dialog is constructed, so it runs messages on that thread's Looper.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both cases close the progress dialog and dismiss this dialog; only the toast text
			// differs, so a failed submission also closes the report dialog.
			switch (msg.what) {
			case 1:
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog.cancel();
				}
				ToastUtil.toastShort(context, "提交成功");
				dismiss();
				break;
			case 2:
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog.cancel();
				}
				ToastUtil.toastShort(context, "提交失败");
				dismiss();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Resets all five backgrounds to newcbx1 but leaves the flag fields as they are.
	 */
	private void cbx() {
		btn_dz.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx1));
		btn_ts.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx1));
		btn_tel.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx1));
		btn_type.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx1));
		btn_qt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.newcbx1));
	}

	@Override
	public void onClick(View v) {
		listener.onClick(v);
	}
}
