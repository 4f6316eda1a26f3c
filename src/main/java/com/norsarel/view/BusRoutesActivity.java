/*
 * Lists the bus route plans stored in Constants.bus_route, one row per route showing its number,
 * overview and friendly length. Tapping a row stores that route in Constants.currentRoute and
 * opens BusRouteMap with the row's 1-based number, which that screen reads as the plan number.
 */
package com.norsarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.search.route.Route;
import com.norsarel.map.AMapUtil;
import com.norsarel.map.Constants;

import java.util.List;

public class BusRoutesActivity extends Activity {
	private Context context;
	private ListView busList;
	private List<Route> list;
	private TextView title;
	private ImageButton goback;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_route_list);
		context = this;
		
		// Constants.bus_route must be set before this screen starts; the adapter reads it for both
		// its count and its rows.
		list = Constants.bus_route;
		goback = (ImageButton) findViewById(R.id.goback);
		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
		
		title = (TextView) findViewById(R.id.title_name);
		title.setVisibility(View.VISIBLE);
		title.setText("公交方案");
		
		busList = (ListView) findViewById(R.id.bus_list);
		busList.setAdapter(new RouteAdapter());

		busList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Position 0 is sent as no=1, which BusRouteMap titles as the best plan.
				Route route=list.get(arg2);
				Constants.currentRoute=route;
				intent=new Intent(context, BusRouteMap.class);
				intent.putExtra("no", (arg2+1));
				context.startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
	}

	class RouteAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click handler uses the position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Route route=list.get(position);
			String dis=AMapUtil.getFriendlyLength(route.getLength());
			// A new row view is inflated on every call; convertView is not reused.
			View view = LayoutInflater.from(context).inflate(
					R.layout.bus_route_item, null);
			TextView no=(TextView) view.findViewById(R.id.route_no);
			TextView summary=(TextView) view.findViewById(R.id.route_summary);
			TextView distance=(TextView) view.findViewById(R.id.route_distance);
			
			// Row numbers are 1-based, matching the no extra sent on click.
			no.setText(String.valueOf(position+1));
			summary.setText(route.getOverview());
			distance.setText(dis);
			return view;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes with the slide animation, then still passes the key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
		return super.onKeyDown(keyCode, event);
	}
}
