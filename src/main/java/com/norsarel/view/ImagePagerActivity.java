/*
 * Pages through the PictureInfo list passed as the "list" extra, opening at "currentPosition",
 * under a title built from the "type" and "shopname" extras. The inner PagerAdapter inflates one
 * page per picture with its name, introduction and image, and every image is loaded by the single
 * shared ImageFetcher. onPause and onResume switch the fetcher's setExitTasksEarly flag in step
 * with the screen's visibility.
 */
package com.norsarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.models.PictureInfo;

import java.util.ArrayList;
import java.util.List;

/** 全屏翻看图片（商家口味/环境图、点评图），每张带标题和介绍 */
public class ImagePagerActivity extends BaseActivity {
	private List<PictureInfo> list;
	private ImageFetcher mImageFetcher;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_image_pager);
		Intent intent = getIntent();
		list = (List<PictureInfo>) intent.getSerializableExtra("list");
		// A missing extra becomes an empty list, so getCount returns 0 instead of throwing.
		if (list == null) {
			list = new ArrayList<PictureInfo>();
		}
		String type = intent.getStringExtra("type");
		String shopname = intent.getStringExtra("shopname");
		TextView title = (TextView) findViewById(R.id.shopname);
		// For "taste" or "env", a suffix is appended to the shop name; any other type shows the
		// bare name, and leaves the layout's text unchanged when shopname is null.
		if ("taste".equals(type)) {
			title.setText(shopname + " 美食图片");
		} else if ("env".equals(type)) {
			title.setText(shopname + " 环境图片");
		} else if (shopname != null) {
			title.setText(shopname);
		}
		ImageButton goback = (ImageButton) findViewById(R.id.goback);
		goback.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// The slide-right transition is applied right after finish so that the exit is
				// animated.
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		mImageFetcher = new ImageFetcher(this, getResources().getDisplayMetrics().widthPixels);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		// The flag starts off; onPause turns it on and onResume turns it off again.
		mImageFetcher.setExitTasksEarly(false);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		// ViewPager clamps an out-of-range start position to the valid page range.
		pager.setCurrentItem(intent.getIntExtra("currentPosition", 0));
	}

	class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page is its own key: instantiateItem returns the inflated view, so an identity
			// check matches a page to its view.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes a page that ViewPager no longer keeps next to the current item.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PictureInfo info = list.get(position);
			// The page is inflated without attaching to the container and then added by hand, so
			// ViewPager keeps control over its placement.
			View view = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.item_pager_image, container, false);
			((TextView) view.findViewById(R.id.image_name)).setText(info.getName());
			((TextView) view.findViewById(R.id.image_content)).setText(info.getIntroduce());
			mImageFetcher.loadImage(info.getImagePath(), (ImageView) view.findViewById(R.id.image));
			container.addView(view, 0);
			return view;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mImageFetcher.setExitTasksEarly(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mImageFetcher.setExitTasksEarly(false);
	}
}
