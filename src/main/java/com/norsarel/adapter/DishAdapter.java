/*
 * Pages through one dish's pictures in a ViewPager. Each page inflates dish_pic_ad and hands its
 * image URL to a single ImageFetcher, which shows empty_photo until the bitmap is ready.
 */
package com.norsarel.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.view.R;

import java.util.ArrayList;

/** 一道招牌菜的图片翻页 */
public class DishAdapter extends PagerAdapter {
	private Context context;
	private ArrayList<String> imgs;
	private ImageFetcher mImageFetcher;

	public DishAdapter(Context context, ArrayList<String> imgs) {
		this.context = context;
		this.imgs = imgs;
		// Images are decoded to fit the screen width in pixels.
		mImageFetcher = new ImageFetcher(context, context.getResources().getDisplayMetrics().widthPixels);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
	}

	@Override
	public int getCount() {
		// A null list shows no pages instead of failing.
		return imgs == null ? 0 : imgs.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key object, so identity is the whole
		// test.
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// A page view is inflated for every instantiation and dropped again in destroyItem;
		// nothing is reused.
		View view = LayoutInflater.from(context).inflate(R.layout.dish_pic_ad, null);
		ImageView pic = (ImageView) view.findViewById(R.id.dish_pic);
		mImageFetcher.loadImage(imgs.get(position), pic);
		((ViewPager) container).addView(view, 0);
		return view;
	}
}
