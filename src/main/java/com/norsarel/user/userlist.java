/*
 * Activity screen that searches members by keyword and shows the results in a paged list. init
 * reads the stored user id, wires the back, search and load-more views and raises the keyboard. A
 * new search resets to page 1 and load-more increments page; both go through searchdata, which
 * POSTs keyword, page and uid. On a current response it parses the result array into searchs and
 * calls setdata; on error it calls loadfail. The page, keyword and searchs fields are shared by
 * these methods, and reqseq lets only the latest request's callback act.
 */
package com.norsarel.user;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.adapter.userlistadapter;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.PhoneData;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class userlist  extends BaseActivity{
	EditText ulist_key;
	Button ulist_btn;
	ListView list;
	userlistadapter mAdapter;
	RelativeLayout loadingdiv;
	HttpRequestUtil hru;
	View moreView;
	TextView bt_load;
	ProgressBar pg;
	/**
	 * Static and overwritten by every parsed response; the load-more footer is shown only while
	 * page < countpage.
	 */
	public static int countpage = 1;
	int page = 1, pagesize = 10;
	String userid;
	SharedPreferencesUtils sharedu;
	List<PhoneData> searchs = new ArrayList<PhoneData>();
    Context ctx;
	String keyword = "";
	/**
	 * Each request takes the next number; a callback whose number is no longer current returns, so
	 * a slow earlier search cannot mix rows into a newer one.
	 */
	int reqseq = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlist);
		init();
	}
	private void init(){
		sharedu = new SharedPreferencesUtils(this, null);
		userid = sharedu.loadStringSharedPreference("userid");
		ctx = this;
        ((TextView)findViewById(R.id.title_name)).setText("查找会员");
        ImageButton back = (ImageButton) findViewById(R.id.goback);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});

		list = (ListView) findViewById(R.id.list);
		ulist_key = (EditText) findViewById(R.id.ulist_key);
		ulist_btn = (Button) findViewById(R.id.ulist_btn);
		ulist_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// getText() + "" turns the Editable into a String; empty input only shows a toast
				// and sends nothing.
				if (!"".equals(ulist_key.getText() + "")) {
					page = 1;
					keyword = ulist_key.getText()+"";
					searchdata();
					closeKeyboard(ulist_key);
				} else {
					basetoast("请输入关键字!");
				}
			}

		});
		moreView = getLayoutInflater().inflate(R.layout.getmore, null);
		bt_load = (TextView) moreView.findViewById(R.id.bt_load);
		bt_load.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// page is raised before the request; loadfail lowers it again on failure, so
				// pressing the button retries the same page.
				page++;
				bt_load.setVisibility(View.GONE);
				pg.setVisibility(View.VISIBLE);
				searchdata();
			}
		});
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		loadingdiv = (RelativeLayout) findViewById(R.id.loadingdiv);
		// Forces the soft keyboard open for the search box 100 ms after init.
		new Handler().postDelayed(new Runnable() {	   
	         public void run() {
	             InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
	             imm.showSoftInput(ulist_key,InputMethodManager.SHOW_FORCED);  
	         }}, 100);
	}
	private void searchdata() {
		final int seq = ++reqseq;
		// Page 1 drops earlier results and shows the loading view; later pages append to the same
		// searchs list.
		if(page == 1){
			searchs.clear();
			list.setVisibility(View.GONE);
			loadingdiv.setVisibility(View.VISIBLE);
		}	
		String url = "http://203.0.113.10/api/friend/userlist.php";
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("k", keyword);
		param.put("page", String.valueOf(page));
		param.put("uid", userid);
		hru = new HttpRequestUtil(url, param, HttpRequestUtil.POST,
			new HttpRequestUtil.HttpRequestInterface() {
				@Override
				public void requestSuccess(String results) {
					// A response for an older request is ignored.
					if (seq != reqseq) return;
					System.out.println(results);
					try {
						JSONArray json = new JSONObject(results).getJSONArray("result");
						countpage = new JSONObject(results).getInt("countpage");
						for (int i = 0; i < json.length(); i++) {
							JSONObject s = json.getJSONObject(i);
							PhoneData p = new PhoneData();
							// Null JSON fields become empty strings, so these four PhoneData
							// fields are never null here.
							p.setName(s.isNull("username") ? "" : s.getString("username"));
							p.setImagesrc(s.isNull("avatarlarge") ? "" : s.getString("avatarlarge"));
							p.setFuid(s.isNull("userid") ? "" : s.getString("userid"));
							p.setPhoneNumber(s.isNull("MOBILE") ? "" : s.getString("MOBILE"));
							searchs.add(p);
						}
						setdata();
					} catch (JSONException e) {
						e.printStackTrace(); 
						// A body missing result or countpage, including the "-8" error string,
						// fails parsing and ends here.
						loadfail();
					}
				}

				@Override
				public void requestFail() {
					Log.e("debug", "获取好友列表数据错误");
					if (seq == reqseq) loadfail();
				}
			});
		hru.execute("");
	}
	public void setdata(){
		if(page == 1){
			loadingdiv.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);
			// Page 1 builds a fresh adapter over searchs; later pages only notify it because the
			// list grew in place.
			mAdapter = new userlistadapter(ctx, searchs, keyword);
			// The footer is removed and re-added only while pages remain, before setAdapter as
			// older ListView versions require; with countpage 3 it shows after pages 1 and 2 but
			// not after 3.
			list.removeFooterView(moreView);
			if (page < countpage) {
				list.addFooterView(moreView);
				bt_load.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
			}
			list.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
			list.removeFooterView(moreView);
			if (page < countpage) {
				list.addFooterView(moreView);
				bt_load.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
			}
		}
	}
	private void loadfail(){
		if(page == 1){
			loadingdiv.setVisibility(View.GONE);
		}else{
			// Undoes the increment from load-more and restores the load button so the user can
			// retry.
			page--;
			bt_load.setVisibility(View.VISIBLE);
			pg.setVisibility(View.GONE);
		}
		basetoast("获取数据失败,请重试!");
	}
	/**
	 * Shows StringUtil.phoneNumb_show(mobile) when nick is empty or equals mobile, otherwise nick;
	 * nick must be non-null.
	 */
	private String return_nick(String nick,String mobile){
		String nickname = "";
		if(nick.isEmpty() || nick.equals(mobile)){
			nickname = StringUtil.phoneNumb_show(mobile);
		}else{
			nickname = nick;
		}
		return nickname;
	}
	
}
