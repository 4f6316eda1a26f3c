/*
 * Shows the user's position on a map and lets them share it. mapInit gives the map a custom
 * location marker and centers the camera on the last known position. It also installs a
 * LocationSource whose listener passes each fix to the map and stores its text description in
 * currentPosition, which the share actions insert into their messages. A popup opened from the
 * share button offers SMS, MMS and a map-screenshot share. The screenshot path runs
 * getMapPrintScreen, then onMapPrint (which writes a JPEG), then shareScreenshot, which passes the
 * file to BaseWXChat on routeHandler's thread.
 */
package com.norsarel.user;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.SupportMapFragment;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.search.core.LatLonPoint;
import com.amap.api.search.poisearch.PoiPagedResult;
import com.norsarel.map.AMapUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.view.BaseWXChat;
import com.norsarel.view.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Implementing onMapPrintScreenListener lets aMap.getMapPrintScreen(this) deliver the screenshot
 * to onMapPrint.
 */
public class UserDateMap extends FragmentActivity implements AMap.OnMapLoadedListener, AMap.onMapPrintScreenListener {

    private PoiPagedResult result;
    private AMap aMap;
    private ProgressDialog progDialog = null;
    /**
     * Text from the extras key desc of the latest fix; null until the first fix arrives through
     * mAMapLocationListener.
     */
    private String currentPosition= null; // 当前地址
    /**
     * Set from the last known location in mapInit and then replaced on every fix.
     */
    private LatLonPoint mPoint;
    private int curpage = 1;
    private int cnt = 0;
    /**
     * Set only from the last known location, and only when the map is ready; used once to center
     * the camera.
     */
    private LatLng mLatLng; //curentCenter经纬度
    /**
     * Created in mapInit, destroyed and nulled in deactivate, and recreated in activate if null.
     */
    private LocationManagerProxy mAMapLocationManager;

    private Context ctx;

    private ProgressDialog progressDialog;

