/*
 * Provides a fixed set of ten face images for a list or grid. Each position maps straight to an
 * entry of mface, and getItem returns the position itself, so callers look the image up by index.
 */
package com.norsarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.norsarel.view.R;

public class UserFaceAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater mInflater;
	
	/**
	 * The array order defines the positions: position 0 shows hy1 and position 9 shows hy10.
	 * getCount is the array length.
	 */
	private Integer[] mface = {
	        R.drawable.hy1,
	        R.drawable.hy2,
	        R.drawable.hy3,
	        R.drawable.hy4,
	        R.drawable.hy5,
	        R.drawable.hy6,
	        R.drawable.hy7,
	        R.drawable.hy8,
	        R.drawable.hy9,
	        R.drawable.hy10
	        };
	
	public UserFaceAdapter(Context c)
    {
        context=c;
        mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() {
		return mface.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer, not the drawable id; the id is mface[position].
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FaceViewHolder viewholder = null ;
		// Inflates the layout only for a new view and keeps the holder in its tag; a recycled view
		// reuses that holder.
		if (convertView==null) {
			
			viewholder = new FaceViewHolder();
			convertView = mInflater.inflate(R.layout.userface_default_item, null);
			viewholder.imageview = (ImageView) convertView.findViewById(R.id.ufaceitem_image);
			viewholder.relativelayout = (RelativeLayout) convertView.findViewById(R.id.ufaceitem_relative);
			convertView.setTag(viewholder);
		}else{
			viewholder = (FaceViewHolder) convertView.getTag();
		}
		
		viewholder.imageview.setImageResource(mface[position]);
		// FIT_XY stretches the face to fill the ImageView and ignores its aspect ratio.
		viewholder.imageview.setScaleType(ScaleType.FIT_XY);
		
		return convertView;
	}
	
	public class FaceViewHolder{
		public ImageView imageview;
		public RelativeLayout relativelayout;
	}

}
