// Part of the AMap maps stand-in: the plain view of a SupportMapFragment. It draws the lines, markers
// and "my location" dot of its AMap on a plain background (no tiles), places the open info window
// above its marker, reports itself shown to the map and passes taps to it.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

class MapSurface extends FrameLayout {
	private final AMap map;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private float downX, downY;

	MapSurface(Context context, AMap map) {
		super(context);
		this.map = map;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(242, 239, 233));
	}

	void setInfoWindow(View window) {
		removeAllViews();
		if (window != null) {
			if (window.getParent() != null) {
				((ViewGroup) window.getParent()).removeView(window);
			}
			addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The map counts as loaded on attach, with no tiles to wait for, unlike the SDK's map,
		// which loads them first.
		map.shown();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (getChildCount() > 0 && map.infoMarker != null) {
			View window = getChildAt(0);
			Point p = map.getProjection().toScreenLocation(map.infoMarker.getPosition());
			int x = p.x - window.getMeasuredWidth() / 2;
			int y = p.y - iconHeight(map.infoMarker) - window.getMeasuredHeight();
			window.layout(x, y, x + window.getMeasuredWidth(), y + window.getMeasuredHeight());
		}
	}

	private int iconHeight(Marker marker) {
		Bitmap icon = marker.icon == null ? null : marker.icon.toBitmap(getResources());
		return icon == null ? dot() * 2 : Math.round(icon.getHeight() * marker.anchorV);
	}

	private int dot() {
		return Math.round(6 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Projection projection = map.getProjection();
		paint.setStyle(Paint.Style.STROKE);
		for (Polyline line : map.polylines) {
			paint.setColor(line.color);
			paint.setStrokeWidth(line.width);
			Point last = null;
			for (LatLng point : line.points) {
				Point p = projection.toScreenLocation(point);
				if (last != null) {
					canvas.drawLine(last.x, last.y, p.x, p.y, paint);
				}
				last = p;
			}
		}
		paint.setStyle(Paint.Style.FILL);
		for (Marker marker : map.markers) {
			if (marker.visible) {
				Point p = projection.toScreenLocation(marker.getPosition());
				Bitmap icon = marker.icon == null ? null : marker.icon.toBitmap(getResources());
				if (icon == null) {
					paint.setColor(Color.RED);
					canvas.drawCircle(p.x, p.y - dot(), dot(), paint);
				} else {
					canvas.drawBitmap(icon, p.x - icon.getWidth() * marker.anchorU,
							p.y - icon.getHeight() * marker.anchorV, null);
				}
			}
		}
		if (map.myLocation != null) {
			Point p = projection.toScreenLocation(new LatLng(map.myLocation.getLatitude(), map.myLocation.getLongitude()));
			Bitmap icon = map.myLocationStyle.icon == null ? null : map.myLocationStyle.icon.toBitmap(getResources());
			if (icon == null) {
				paint.setColor(map.myLocationStyle.strokeColor);
				canvas.drawCircle(p.x, p.y, dot(), paint);
			} else {
				canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight() / 2f, null);
			}
		}
	}

	/**
	 * Only a tap moving no more than the touch slop reaches the map; unlike the SDK's map view,
	 * drags and pinches neither pan nor zoom, so only moveCamera moves the camera.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
				map.tap(Math.round(event.getX()), Math.round(event.getY()));
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
