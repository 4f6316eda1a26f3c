// Stand-in for the AMap maps SDK's AMap: keeps the markers, lines, camera, info window, "my location"
// and listeners of one map, and calls the app's listeners as the SDK does: onMapLoaded once the map
// view is shown, marker/map/info-window clicks from taps on the view (see MapSurface).
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public interface OnMapLoadedListener {
		void onMapLoaded();
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	public interface OnMarkerClickListener {
		/** true when the app handled the click; otherwise the map shows the marker's info window. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface onMapPrintScreenListener {
		void onMapPrint(Drawable drawable);
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	final List<Marker> markers = new ArrayList<Marker>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	private final List<Circle> circles = new ArrayList<Circle>();
	// the SDK opens on Beijing at zoom 10
	private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10);
	MyLocationStyle myLocationStyle = new MyLocationStyle();
	Location myLocation;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private OnMapLoadedListener mapLoadedListener;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;
	Marker infoMarker;
	View infoWindow;
	private MapSurface surface;
	private boolean loaded;

	AMap() {
	}

	void attach(MapSurface surface) {
		this.surface = surface;
		if (infoWindow != null) {
			surface.setInfoWindow(infoWindow);
		}
	}

	/** The map view is on screen: the map counts as loaded from the first time on. */
	void shown() {
		if (loaded) {
			return;
		}
		loaded = true;
		main.post(new Runnable() {
			@Override
			public void run() {
				if (mapLoadedListener != null) {
					mapLoadedListener.onMapLoaded();
				}
			}
		});
	}

	/** A tap at (x, y) on the map view: a marker there gets the click, else the map. */
	void tap(int x, int y) {
		Projection projection = getProjection();
		float radius = 24 * surface.getResources().getDisplayMetrics().density;
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point p = projection.toScreenLocation(marker.getPosition());
			if (marker.visible && Math.abs(p.x - x) <= radius && Math.abs(p.y - y) <= radius) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
				}
				return;
			}
		}
		hideInfoWindow();
		if (mapClickListener != null) {
			mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
		refresh();
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	/** true activates the LocationSource, whose fixes then move the "my location" dot; false deactivates it. */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled || locationSource == null) {
			return;
		}
		myLocationEnabled = enabled;
		if (enabled) {
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					myLocation = location;
					refresh();
				}
			});
		} else {
			locationSource.deactivate();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		refresh();
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle();
		circles.add(circle);
		return circle;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(this, options);
		polylines.add(line);
		refresh();
		return line;
	}

	/** For Marker and Polyline: takes the overlay off the map. */
	public void removeOverlay(Object overlay) {
		if (overlay == infoMarker) {
			hideInfoWindow();
		}
		markers.remove(overlay);
		polylines.remove(overlay);
		refresh();
	}

	public void clear() {
		hideInfoWindow();
		markers.clear();
		polylines.clear();
		circles.clear();
		refresh();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** For Marker: opens its info window, the adapter's view or the default title/snippet box. */
	public void showInfoWindow(final Marker marker) {
		if (!markers.contains(marker)) {
			return;
		}
		View window = null;
		if (infoWindowAdapter != null) {
			window = infoWindowAdapter.getInfoWindow(marker);
			if (window == null) {
				View contents = infoWindowAdapter.getInfoContents(marker);
				if (contents != null) {
					FrameLayout frame = new FrameLayout(contents.getContext());
					frame.setBackgroundColor(Color.WHITE);
					frame.addView(contents);
					window = frame;
				}
			}
		}
		if (window == null && surface != null) {
			TextView box = new TextView(surface.getContext());
			box.setBackgroundColor(Color.WHITE);
			box.setTextColor(Color.BLACK);
			String snippet = marker.getSnippet();
			box.setText(snippet == null ? marker.getTitle() : marker.getTitle() + "\n" + snippet);
			window = box;
		}
		if (window == null) {
			return;
		}
		window.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (infoWindowClickListener != null) {
					infoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		infoMarker = marker;
		infoWindow = window;
		if (surface != null) {
			surface.setInfoWindow(window);
		}
	}

	private void hideInfoWindow() {
		infoMarker = null;
		infoWindow = null;
		if (surface != null) {
			surface.setInfoWindow(null);
		}
	}

	public void setOnMapLoadedListener(OnMapLoadedListener listener) {
		mapLoadedListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void moveCamera(CameraUpdate update) {
		camera = new CameraPosition(update.target, update.zoom);
		refresh();
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	/** The stand-in jumps to the end of the animation; onFinish follows on the main looper. */
	public void animateCamera(CameraUpdate update, final CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			main.post(new Runnable() {
				@Override
				public void run() {
					callback.onFinish();
				}
			});
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public Projection getProjection() {
		return surface == null ? new Projection(camera, 0, 0)
				: new Projection(camera, surface.getWidth(), surface.getHeight());
	}

	/** Draws the map view into a bitmap and hands it over at once. */
	public void getMapPrintScreen(onMapPrintScreenListener listener) {
		int width = surface == null ? 0 : surface.getWidth();
		int height = surface == null ? 0 : surface.getHeight();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		if (surface != null) {
			surface.draw(new Canvas(bitmap));
		}
		listener.onMapPrint(new BitmapDrawable(surface == null ? null : surface.getResources(), bitmap));
	}

	/** For the overlays: the map changed, so the view redraws. */
	public void refresh() {
		if (surface != null) {
			surface.invalidate();
			surface.requestLayout();
		}
	}
}
