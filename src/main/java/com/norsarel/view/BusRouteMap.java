/*
 * Shows one bus route on an AMap map. The route comes from the shared Constants.currentRoute,
 * which the route list sets before starting this screen, and a RouteOverlay draws it. The "no"
 * extra selects the title. The previous and next buttons step the overlay through its pop-up info,
 * and each answer from the overlay enables or disables the buttons.
 */
package com.norsarel.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.search.route.Route;
import com.norsarel.map.Constants;
import com.norsarel.map.RouteOverlay;

/**
 * 公交路线浏览程序入口
 * 
 */
public class BusRouteMap extends FragmentActivity implements View.OnClickListener {
	private Context context;
	private AMap busMap;
	private TextView title;
	private ImageButton goback;
	private LinearLayout ll_change, ll_daohang, rl_search;
	/**
	 * Plan number sent by the caller; 1 when the extra is absent.
	 */
	private int no = 0;

	// 上一个和下一个
	private ImageButton pre, next;
	private RouteOverlay routeOverlay;
	/**
	 * Last answer from the overlay's step call; it is only read inside onClick.
	 */
	private boolean isEnabled;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_map);
		no = getIntent().getIntExtra("no", 1);
		init();
	}

	/**
	 * 初始化AMap对象
	 */
	private void init() {
		context = this;
		title = (TextView) findViewById(R.id.title_name);
		title.setVisibility(View.VISIBLE);
		// Plan 1 gets the best-plan title; plan 3 becomes 方案3.
		if (no == 1) {
			title.setText("最佳方案");
		} else {
			title.setText("方案" + no);
		}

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

		// 切换
		ll_change = (LinearLayout) findViewById(R.id.ll_change);
		// This screen shows only the switch panel; the navigation and search panels are hidden.
		ll_change.setVisibility(View.VISIBLE);

		// 导航
		ll_daohang = (LinearLayout) findViewById(R.id.ll_daohang);
		ll_daohang.setVisibility(View.GONE);

		// 搜索
		rl_search = (LinearLayout) findViewById(R.id.rl_search);
		rl_search.setVisibility(View.GONE);

		busMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapView)).getMap();
		busMap.getUiSettings().setRotateGesturesEnabled(false);// 设置地图旋转手势是否可用.

		// 上一个
		pre = (ImageButton) findViewById(R.id.pre_index);
		// Stepping starts at the beginning, so previous starts disabled while next stays enabled.
		pre.setBackgroundResource(R.drawable.prev_disable);
		pre.setEnabled(false);
		// 下一个
		next = (ImageButton) findViewById(R.id.next_index);

		pre.setOnClickListener(this);
		next.setOnClickListener(this);
		canvasMap();
	}

	/**
	 * 画出公交路线
	 */
	private void canvasMap() {
		Route currentRoute= Constants.currentRoute;
		// Needs Constants.currentRoute set beforehand; addMarkerLine draws the route's markers and
		// line onto busMap.
		routeOverlay = new RouteOverlay(context, busMap, currentRoute);
		routeOverlay.addMarkerLine();
	}

	@Override
	protected void onDestroy() {
		// The shared route goes only when the screen is left, so that a recreated screen draws it again.
		if (isFinishing()) {
			Constants.currentRoute=null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pre_index:
			// A false answer means there is no earlier step, so previous is disabled; stepping
			// back always re-enables next.
			isEnabled = routeOverlay.showPrePopInfo();
			if (!isEnabled) {
				pre.setBackgroundResource(R.drawable.prev_disable);
				pre.setEnabled(false);
			} else {
				pre.setBackgroundResource(R.drawable.btn_route_pre);
			}
			next.setBackgroundResource(R.drawable.btn_route_next);
			next.setEnabled(true);
			break;
		case R.id.next_index:
			// Mirror of the case above: with no later step, next is disabled, and previous is
			// always re-enabled.
			isEnabled = routeOverlay.showNextPopInfo();
			if (!isEnabled) {
				next.setBackgroundResource(R.drawable.next_disable);
				next.setEnabled(false);
			} else {
				next.setBackgroundResource(R.drawable.btn_route_next);
			}
			pre.setEnabled(true);
			pre.setBackgroundResource(R.drawable.btn_route_pre);
			break;
		default:
			break;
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
