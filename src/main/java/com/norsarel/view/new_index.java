/*
 * Shows two child activities, new_index_tj and new_index_yh, as the two pages of one
 * ScaleViewPager. Each child is started through a LocalActivityManager, and its window decor view
 * becomes a page. Two header layouts jump straight to page 0 or page 1. tabInit1 must run after
 * the manager is created and given the saved state, because it starts the children through it.
 */
package com.norsarel.view;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.norsarel.widget.ScaleViewPager;

import java.util.ArrayList;

public class new_index extends Activity {
	ScaleViewPager pager = null;
	Context ctx;
	LocalActivityManager manager = null;
	/**
	 * Page views in page order; a view's index is its pager position.
	 */
	ArrayList<View> listv;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_index);
		manager = new LocalActivityManager(this, true);
		// Passes the saved state to the manager before tabInit1 starts any child activity.
		manager.dispatchCreate(savedInstanceState);
		ctx = this;
		
		tabInit1();
		
		LinearLayout btn_bg1=(LinearLayout)findViewById(R.id.btn_bg1);
		btn_bg1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(0);
			}
		});
		
		LinearLayout btn_bg2=(LinearLayout)findViewById(R.id.btn_bg2);
		btn_bg2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pager.setCurrentItem(1);
			}
		});
	}

	// 初始化视图容器
	private void tabInit1() {

		pager = (ScaleViewPager) this.findViewById(R.id.viewpage);
		listv = new ArrayList<View>();
		
		Intent tj = new Intent(this, new_index_tj.class);
		// The order of adds sets the page order: new_index_tj is page 0 and new_index_yh is page
		// 1.
		listv.add(getViewOncreate("A", tj));
		Intent yh = new Intent(this, new_index_yh.class);
		listv.add(getViewOncreate("B", yh));

		pagerLoad();
	}

	// 获取view
	private View getViewOncreate(String id, Intent intent) {
		// The child's whole window view is what the pager shows as a page.
		return manager.startActivity(id, intent).getDecorView();
	}
	
	private void pagerLoad() {
		// The adapter never builds new views: instantiateItem attaches the prebuilt view from
		// listv and destroyItem detaches it, so each child activity keeps its content while
		// off-screen.
		pager.setAdapter(new PagerAdapter() {

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(listv.get(position));

			}

			@Override
			public void finishUpdate(View container) {
			}

			@Override
			public int getCount() {
				return listv.size();
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(listv.get(position));

				return listv.get(position);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the view itself, so an identity comparison is enough.
				return view == object;
			}

			@Override
			public void restoreState(Parcelable state, ClassLoader loader) {
			}

			@Override
			public Parcelable saveState() {
				// Returning null means the pager saves no adapter state.
				return null;

			}

			@Override
			public void startUpdate(View container) {
			}
		});

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				pager.setCurrentItem(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}



}
