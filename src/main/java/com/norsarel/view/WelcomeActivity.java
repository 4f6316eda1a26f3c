/*
 * Shows an intro of three pages, one stretched ImageView per entry of images, kept in views and
 * handed straight to the pager adapter. Only the last image reacts to taps. A tap writes a flag
 * keyed by the app's version code to the gcgh_welcome preferences, opens Index_Menu and finishes
 * this screen.
 */
package com.norsarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends Activity {
	Context ctx;
	// ViewPager
	private ViewPager viewPager;
	private List<View> views;
	
	// 存放引导图片的资源ID
	private final int[] images = { R.drawable.wel1,
			R.drawable.wel2, R.drawable.wel3 };
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		ctx = this;
		init();

	}

	private void init() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		views = new ArrayList<View>();
		// 定义一个布局参数
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// 初始化引导图片列表
		for (int i = 0; i < images.length; i++) {
			final ImageView imageView = new ImageView(this);
			// 加载图片资源
			imageView.setImageResource(images[i]);
			imageView.setScaleType(ScaleType.FIT_XY);
			imageView.setLayoutParams(params);
			// Only the final page gets a listener, so the intro can be left from its last image
			// alone.
			if (i == images.length - 1) {
				imageView.setOnClickListener(new OnClickListener() {
					public void onClick(View view) {
						// Context.MODE_PRIVATE：
						// 指定该SharedPreferences数据只能被本应用程序读、写。
						SharedPreferences sp = getSharedPreferences(
								"gcgh_welcome", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						// Key is "is" plus the version code; e.g. version 12 gives "is12", so each
						// version has its own flag, and a failed lookup gives "is0".
						String key = "is" + getCurrentVersion();
						editor.putString(key, "1");
						// commit writes synchronously, so the flag is stored before the next
						// activity starts.
						editor.commit();
						Intent intent = new Intent(WelcomeActivity.this,
								Index_Menu.class);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				});
			
			}
			views.add(imageView);
		}
		viewPager.setAdapter(new MyPagerAdapter());
		viewPager.setCurrentItem(0);
	}
	// 获取当前的版本号
	public int getCurrentVersion() {
		// Stays 0 when the package lookup fails.
		int version = 0;
		try {
			PackageInfo packageInfo = ctx.getApplicationContext()
					.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			version = packageInfo.versionCode;

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	// 适配类
	class MyPagerAdapter extends PagerAdapter {
		public int getCount() {
			return views.size();
		}
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Views are built once in init and reused: this only detaches a view, and instantiateItem
		 * reattaches the same instance.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));
		}

		public Object instantiateItem(ViewGroup container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}
	}
}
