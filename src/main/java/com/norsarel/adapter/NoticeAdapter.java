/*
 * Shows a list of notices in rows built from the notice_item layout and handles taps and friend
 * requests. getView picks the row's look from the notice's eventtype: "1" hides the row, "3" shows
 * a friend request with accept and refuse buttons, and "0" shows a plain notice. A row tap opens
 * either an info dialog or a screen chosen by the notice's tag. Accept or refuse sets the shared
 * action field and calls handleMsg, which shows a progress dialog and sends op_notice.handleFriend
 * on a worker thread. The result is posted to handler, which dismisses the dialog, shows a toast,
 * marks the notice at the shared position as read and refreshes the list.
 */
package com.norsarel.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norsarel.api.op_notice;
import com.norsarel.models.Notice;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ShowDialog;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.Index_LocationActivity;
import com.norsarel.view.R;
import com.norsarel.view.shopinfo;
import com.norsarel.view.shopinfo_essay;
import com.norsarel.view.shopinfo_yh_new;
import com.norsarel.view.webview;
import com.norsarel.widget.VersionDialog;

import java.util.List;

public class NoticeAdapter extends BaseAdapter {
	private Context context;
	private List<Notice> notices;
	
	private int index = 0;
	/**
	 * Kept in a field so the dialog's own close listener can reach it and dismiss it.
	 */
	VersionDialog vdialog;	
	/**
	 * Shown by handleMsg and dismissed by handler when the worker's result arrives.
	 */
	private ProgressDialog pdi;
	/**
	 * "1" means accept and "2" means refuse. A button listener sets it just before handleMsg; the
	 * value is sent to the server and read again by handler to pick the toast.
	 */
	private String action = "";
	/**
	 * Row index of the friend request being handled. The worker thread writes it, and handler
	 * reads it to mark that notice as read.
	 */
	private int position = 0;
	
	public NoticeAdapter(Context context,List<Notice> notices){
		this.context = context;
		this.notices = notices;
	}

	@Override
	public int getCount() {
		return notices.size();
	}

