/*
 * Shows the "pictures" list from the intent in a ViewPager. Each page is decoded from its local
 * path and rotated by the angle readPictureDegree reports, and an index/count label follows page
 * changes. Delete removes the current picture and appends its position to delete_num. The goback
 * button, the back key and deleting the last picture all go through back(). back() reports the
 * trimmed list and delete_num to a review page chosen from the stored userid and usertype, but
 * only when something was deleted, and then finishes.
 */
package com.norsarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsarel.imghandle.ImageResizer;
import com.norsarel.models.PictureInfo;
import com.norsarel.util.BitmapUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;

import java.util.ArrayList;

/** 预览点评中已选的图片，可删除；返回时把删除结果交回点评页 */
public class ImagePreviewActivity extends BaseActivity implements OnClickListener {
	private ArrayList<PictureInfo> pictures;
	private String type;
	// 依次删除的位置，以逗号开头，如",2,0"
	private String delete_num = "";
	private ViewPager pager;
	private TextView photo_num;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imagepreview);
		Intent intent = getIntent();
		pictures = (ArrayList<PictureInfo>) intent.getSerializableExtra("pictures");
		type = intent.getStringExtra("type");
		photo_num = (TextView) findViewById(R.id.photo_num);
		findViewById(R.id.goback).setOnClickListener(this);
		findViewById(R.id.photo_delete).setOnClickListener(this);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PreviewAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showNum();
			}
		});
		// showNum is also called directly, so the label is set even when the start position, such
		// as 0, does not trigger onPageSelected.
		pager.setCurrentItem(intent.getIntExtra("currentPos", 0));
		showNum();
	}

	private void showNum() {
		// The label is 1-based: the third of five pictures shows "3/5".
		photo_num.setText((pager.getCurrentItem() + 1) + "/" + pictures.size());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.photo_delete) {
			// Positions are recorded after earlier removals have shifted the list: deleting index
			// 1 of [a,b,c] twice removes b and then c, and records ",1,1".
			int pos = pager.getCurrentItem();
			pictures.remove(pos);
			delete_num += "," + pos;
			// Deleting the last picture closes the preview at once, because the pager would have
			// nothing left to show.
			if (pictures.size() == 0) {
				back();
				return;
			}
			pager.getAdapter().notifyDataSetChanged();
			showNum();
		} else {
			back();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so that deletions are always reported through back().
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		// With no deletions the review page's state is unchanged, so the activity only finishes.
		if (delete_num.length() > 0) {
			SharedPreferencesUtils spf = new SharedPreferencesUtils(this, null);
			String userid = spf.loadStringSharedPreference("userid");
			String usertype = spf.loadStringSharedPreference("usertype");
			Intent intent = new Intent("UPDATE");
			// 与PhotoActivity相同：达人回达人点评，其余回普通点评
			if (StringUtil.isNullOrEmpty(userid) || !"1".equals(usertype)) {
				intent.setClass(this, shopinfo_userdp.class);
			} else {
				intent.setClass(this, shopinfo_zjdp.class);
			}
			// CLEAR_TOP together with SINGLE_TOP hands this intent to onNewIntent of the review
			// activity already in the stack, if there is one, instead of creating a new instance.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("type", type);
			intent.putExtra("delete_num", delete_num);
			intent.putExtra("pictures", pictures);
			startActivity(intent);
		}
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	class PreviewAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pictures.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager destroy and recreate every page on
			// notifyDataSetChanged, so pages shifted by a deletion show the right picture.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			String path = pictures.get(position).getImagePath();
			ImageView image = new ImageView(ImagePreviewActivity.this);
			image.setImageBitmap(BitmapUtil.rotaingImageView(BitmapUtil.readPictureDegree(path),
					ImageResizer.decodeSampledBitmapFromFile(path, 480, 800)));
			container.addView(image);
			return image;
		}
	}
}
