/*
 * Lets the user pick one of ten built-in avatars and save it to their account. The grid listener
 * stores the tapped position's file name in faceurl. The confirm handler posts that name with the
 * stored user id. A success reply updates the cached avatarlarge preference and closes every
 * activity registered with the application's FinishUtil. This activity registers itself with that
 * FinishUtil on creation and removes itself on cancel.
 */
package com.norsarel.user;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.norsarel.adapter.UserFaceAdapter;
import com.norsarel.util.FinishUtil;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.BaseActivity;
import com.norsarel.view.R;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMopFaceDefault extends BaseActivity {

	private HttpRequestUtil hru;
	private SharedPreferencesUtils sharedu;
	private String url;
	private UserFaceAdapter faceAdapter;
	FinishUtil finishu;
	/**
	 * Drawable ids here and file names in mfacev are parallel arrays. The same grid position
	 * indexes both, so their order must match the adapter's item order and each must hold ten
	 * entries.
	 */
	private Integer[] mface = { R.drawable.hy1, R.drawable.hy2, R.drawable.hy3,
			R.drawable.hy4, R.drawable.hy5, R.drawable.hy6, R.drawable.hy7,
			R.drawable.hy8, R.drawable.hy9, R.drawable.hy10 };

	private String[] mfacev = { "hy1.png", "hy2.png", "hy3.png", "hy4.png",
			"hy5.png", "hy6.png", "hy7.png", "hy8.png", "hy9.png", "hy10.png" };
	/**
	 * Stays empty until a grid cell is tapped; the confirm handler treats empty as no selection.
	 */
	String faceurl = "";
	Integer faceDrawable = 0;

        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userface_default);
                finishu = (FinishUtil)getApplication();
                finishu.putinActivity(this);
		sharedu = new SharedPreferencesUtils(UserMopFaceDefault.this, null);
		Button cancel = (Button) findViewById(R.id.usermopfaced_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                                finishu.removeActivity(UserMopFaceDefault.this);
				UserMopFaceDefault.this.finish();
			}
		});
		GridView facegrid = (GridView) findViewById(R.id.usermop_grid_dface);
		faceAdapter = new UserFaceAdapter(this);
		facegrid.setAdapter(faceAdapter);
		facegrid.setOnItemClickListener(new itemClickListener());
		Button commit = (Button) findViewById(R.id.usermopfaced_sure);
		commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Stops a post before any avatar has been chosen; in that case only a toast is
				// shown.
				if (faceurl.isEmpty()) {
					ToastUtil.toastShort(UserMopFaceDefault.this,
							"请选择默认头像");
				} else {
					String url = "http://203.0.113.10/api/user/user_modify.php";
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("userid", sharedu.loadStringSharedPreference("userid"));
					// The bare file name, such as hy3.png, is sent as the avatar value.
					param.put("avatar", faceurl);
					hru = new HttpRequestUtil(url, param, "POST",
							new HttpRequestUtil.HttpRequestInterface() {

								@Override
								public void requestSuccess(String result) {
									try {
										JSONObject re = new JSONObject(result);
										// Only a state equal to the string true counts as success;
										// any other value leaves the screen open with no message.
										if (re.getString("state").equals("true")) {
											Map<String, String> s = new GsonBuilder()
													.create()
													.fromJson(
															re.getString("user"),
															new TypeToken<Map<String, String>>() {
															}.getType());
											// The user field is itself a JSON string, decoded into
											// a flat string map; only its avatarlarge entry is
											// cached.
											sharedu.saveSharedPreferences("avatarlarge", s.get("avatarlarge"));
											ToastUtil.toastShort(
													UserMopFaceDefault.this,
													"头像设置成功");
                                                                                        // Closes this activity together with every other one
                                                                                        // registered with the application's FinishUtil.
                                                                                        finishu.allFinish();
										}

									} catch (JSONException e) {
										e.printStackTrace();
										ToastUtil.toastShort(
												UserMopFaceDefault.this,
												"头像设置失败");
									}
								}

								@Override
								public void requestFail() {

								}
							});
					hru.execute("");
				}
			}
		});
	}

	class itemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			RelativeLayout i;
			// Clears the highlight on each cell currently shown. getChildCount covers only visible
			// children, and each child's tag must be the adapter's FaceViewHolder.
			for (int j = 0; j < arg0.getChildCount(); j++) {
				UserFaceAdapter.FaceViewHolder viewholder = (UserFaceAdapter.FaceViewHolder) arg0
						.getChildAt(j).getTag();
				viewholder.relativelayout.setBackgroundColor(Color.WHITE);
			}
			i = (RelativeLayout) arg1;
			i.setBackgroundColor(Color.rgb(215, 215, 215));
			// Example: tapping the third cell gives arg2 = 2, so faceurl becomes hy3.png and
			// faceDrawable becomes R.drawable.hy3.
			faceurl = mfacev[arg2];
			faceDrawable = mface[arg2];
		}

	}
}