	@Override
	public Object getItem(int position) {
		return notices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflate and look up the views only for a new row; a recycled row brings its ViewHolder
		// in its tag.
		if (convertView==null) {
			
			convertView = LayoutInflater.from(context).inflate(R.layout.notice_item, null);
			holder = new ViewHolder();
			holder.ll_friend_handle = (LinearLayout)convertView.findViewById(R.id.ll_friend_handle);
			holder.notice_item = (RelativeLayout) convertView.findViewById(R.id.notice_item);
			holder.title = (TextView) convertView.findViewById(R.id.notice_title);
			holder.descr = (TextView) convertView.findViewById(R.id.notice_descr);
			holder.duringTime = (TextView) convertView.findViewById(R.id.during_time);
			holder.ll_notice_enter = (LinearLayout) convertView.findViewById(R.id.ll_notice_enter);
			holder.used_img = (LinearLayout) convertView.findViewById(R.id.used_img);
			holder.agress = (Button) convertView.findViewById(R.id.agree);
			holder.refuse = (Button) convertView.findViewById(R.id.refuse);
			holder.sendTime = (TextView) convertView.findViewById(R.id.send_time);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		// Rows alternate in colour: even positions are white and odd ones are #F1F1F1, so position
		// 3 is grey.
		if (position%2==0) {
			holder.notice_item.setBackgroundColor(Color.WHITE);
		}
		else{
			holder.notice_item.setBackgroundColor(Color.parseColor("#F1F1F1"));
		}
		// The listener is set again on every bind, so a recycled view always captures the position
		// of the row it now shows.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//判断是否有对话框，世界杯抽奖对话框（活动）
				if("1".equals(notices.get(position).getIsdialog()) && "wordcup".equals(notices.get(position).getTag()) && "2".equals(notices.get(position).getMsgtype())){
					// The dialog appears only when isdialog is "1", the tag is "wordcup" and
					// msgtype is "2"; its single button just closes it.
					vdialog = new VersionDialog(
							context,
							R.style.commondialog,
							"提示",
							notices.get(position).getDialogstr(),
							new VersionDialog.CommonDialogListener() {
								@Override
								public void onClick(View view) {
									vdialog.dismiss();
								}
							}, 0,"关闭"); 
					vdialog.show();

					
				}else{
					// Other notices are routed by tag, and each branch also needs its own ids to
					// be non-empty. For example, tag "youhui" with an empty tag_shopid matches no
					// branch, so the tap does nothing.
					Notice in = notices.get(position);
					String tag = in.getTag();
					String tag_id = in.getTag_id();
					String tag_shopid = in.getTag_shopid();
					String tag_title = in.getTag_title();
					String tag_url = in.getTag_url();
					in.getShopId();
					in.getCpid();
					in.getOwnerId();
					
					// Open the screen that matches the notice's tag
					if("shop".equals(tag) && !StringUtil.isNullOrEmpty(tag_shopid)){
						Intent i = new Intent(context,shopinfo.class);
						i.putExtra("sid", tag_shopid);
						// The transition is applied on getParent() of the context cast to
						// Activity, so the context must be an Activity that has a parent activity.
						context.startActivity(i);
						((Activity)context).getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}else if("meiwen".equals(tag) && !StringUtil.isNullOrEmpty(tag_id) && !StringUtil.isNullOrEmpty(tag_title)) {
						Intent intent = new Intent(context, shopinfo_essay.class);
						intent.putExtra("mwid", tag_id);
						intent.putExtra("mwtit",tag_title);
						context.startActivity(intent);
						((Activity)context).getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}else if ("youhui".equals(tag) && !StringUtil.isNullOrEmpty(tag_id) && !StringUtil.isNullOrEmpty(tag_shopid)) {
						Intent i = new Intent(context,shopinfo_yh_new.class);
						i.putExtra("sid", tag_shopid);
						i.putExtra("cpid", tag_id);
						context.startActivity(i);
						((Activity)context).getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}else if("paihang".equals(tag) && !StringUtil.isNullOrEmpty(tag_id) && !StringUtil.isNullOrEmpty(tag_title)){
						Intent i = new Intent(context,Index_LocationActivity.class);
						i.putExtra("title", tag_title);
						i.putExtra("tid", tag_id);
						context.startActivity(i);
						((Activity)context).getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}else if ("url".equals(tag) && !StringUtil.isNullOrEmpty(tag_url)) {
						Intent i = new Intent(context, webview.class);
						i.putExtra("url", tag_url);
						// "url" notices open the web view screen with the link and a fixed tag of
						// "-1".
						i.putExtra("tag", "-1");
						context.startActivity(i);
						((Activity)context).getParent().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
					
				}
				
				
			}
		});
		// eventtype decides both whether the row shows at all and which child views it uses.
		String type = notices.get(position).getEventtype();
		// A type "1" notice is still counted by getCount, but its row is collapsed to nothing.
		if ("1".equals(type)) {
			holder.notice_item.setVisibility(View.GONE);
		}else{
			holder.notice_item.setVisibility(View.VISIBLE);
			holder.title.setText(notices.get(position).getTitle());
			holder.descr.setText(notices.get(position).getDescr());
			holder.duringTime.setText(notices.get(position).getAddtime());
			// For a friend request, the red-highlighted requester mobile goes into the title
			// through HTML. descr and duringTime are hidden, and sendTime carries addtime.
			if ("3".equals(type)) {
				holder.descr.setText(notices.get(position).getTitle());
				holder.duringTime.setText(notices.get(position).getDescr());
				holder.ll_friend_handle.setVisibility(View.VISIBLE);
				holder.ll_notice_enter.setVisibility(View.GONE);
				holder.title.setVisibility(View.VISIBLE);
				String content = "【加好友】<font color=\"#FF0000\">"+ notices.get(position).getFrimobile()+"</font>想添加你为好友...";  
				holder.title.setText(Html.fromHtml(content));
				holder.descr.setVisibility(View.GONE);
				holder.duringTime.setVisibility(View.GONE);
				holder.sendTime.setText(notices.get(position).getAddtime());
				// A handled request shows the ishandled image and clears both buttons' listeners,
				// so a recycled row cannot keep the listeners of an earlier pending request.
				if (notices.get(position).getIsRead().equals("1")) {
					holder.used_img.setVisibility(View.VISIBLE);
					holder.used_img.setBackgroundResource(R.drawable.ishandled_03);
					holder.agress.setOnClickListener(null);
					holder.refuse.setOnClickListener(null);
				}else{
					holder.used_img.setVisibility(View.GONE);
					// Each button records its action first, because handleMsg and then handler
					// read that shared field.
					holder.agress.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							action = "1";
							handleMsg(position);
						}
					});
					holder.refuse.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							action = "2";
							handleMsg(position);
						}
					});
				}
			}else if ("0".equals(type)) {
				holder.ll_notice_enter.setVisibility(View.VISIBLE);
				holder.descr.setVisibility(View.VISIBLE);
				holder.duringTime.setVisibility(View.VISIBLE);
				holder.ll_friend_handle.setVisibility(View.GONE);
				holder.used_img.setVisibility(View.GONE);
			}
			
		}
		
		return convertView;
	}
	
	public void addImg(int index){
		this.index = index;
	}
	
	class ViewHolder{
		RelativeLayout notice_item;
		TextView title;
		TextView descr;
		TextView duringTime;
		LinearLayout ll_notice_enter;
		LinearLayout used_img;
		LinearLayout ll_friend_handle;
		Button agress;
		Button refuse;
		TextView sendTime;
	}
	
	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the adapter. Only messages with what == 1 are handled.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				pdi.dismiss();
				String status = (String)msg.obj;
				// Only the exact string "true" counts as success; any other result shows the error
				// toast and leaves the notice unchanged.
				if (status.equals("true")) {
					if (action.equals("1")) {
						ToastUtil.toastLong(context, "添加好友成功");
					}else if(action.equals("2")){
						ToastUtil.toastLong(context, "拒绝好友成功");
					}
					// Marking the notice read and calling notifyDataSetChanged makes getView draw
					// the handled image and drop the buttons' listeners.
					notices.get(position).setIsRead("1");
					addImg(position);
					notifyDataSetChanged();
					
				}else{
					ToastUtil.toastLong(context, "出故障了！");
				}
			}
		};
	};
	
	// Sends the accept/refuse request in the background; the result goes to the handler
	private void handleMsg(final int pos){
		// The worker thread is started only if the progress dialog reports that it is showing.
		pdi = ShowDialog.showDialog(context, "正在处理，请稍候...");
		if (pdi.isShowing()) {
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// position is set from pos here, before the request, so handler can later mark
					// the right notice as read.
					position = pos;
					SharedPreferencesUtils shared = new SharedPreferencesUtils(context, null);
					String userId = shared.loadStringSharedPreference("userid");	
					// Sends the stored user id, the requester's fuid and the current action. The
					// call runs on this worker thread, not the UI thread.
					String result = op_notice.handleFriend(userId, notices.get(pos).getFuid(), action);
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = result;
					// Hands the result string to handler, which processes it on its own thread.
					handler.sendMessage(msg);
					
				}
			});
			thread.start();
		}
		
	}
}
