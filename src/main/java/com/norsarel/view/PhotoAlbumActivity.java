/*
 * Groups every external image from MediaStore into albums by folder display name, newest photo
 * first, and shows them in a grid. Each cell shows the album's first photo as a thumbnail and its
 * photo count. Tapping an album sends it, together with the "from", "usertype" and "pic_type"
 * extras this screen received, to PhotoActivity, and then closes this screen.
 */
package com.norsarel.view;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsarel.models.PhotoAibum;
import com.norsarel.models.PhotoItem;
import com.norsarel.util.BitmapUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 手机相册列表，选中一个相册后进入PhotoActivity选照片 */
public class PhotoAlbumActivity extends BaseActivity {
	private List<PhotoAibum> aibums;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photoalbum);
		((TextView) findViewById(R.id.menu_title_name)).setText("相册");
		findViewById(R.id.goback).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		// Albums are loaded once, on the main thread, when the screen is created; photos added
		// later appear only after the screen is reopened.
		aibums = loadAibums();
		GridView grid = (GridView) findViewById(R.id.album_gridview);
		grid.setAdapter(new AibumAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PhotoAlbumActivity.this, PhotoActivity.class);
				// The album travels as an intent extra, so PhotoAibum must be Serializable or
				// Parcelable.
				intent.putExtra("aibum", aibums.get(position));
				intent.putExtra("from", getIntent().getStringExtra("from"));
				intent.putExtra("usertype", getIntent().getStringExtra("usertype"));
				intent.putExtra("pic_type", getIntent().getStringExtra("pic_type"));
				startActivity(intent);
				// Finishing after startActivity removes the album list from the back stack.
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

	/** 按所在文件夹把手机里的图片分成相册，最新的在前 */
	private List<PhotoAibum> loadAibums() {
		// The LinkedHashMap keeps albums in the order their first row appears, and rows arrive
		// newest first; for example, rows Camera, Screenshots, Camera give Camera(2) and then
		// Screenshots(1).
		Map<String, PhotoAibum> map = new LinkedHashMap<String, PhotoAibum>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
				null, null, MediaStore.Images.Media.DATE_ADDED + " desc");
		// A null cursor leaves the list empty and the grid blank.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Grouping uses the display name only, so two folders with the same name merge
				// into one album, and a null name forms its own group.
				String name = cursor.getString(1);
				PhotoAibum aibum = map.get(name);
				if (aibum == null) {
					aibum = new PhotoAibum(name);
					map.put(name, aibum);
				}
				// Photos within an album keep the newest-first row order.
				aibum.getBitList().add(new PhotoItem(cursor.getString(0)));
			}
			cursor.close();
		}
		return new ArrayList<PhotoAibum>(map.values());
	}

	class AibumAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return aibums.size();
		}

		@Override
		public Object getItem(int position) {
			return aibums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The cell view is reused through convertView, but the thumbnail is still rescaled
				// on every bind.
				convertView = LayoutInflater.from(PhotoAlbumActivity.this).inflate(R.layout.photoalbum_item, null);
			}
			PhotoAibum aibum = aibums.get(position);
			ImageView image = (ImageView) convertView.findViewById(R.id.photoalbum_item_image);
			TextView name = (TextView) convertView.findViewById(R.id.photoalbum_item_name);
			// An album is created only together with its first photo, so get(0) always has an
			// element.
			image.setImageBitmap(BitmapUtil.scalePicture(aibum.getBitList().get(0).getPhotoPath(), 105, 105));
			name.setText(aibum.getName() + "(" + aibum.getBitList().size() + ")");
			return convertView;
		}
	}
}