    /**
     * The map's callback for drawing the location dot; non-null only between activate and
     * deactivate.
     */
    private LocationSource.OnLocationChangedListener mListener;
    /**
     * Screenshot written by the most recent onMapPrint; reset to null at the start of each one.
     */
    private  File file=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because all three init methods look up views in it.
        setContentView(R.layout.userdatemap);
        ctx = this;
        title_init();
        mapInit();
        popwindow();
    }
    
    /**
     * The aMap null check makes the setup run at most once per activity instance. If checkReady
     * fails, no location source is installed and mLatLng stays null, so the camera is not moved.
     */
    private void mapInit(){
        if (aMap == null) {
            aMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.userdate_mapView)).getMap();

            boolean isready = AMapUtil.checkReady(this, aMap);
            if(isready){
                MyLocationStyle myLocationStyle = new MyLocationStyle();
                myLocationStyle.myLocationIcon(BitmapDescriptorFactory
                        .fromResource(R.drawable.location_marker));// 设置小蓝点的图标
                myLocationStyle.strokeColor(Color.BLACK);// 设置圆形的边框颜色
                myLocationStyle.strokeWidth(5);// 设置圆形的边框粗细
                aMap.setMyLocationStyle(myLocationStyle);

                mAMapLocationManager = LocationManagerProxy.getInstance(this);
                // Returns null when there is no cached fix for the lbs provider; mPoint and
                // mLatLng then stay null.
                Location location = mAMapLocationManager.getLastKnownLocation("lbs");
                if (location != null) {
                    mPoint = AMapUtil.convertToLatLonPoint(new LatLng(location.getLatitude(), location.getLongitude()));
                    mLatLng =new LatLng(location.getLatitude(), location.getLongitude());
                }
                System.out.println("======================");
                Log.d("userLng", String.valueOf(mLatLng));

                // Calling setMyLocationEnabled(true) below makes the map call activate; disabling
                // the layer calls deactivate.
                aMap.setLocationSource(new LocationSource() {

                    @Override
                    public void deactivate() {
                        mListener = null;
                        if (mAMapLocationManager != null) {
                            mAMapLocationManager.removeUpdates(new mAMapLocationListener());
                            mAMapLocationManager.destory();
                        }
                        mAMapLocationManager = null;
                        Log.e("currentPosition", "停止定位2");
                    }

                    @Override
                    public void activate(LocationSource.OnLocationChangedListener listener) {
                        Log.e("currentPosition", "激活定位2");
                        mListener = listener;
                        // The manager is null again after an earlier deactivate, so it is fetched
                        // anew before requesting updates.
                        if (mAMapLocationManager == null) {
                            mAMapLocationManager = LocationManagerProxy.getInstance(UserDateMap.this);
                        }
                        // The toast shows only if a fix was received before this activation.
                        if(currentPosition!= null)
                            ToastUtil.toastShort(ctx,"当前位置："+currentPosition);
                        // Requests updates from the lbs provider with 5000 ms and 10 m as the time
                        // and distance parameters; each activation registers a new listener
                        // instance.
                        mAMapLocationManager.requestLocationUpdates(
                                "lbs", 5000, 10, new mAMapLocationListener());
                    }
                });// 设置定位监听
                aMap.setMyLocationEnabled(true); // 是否允许显示位置指示器
            }
            System.out.println("-----------------------");
            Log.d("userdatemap", "定位");
            // Zoom level 16 centers closely on the last known position.
            if (mLatLng != null) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mLatLng,16f));
            }
        }
    }
    
    /**
     * The back button closes the screen with the same slide animation as the hardware back key.
     * The search button is only made visible here; no click handler is attached.
     */
    void title_init(){
        ImageButton back = (ImageButton) findViewById(R.id.goback);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });

        ImageButton search = (ImageButton) findViewById(R.id.btn_u_search);
        search.setVisibility(View.VISIBLE);

        TextView title = (TextView) findViewById(R.id.title_name);
        title.setText("地图显示");
    }

    /**
     * The popup is half the display width; for example, a 1080 px wide display gives a 540 px
     * popup. It is created once and reused by every click of the share button.
     */
    void popwindow(){
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        int pWidth = wm.getDefaultDisplay().getWidth() / 2;
        View popupview = LayoutInflater.from(this).inflate(
                R.layout.userdatemap_sharepopup, null);
        final PopupWindow popup = new PopupWindow(popupview,pWidth, LayoutParams.WRAP_CONTENT);
        // The share button lives in the activity layout, while the three action buttons are looked
        // up in the popup's own view.
        Button btnshare = (Button) findViewById(R.id.user_datemap_share);
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second click on the share button hides the popup instead of showing it again.
                if (popup.isShowing()) {
                    popup.dismiss();
                } else {
                    popup.showAtLocation(v, Gravity.RIGHT | Gravity.TOP,0, 0);
                }
            }
        });

        Button smsbtn = (Button) popupview.findViewById(R.id.sms);
        smsbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An smsto: URI with no number opens the messaging composer without a recipient;
                // the sms_body extra prefills the message with currentPosition.
                Uri uri = Uri.parse("smsto:");
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra("sms_body", "我在"+currentPosition+"..."+"来自莞吃莞喝");
                startActivity(it);
            }
        });//smsbtn
        // Builds exactly the same SMS intent as the sms button.
        Button mmsbtn = (Button) popupview.findViewById(R.id.mms);
        mmsbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("smsto:");
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra("sms_body", "我在"+currentPosition+"..."+"来自莞吃莞喝");
                startActivity(it);
            }
        });//mmsbtn
        Button weixinbtn = (Button) popupview.findViewById(R.id.weixin);
        weixinbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up until shareScreenshot dismisses it, whether or not the
                // screenshot was saved.
                progressDialog = ProgressDialog.show(ctx, null,"正在处理，请稍候...");
                // The map delivers the screenshot asynchronously to onMapPrint.
                aMap.getMapPrintScreen(UserDateMap.this);
                if (file != null)
                    Log.e("测试答应泥煤",file.getAbsolutePath());
            }
        });

    }


    @Override
    public void onMapLoaded() {

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of the back key is handled, mirroring the on-screen back button;
        // repeats and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * 保存地图截图
     */
    @Override
    public void onMapPrint(Drawable drawable) {

        // The cast assumes the map hands over a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Clearing the field first keeps a screenshot from an earlier share from being reused when
        // storage is unavailable.
        file = null;
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // The path has the form external storage, then norsarel/image/, then the current
            // millisecond time with a .jpg suffix, so every screenshot gets a new file.
            file = new File(
                    Environment.getExternalStorageDirectory() + "/"
                            + "norsarel" + "/"+"image"+"/"+ System.currentTimeMillis() + ".jpg");
            // Creates the norsarel/image folders if they do not exist yet.
            file.getParentFile().mkdirs();
        }
        // With no mounted storage nothing is shared, but shareScreenshot(null) still dismisses the
        // progress dialog.
        if (file == null) {
            shareScreenshot(null);
            return;
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            // Writes the bitmap as a JPEG at quality 50.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos);
            // Flush and close errors are only logged; the file is still handed on for sharing
            // below.
            try {
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // If the file cannot be opened, nothing is shared and the dialog is still dismissed.
            shareScreenshot(null);
            return;
        }
        shareScreenshot(file);

    }

    /**
     * Posting to routeHandler runs the share and the dialog dismissal on the thread that created
     * the activity, the main thread. A null shot means there is only a dialog to dismiss.
     */
    private void shareScreenshot(final File shot) {
        routeHandler.post(new Runnable() {
            @Override
            public void run() {
                if (shot != null) {
                    // wx share
                    BaseWXChat wx = new BaseWXChat(ctx);
                    wx.shareFileToWX(shot.getAbsolutePath(), currentPosition);
                }
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    /**
     * AMapLocationListener also carries the platform listener's methods. Only the AMapLocation
     * overload of onLocationChanged does any work; the others are left empty.
     */
    class mAMapLocationListener implements AMapLocationListener {

        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onLocationChanged(AMapLocation aLoc) {
            // Forwarding the fix makes the map draw the location dot at the new position.
            mListener.onLocationChanged(aLoc);// 显示系统小蓝点
            currentPosition = aLoc.getExtras().getString("desc");
            LatLng cpLatLng = new LatLng(aLoc.getLatitude(), aLoc.getLongitude());
            mPoint = AMapUtil.convertToLatLonPoint(cpLatLng);
        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Used only for post in shareScreenshot; handleMessage handles no message codes.
     */
    @SuppressLint("HandlerLeak")
    private Handler routeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }
        }
    };


}
