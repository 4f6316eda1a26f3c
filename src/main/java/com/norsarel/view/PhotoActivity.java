/*
 * Lets the user pick photos from one album shown in a grid, tapping to toggle each photo's
 * selection and keeping a live count. On confirm, it gathers the selected photo paths into
 * PictureInfo objects and sends them to one of two review screens, chosen by the stored user id
 * and user type. It then finishes. For usertype "public", a total of nine photos is enforced
 * through a counter held by the application object.
 */
package com.norsarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.norsarel.adapter.PhotoAdappter;
import com.norsarel.models.PhotoAibum;
import com.norsarel.models.PhotoItem;
import com.norsarel.models.PictureInfo;
import com.norsarel.util.FinishUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;

import java.util.ArrayList;

public class PhotoActivity extends BaseActivity implements View.OnClickListener {

	private Button back;
	private Button sure;
	private PictureInfo pi;
	private ArrayList<PictureInfo> pictures;
	/**
	 * Tracks how many album items are currently selected; it changes only in the grid click
	 * listener.
	 */
	private int chooseNum = 0;
	private GridView gv;
	private TextView tv;
	private TextView title;

	private PhotoAdappter adapter;

	private PhotoAibum aibum;
	private String picType;

	private String from;
	
	private String usertype;//用户或商家
	
	
	/**
	 * The application object, whose pic_count carries the running photo total across screens.
	 */
	private FinishUtil app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbum_gridview);
		app = (FinishUtil) getApplication();
		Intent intent = getIntent();

		// The album must be passed as the "aibum" extra; the grid, the title and the selection
		// flags all come from it.
		aibum = (PhotoAibum) getIntent().getExtras().get("aibum");
		from = intent.getStringExtra("from");
		
		usertype = intent.getStringExtra("usertype");
		
		picType = intent.getStringExtra("pic_type");
		
		back = (Button) findViewById(R.id.goback);
		sure = (Button) findViewById(R.id.sure);
		tv = (TextView) findViewById(R.id.photo_album_chooseNum);
		title = (TextView) findViewById(R.id.menu_title_name);
		back.setOnClickListener(this);
		sure.setOnClickListener(this);
		pictures = new ArrayList<PictureInfo>();

		gv = (GridView) findViewById(R.id.photo_gridview);
		adapter = new PhotoAdappter(this, aibum);
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(gvItemClickListener);

		tv.setText(String.valueOf(chooseNum));

		title.setText(aibum.getName());
	}

	private AdapterView.OnItemClickListener gvItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The position indexes the same album list the adapter was built from, so the
			// selection flag is stored on the shown item.
			PhotoItem item = aibum.getBitList().get(position);
			if (item.isSelect()) {
				item.setSelect(false);
				chooseNum--;
			} else {
				item.setSelect(true);
				chooseNum++;
			}
			// At zero selections the count is hidden and confirm is disabled.
			if (chooseNum < 1) {
				tv.setVisibility(View.GONE);
				sure.setEnabled(false);
			} else {

				tv.setText(String.valueOf(chooseNum));
				sure.setEnabled(true);
				tv.setVisibility(View.VISIBLE);
			}
			// Redraws the grid so the changed selection marks appear.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goback:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.sure:
			if (chooseNum > 0) {
				// String.valueOf turns a missing extra into "null", so an absent usertype skips
				// the limit without throwing.
				if(String.valueOf(usertype).equals("public")){
					// For example, with pic_count 7, choosing 3 gives 10, which is over 9, so a
					// toast shows and the screen stays open; choosing 2 gives 9, which is allowed,
					// and pic_count becomes 9.
					if( app.getPic_count()+chooseNum > 9){
						basetoast("最多只能上传9张图片");
						
						break;
					}
					app.setPic_count(app.getPic_count() + chooseNum);//更新称加号时候的图片数量
				}
				
				// Selected photos are collected in album order, not in the order they were tapped.
				for (int i = 0; i < aibum.getBitList().size(); i++) {
					PhotoItem tpi = aibum.getBitList().get(i);
					if (tpi.isSelect()) {
						pi = new PictureInfo();
						pi.setImagePath(tpi.getPhotoPath());
						pictures.add(pi);
					}
				}
				SharedPreferencesUtils spf = new SharedPreferencesUtils(this,
						null);
				// This local usertype comes from preferences and shadows the intent extra used for
				// the limit check above.
				String usertype = spf.loadStringSharedPreference("usertype");
				String userid = spf.loadStringSharedPreference("userid");
				Intent intent = new Intent("DP");

				// No logged-in user, or a stored type other than "1", goes to shopinfo_userdp;
				// otherwise the pictures go to shopinfo_zjdp.
				if (StringUtil.isNullOrEmpty(userid) || !String.valueOf(usertype).equals("1")) {
					intent.setClass(PhotoActivity.this,
							shopinfo_userdp.class);
				} else {
					intent.setClass(PhotoActivity.this, shopinfo_zjdp.class);
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); // back to the review screen that asked (onNewIntent)
				intent.putExtra("pictures", pictures);
				intent.putExtra("pic_type", picType);
				this.startActivity(intent);
				this.finish();
				// The exit animation depends on the "from" extra; any value other than "home" or
				// "dp" keeps the default transition.
				if (from.equals("home")) {
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				} else if (from.equals("dp")) {
					overridePendingTransition(R.anim.push_right_in,
							R.anim.push_right_out);
				}
			}
			break;
		}
	}
}
