/*
 * Shows one comment, passed as the "comment" extra, together with its replies parsed from the
 * comment's JSON reply list, and lets a logged-in user post a new reply. Posting runs
 * op_comment.comment_adds on a new thread. myMessageHandler then receives code 12, which appends
 * the reply row and clears the input, or code 13, which reports failure; both close the progress
 * dialog. count tracks the number of replies shown and feeds tv_count. Leaving through either the
 * goback button or the back key sets shopinfo.isRestart to "2" before finishing.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.api.op_comment;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.models.ShopComment;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.widget.ScaleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class shopinfo_comment extends BaseActivity {
	Context ctx;
	EditText twopl_txt;	
	LinearLayout pldiv;	
	TextView tv_count;
	ProgressDialog dialog;	
	ImageFetcher mImageFetcher;
	SharedPreferencesUtils sharedu;
	String u_userid = "";
	String u_userphone = "";
	String shopinfo_name = "";
	/**
	 * Number of replies shown: set from the parsed list in def and raised when a reply is posted.
	 */
	int count = 0;	
	RelativeLayout twopldiv;
	/**
	 * The parent comment. It is assigned near the end of def, after the send listener is
	 * registered, and that listener reads it when it posts.
	 */
	ShopComment cinfo;
	
	Handler myMessageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 12:
				basetoast("评论成功");
				
				// msg.obj is the ShopComment just sent, so its content is the text the user typed.
				ShopComment sin = (ShopComment) msg.obj;
				
				addCommentView(sin);
				twopl_txt.setText("");
				
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog.cancel();
				}		
				
				break;
			case 13:
				basetoast("操作失败,请联系客服");
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog.cancel();
				}							
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉Activity上面的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shopinfo_comment);
		def();
	}
	
	
	
	/**
	 * 添加评论内容
	 * @param sin
	 */
	private void addCommentView(ShopComment sin){
		// Builds a reply row like the ones in def but without an avatar. The row uses the user's
		// stored mobile and a fixed just-now label, because the sent ShopComment carries no
		// addtime.
		View view2 = LayoutInflater.from(this).inflate(R.layout.shopinfo_comment_item, null);
		TextView sdp_content = (TextView) view2.findViewById(R.id.sdp_content);
		sdp_content.setText(Html.fromHtml(sin.getContent()));
		
		TextView sdp_name = (TextView) view2.findViewById(R.id.sdp_name);
		sdp_name.setText(u_userphone);	
		
		TextView sdp_time = (TextView) view2.findViewById(R.id.sdp_time);
		sdp_time.setText("刚刚");
		System.out.println("count++->"+count++);
		count=count++;
		// The header total follows count, which is one higher after this reply.
		tv_count.setText(count + "");
		pldiv.addView(view2);
	}
	

	private void def() {
		ctx=this;
		//取出共享记录的值
		sharedu = new SharedPreferencesUtils(this,null);
		u_userid = sharedu.loadStringSharedPreference("userid");
		u_userphone = sharedu.loadStringSharedPreference("mobile");
		
		mImageFetcher = new ImageFetcher(this, 300);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.setExitTasksEarly(false);
		
		//接收Intent
		Intent intent = getIntent();
		try {
			shopinfo_name = intent.getStringExtra("title");
		} catch (Exception ex) {
		}

		TextView title_name = (TextView) findViewById(R.id.title_name);
		title_name.setText(shopinfo_name);

		ImageButton goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isRestart is set on both exits, here and in onKeyDown, before the screen closes.
				shopinfo.isRestart = "2";
				finish();
				overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			}
		});
				
		twopldiv=(RelativeLayout)findViewById(R.id.twopldiv);
		twopl_txt=(EditText)findViewById(R.id.twopl_txt);		
		
		//开启软键盘
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(twopl_txt, InputMethodManager.SHOW_FORCED);
		
		Button twopl_btn=(Button)findViewById(R.id.twopl_btn);
		twopl_btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The user id and mobile are reloaded on every tap, so a login completed after the
				// screen opened is picked up.
				u_userid = sharedu.loadStringSharedPreference("userid");
				u_userphone=sharedu.loadStringSharedPreference("mobile");
				// A null or empty user id is treated as not logged in and goes to noLogin instead
				// of posting.
				if(StringUtil.isNullOrEmpty(u_userid) || u_userid.length()<=0){
					noLogin();																					
				}else {																							
					if(twopl_txt.getText()==null||twopl_txt.getText().length()<1){								
						basetoast("请填写评论");
					} else {
						closeKeyboard(twopl_txt);
						// A new ProgressDialog is created for each send; the handler closes it
						// when the result arrives.
						dialog = new ProgressDialog(ctx);
						dialog.setMessage("数据加载中");
						dialog.show();
						new Thread(new Runnable() {
							@Override
							public void run() {								
								ShopComment in = new ShopComment();
								in.setLat("");
								in.setLng("");
								in.setContent(twopl_txt.getText() + "");
								
								in.setUserid(Integer.parseInt(u_userid));											
								in.setDptype(0);
								// The reply is tied to its parent: it takes the parent's shop id
								// and uses the parent's id as its commentid, with dptype 0 and
								// empty coordinates.
								in.setShopid(cinfo.getShopid());
								in.setCommentid(cinfo.getId());
								String ret = op_comment.comment_adds(in);
								System.out.println("ret->"+ret);
								
								try {
									// The reply is a comma-separated string whose first field must
									// be exactly "true" to count as success; anything else sends
									// code 13.
									if ("true".equals(ret.split(",")[0])) {
										Message m = new Message();
										m.what = 12;									
										m.obj=in;									
										myMessageHandler.sendMessage(m);
									} else {
										Message m = new Message();
										m.what = 13;
										myMessageHandler.sendMessage(m);
									}
								} catch (Exception ex) {
								}
							}
						}).start();
					}
				}		
			}
		});	
		
		//内容显示
		cinfo = (ShopComment) getIntent().getSerializableExtra("comment");
		
		// The header shows the parent comment's avatar, text and user name.
		ScaleImageView dp_userpic = (ScaleImageView)findViewById(R.id.dp_userpic);		
		mImageFetcher.loadImage(cinfo.getUserpic(), dp_userpic);
		
		TextView tv_main = (TextView) findViewById(R.id.tv_main);		
		tv_main.setText(cinfo.getContent());
		
		TextView dp_name = (TextView) findViewById(R.id.dp_name);
		dp_name.setText(cinfo.getUsername());
		
		tv_count = (TextView) findViewById(R.id.tv_count);
		pldiv = (LinearLayout) findViewById(R.id.pldiv);
		
		List<ShopComment> list_twopl = new ArrayList<ShopComment>();	
		try{		
			//2级评论的数据
			System.out.println(cinfo.getImgstrs()+"");			
			// getPltwos is converted to text first, so a null becomes "null", fails to parse, and
			// the catch below leaves the reply list empty. A missing key in any entry stops
			// parsing at that entry, keeping the replies read before it.
			JSONArray jsonArray2 = new JSONArray(cinfo.getPltwos()+"");
			System.out.println("jsonArray2--->" + jsonArray2);
			
			if (jsonArray2.length() > 0) {
				for (int j = 0; j < jsonArray2.length(); j++) {
					JSONObject ob = jsonArray2.getJSONObject(j);
					ShopComment p = new ShopComment();

					String mobile = ob.getString("mobile");
					String username = ob.getString("username");											
					
					//如果用户名不存在
					if(StringUtil.isNullOrEmpty(username)){						
						// When there is no user name, an 11-character mobile is masked to its
						// first three and last four characters, so "12345678901" becomes
						// "123****8901". Any other length shows a fixed anonymous label.
						if(mobile.length()==11)
							mobile = mobile.substring(0, 3) + "****" + mobile.substring(7,11);
						else
							mobile="匿名网友";						
					    p.setMobile(mobile);														
					}else{
						p.setMobile(username);
					}
					
					p.setContent(ob.getString("content"));
					p.setMainpic(ob.getString("avatarlarge"));

					String addtime = ob.getString("addtime");					
					p.setAddtime(addtime);

					list_twopl.add(p);
				}
			}								
		} catch (Exception ex) {	
		}
		
		// count starts at the number of replies parsed, so a failed parse shows 0.
		count = list_twopl.size();
		tv_count.setText(count + "");
		
		// Each parsed reply gets a row with its content rendered as HTML, its display name,
		// friendly_time of its addtime, and an avatar loaded through mImageFetcher.
		for (int j = 0; j < list_twopl.size(); j++) {
			View view2 = LayoutInflater.from(this).inflate(R.layout.shopinfo_comment_item, null);
			TextView sdp_content = (TextView) view2.findViewById(R.id.sdp_content);
			sdp_content.setText(Html.fromHtml(list_twopl.get(j).getContent()));
			
			TextView sdp_name = (TextView) view2.findViewById(R.id.sdp_name);
			sdp_name.setText(list_twopl.get(j).getMobile() );
			
			TextView sdp_time = (TextView) view2.findViewById(R.id.sdp_time);
			sdp_time.setText(StringUtil.friendly_time(list_twopl.get(j).getAddtime()));		
			
			ScaleImageView sdp_userpic = (ScaleImageView)view2.findViewById(R.id.sdp_userpic);		
			mImageFetcher.loadImage(list_twopl.get(j).getMainpic(), sdp_userpic);
			
			pldiv.addView(view2);
		}
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// The back key behaves like the goback button and returns true, so the press is treated as
		// handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			shopinfo.isRestart = "2";
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	
	
}
