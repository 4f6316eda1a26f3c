/*
 * Runs a paged keyword search over shops. The search button resets to page 1, and the footer's
 * load-more view asks for the next page. Each request runs get_search on a new thread, which
 * fetches and parses one page over HTTP and posts the list to myMessageHandler on the main thread.
 * Message 1 appends the results and redraws; message 2 reports that nothing was found. The static
 * countpage, refreshed by each parsed response, tells setdata whether another page exists. page,
 * keyword and searchs are shared between the UI thread and the worker threads.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.adapter.searchAdapter;
import com.norsarel.models.Search;
import com.norsarel.util.httpclient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class search extends BaseActivity{
	/**
	 * Page total from the last parsed reply. It is static, so every instance and the static
	 * get_search share it.
	 */
	public static int countpage = 1;
	ListView list;
	EditText edit_search;
	Button btnsearch;
	Context ctx;
	searchAdapter adapter;
	ImageButton goback;
	List<Search> searchs = new ArrayList<Search>();
	String keyword = "";
	int page = 1;//页码
	int pagesize = 10;
	TextView bt_load;
	ProgressBar pg;
	RelativeLayout loadingdiv;	
	View moreView;
	Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Appends the current page's results; for page 1 the list was already cleared in
			// searchdata.
			case 1:
				searchs.addAll((List<Search>) msg.obj);
				setdata();
				break;
			// Sent for an empty list or a failed request. For page > 1 the counter is rolled back
			// so the next footer tap asks for the same page again; for example, a failed page 3
			// leaves page at 2.
			case 2:
				loadingdiv.setVisibility(View.GONE);
				if (page > 1) {
					page--;
					bt_load.setVisibility(View.VISIBLE);
					pg.setVisibility(View.GONE);
				}
				basetoast("暂无搜索到数据!");	
				break;
			}
			super.handleMessage(msg);
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		init();
	}

	private void init() {
		ctx = this;
		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(getTitle());

		goback=(ImageButton)findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new listener_goback());

		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new listener_listclick());
		edit_search = (EditText) findViewById(R.id.edit_search);
		
		btnsearch = (Button) findViewById(R.id.btnsearch);
		btnsearch.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {			
				// Only an exactly empty field is rejected; a keyword made of spaces is searched as
				// typed.
				if(!"".equals(edit_search.getText()+"")){
					page=1;		
					keyword=edit_search.getText()+"";
					searchdata();
					closeKeyboard(edit_search);
				}
				else{
					basetoast("请输入关键字!");				
				}										
			}
		});

		// The footer is inflated once and reused; setdata removes it and adds it back rather than
		// creating a new one.
		moreView = getLayoutInflater().inflate(R.layout.getmore, null);

		bt_load = (TextView) moreView.findViewById(R.id.bt_load);
		bt_load.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The counter is advanced before the request so the worker thread fetches the new
				// page.
				page++;
				bt_load.setVisibility(View.GONE);
				pg.setVisibility(View.VISIBLE);
				searchdata();
			}
		});
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		loadingdiv=(RelativeLayout)findViewById(R.id.loadingdiv);
		
		//开启软键盘
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 100 ms after init through the posted Runnable, then forces the soft
				// keyboard open for the search field.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(edit_search, InputMethodManager.SHOW_FORCED);
			}
		},100);
	}	
	
	class listener_goback implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			closeKeyboard(edit_search);
			finish();
		}
	}
	class listener_listclick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {			
			// The shop id is taken from the row's shopid TextView, not from searchs, so it relies
			// on the adapter having filled that view.
			TextView shopid = (TextView)view.findViewById(R.id.shopid);
			Intent i = new Intent(ctx, shopinfo.class);
			i.putExtra("sid", shopid.getText()+"");
			startActivity(i);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);				
		}
	}

	private void searchdata() {
		// A new search empties the results and swaps the list for the loading view; later pages
		// keep the list visible.
		if (page == 1) {
			searchs.clear();
			list.setVisibility(View.GONE);
			loadingdiv.setVisibility(View.VISIBLE);
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// page and keyword are read when the thread runs, not when searchdata was called.
				List<Search> results = get_search(pagesize,page, keyword);
				if (results != null && results.size() > 0) {
					Message m = new Message();
					m.what = 1;
					m.obj = results;
					myMessageHandler.sendMessage(m);
				}else{
					Message m = new Message();
					m.what = 2;
					myMessageHandler.sendMessage(m);
				}
			}
		}).start();
		
	}

	
	public void setdata() {
		// The first page builds a new adapter over searchs. Later pages reuse it and only notify
		// it, because the handler has already appended to the same list.
		if (page == 1){
			loadingdiv.setVisibility(View.GONE);
			list.setVisibility(View.VISIBLE);				
			adapter = new searchAdapter(ctx, searchs,keyword);				
			// 移除所有的底部按钮
			list.removeFooterView(moreView);
			// The footer shows only while pages remain: page 1 of countpage 3 gets it, while page
			// 3 of 3 gets the end-of-data toast. It is added before setAdapter, the order older
			// ListView versions require.
			if (page < countpage) {
				list.addFooterView(moreView);
				bt_load.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
			} else {
				basetoast("数据已加载完");
			}
			
			list.setAdapter(adapter);
		}
		else{
			adapter.notifyDataSetChanged();
			// 移除所有的底部按钮
			list.removeFooterView(moreView);
			if (page < countpage) {
				list.addFooterView(moreView);
				bt_load.setVisibility(View.VISIBLE);
				pg.setVisibility(View.GONE);
			} else {
				basetoast("数据已加载完");
			}
		}
	}
	
	public static List<Search> get_search(int pagesize,int page,String key) {
		List<Search> results = new ArrayList<Search>();		
		try {
			// The keyword is URL-encoded as UTF-8 so spaces and non-ASCII text survive in the
			// query string.
			key = URLEncoder.encode(key,"utf-8");

			String u = "http://203.0.113.1/api/shop/shop_search.php";				
			u+="?page=" +page+"&count="+pagesize+ "&keyword=" + key;
			System.out.println("u->"+u);
			String temp = httpclient.requestByGet(u, 8);
			
			JSONObject js = new JSONObject(temp);
			
			// getInt throws when countpage or count is missing. Any exception makes the method
			// return null, which searchdata reports as message 2.
			countpage=js.getInt("countpage");
			int countid=js.getInt("count");
			
			// A count of 0 or a null result array yields an empty list, which is also reported as
			// no data.
			if (countid > 0 && !js.isNull("result")) {
				JSONArray jsonArray = js.getJSONArray("result");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject ob = (JSONObject) jsonArray.opt(i);									
					// Missing or null fields fall back to 0 or "" instead of dropping the row.
					int id = ob.isNull("shopid") ? 0 : ob.getInt("shopid");
					String name = ob.isNull("shopname") ? "" : ob.getString("shopname");
					String area = ob.isNull("townname") ? "" : ob.getString("townname");
					String caixi = ob.isNull("foodname") ? "" : ob.getString("foodname");
					String address = ob.isNull("address") ? "" : ob.getString("address");				
					
					Search shop = new Search();
					shop.setShopid(id);
					shop.setName(name);
					shop.setCaixi(caixi);
					shop.setArea(area);				
					shop.setAddress(address);					
					results.add(shop);
				}
			}
			return results;
		} catch (Exception ex) {
			return null;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// A back key-down closes the keyboard and finishes the screen; the method still returns
		// false for it.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			closeKeyboard(edit_search);
			finish();		
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}	
}
