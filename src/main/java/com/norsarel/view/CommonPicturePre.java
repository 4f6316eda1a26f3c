/*
 * Loads the "imagePath" extra through an ImageFetcher sized to the screen width, showing the
 * empty_photo drawable until the image arrives.
 */
package com.norsarel.view;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.norsarel.imghandle.ImageFetcher;

/** 全屏查看一张图片（优惠券大图），点图片返回 */
public class CommonPicturePre extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yh_image);
		ImageView image = (ImageView) findViewById(R.id.yh_image);
		ImageFetcher fetcher = new ImageFetcher(this, getResources().getDisplayMetrics().widthPixels);
		fetcher.setLoadingImage(R.drawable.empty_photo);
		// A missing extra passes null as the path to loadImage.
		fetcher.loadImage(getIntent().getStringExtra("imagePath"), image);
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
