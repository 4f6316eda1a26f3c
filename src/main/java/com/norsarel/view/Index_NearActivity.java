/*
 * Displays a staggered, paged list of nearby restaurants from a server query, filtered by
 * category, area or sub-zone, and one sort order picked in three drop-down panels. onCreate wires
 * the views and starts location updates. binddata builds the filter panels from cached or freshly
 * fetched lists, then runs setdata on the main thread through myMessageHandler. loaddata shows the
 * cached first page and requests page 1. Every filter change resets to page 1 and calls
 * AddItemToContainer, which builds the URL from the shared filter fields plus lat/lng and runs
 * ContentTask. Its onPostExecute replaces or appends rows in mInfos, which StaggeredAdapter
 * renders, while isref, isgeting and ismore gate further requests.
 */
package com.norsarel.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.norsarel.api.op_index;
import com.norsarel.imghandle.DiskLruCache;
import com.norsarel.imghandle.ImageFetcher;
import com.norsarel.imghandle.ImageResizer;
import com.norsarel.lib.internal.PLA_AbsListView;
import com.norsarel.lib.internal.PLA_AbsListView.OnScrollListener;
import com.norsarel.lib.internal.PLA_AdapterView;
import com.norsarel.lib.internal.PLA_AdapterView.OnItemClickListener;
import com.norsarel.models.Near;
import com.norsarel.util.HttpRequestUtil;
import com.norsarel.util.HttpRequestUtil.HttpRequestInterface;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.StringUtil;
import com.norsarel.util.ToastUtil;
import com.norsarel.util.httpclient;
import com.norsarel.waterfall.XListView;
import com.norsarel.widget.ScaleImageView;
import com.norsarel.widget.VersionDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the list's refresh and load-more listener through onRefresh and onLoadMore, and as a
 * Resettable through clearall. It must run inside a parent activity that is an Index_Menu, because
 * the menu, camera, login and exit actions all cast getParent() to it.
 */
public class Index_NearActivity extends FragmentActivity implements
      XListView.IXListViewListener, Resettable {

   private static final String SDCARD_ROOT = Environment
         .getExternalStorageDirectory().getAbsolutePath();
   private static final int PHOTOHRAPH = 1; // 拍照
   private static final int PHOTOZOOM = 2; // 缩放
   private ImageView recommendImg, saleImg, nearImg, orderImg;
   private LinearLayout btns_bg1, btns_bg2, btns_bg3, btns_bg4;
   /**
    * ntype is derived from typestr just before each request; narea holds a whole first-level area
    * and nzone a sub-zone value with a trailing "|". In the shown code, at most one of narea and
    * nzone is set by a row click.
    */
   String ntype = "", narea = "", npx = "", nzone = "", typenamestr = "",
         nareaname = "";
   /**
    * 1 while a load-more request or the first page is pending, back to 0 when a result arrives,
    * so onLoadMore never stacks two requests.
    */
   int isgeting = 1;
   int pagesize = 10;
   /**
    * Total page count reported by the server as "countpage"; compared with currentPage to decide
    * whether more pages exist.
    */
   int pages = 1;
   /**
    * Total matching shops reported as "count", shown only in the found-N toast.
    */
   int allcount = 0;
   int isnet = 1;
   /**
    * Human-readable age of the last successful load, shown in the pull-to-refresh header.
    */
   String lasttime = "";
   /**
    * 1 while rows read from the stored first page are on screen, so an empty network answer keeps
    * them instead of showing the no-results panel.
    */
   int iscache = 0;// 缓存标记
   /**
    * Cleared to 0 once the last page is shown, which makes onLoadMore ignore further bottom
    * scrolls until a page-1 result with rows sets it back to 1.
    */
   int ismore = 1;
   ImageButton btn_control, btn_search;
   private ImageButton btn_camera;
   private LinearLayout tsearchLayout;
   private EditText txtSearch;
   LinearLayout layout;
   PopupWindow popupWindow;
   VersionDialog dialog;
   ScaleImageView tx_img;
   LinearLayout ll_tip;
   TextView message_tip;
   LinearLayout divloading;
   RelativeLayout diverror;
   TextView imgtxt;
   private String path;
   private TextView btntype, btnarea, btnorder;
   /**
    * Stay null until a last known location or the location listener supplies them; null values are
    * left out of the request URL.
    */
   Double lat, lng;
   private MyLocationChanged myLocationChanged;
   // 首页menu
   test_exit menu_iface;
   /**
    * Preference file "gcgh_fj" whose "time" entry holds the moment of the last non-empty load;
    * assigned later in onCreate, before any touch handler can read it.
    */
   SharedPreferences sp;
   private ImageFetcher mImageFetcher;
   /**
    * Broswer View implements a AbsListView.
    */
   public static XListView mAdapterView = null;

   /**
    * Picture Adapter
    * */
   private StaggeredAdapter mAdapter = null;

   RelativeLayout index_bj, index_bj_s;
   // 分页
   ContentTask task = new ContentTask(this, 1);
   /**
    * Page last requested; onLoadMore increments it and an empty bottom result decrements it again
    * so the same page is retried.
    */
   int currentPage = 1;
   /**
    * Backing list for StaggeredAdapter; the adapter's constructor creates it, so it is null until
    * onCreate builds the adapter.
    */
   LinkedList<Near> mInfos;
   /**
    * Screen width in pixels; each tile's image is sized to half of it.
    */
   int mobilewidth;// 手机屏幕宽度
   // 首页区域调用
   private LinearLayout btn_bg1;
   private LinearLayout btn_bg2;
   private LinearLayout btn_bg3;
   private LinearLayout btn_bg4;
   Button commit_area;
   Button commit_type;
   Context ctx;
   // 搜索
   LinearLayout list_d1, list_d2, list_d3;
   ImageView list_i1, list_i2, list_i3;
   // 分类
   List<HashMap<String, Object>> data1;
   LinearLayout listone1, listone2;
   LinearLayout alltype;
   SimpleAdapter adapter1;
   // 区域
   List<HashMap<String, Object>> data2;
   LinearLayout listtwo1, listtwo2, allarea;
   SimpleAdapter adapter2;
   // 排序
   List<HashMap<String, Object>> data3;
   LinearLayout listthree1, listthree2, allpx;
   SimpleAdapter adapter3;
   // 排序选项
   String[] order_s1 = { "距离远到近", "评分低到高", "人气低到高", "费用低到高" };
   String[] order_s2 = { "距离近到远", "评分高到低", "人气高到低", "费用高到低" };
   // 排序条件
   String dissort = "", scoresort = "", popsort = "", feesort = "";
   // 搜索开关
   boolean issearch = false;
   // 登录
   String userid = "";
   SharedPreferencesUtils sharedu;
   // 分类使用
   String typestr = "", areastr = "";

   // 回调主线程
   Handler myMessageHandler = new Handler() {
      public void handleMessage(Message msg) {
         switch (msg.what) {
         case 1:
            setdata();
            break;
         default:
            break;
         }
         super.handleMessage(msg);
      }
   };

   int message = 0;
   int msg_count = 0;
   private String[] camtype = { "相册", "拍照" };
   private int swidth = 0;
   private int sheight = 0;

   @SuppressWarnings("deprecation")
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Commits "0" under "curr" in the "index" preferences synchronously, before the layout is
      // inflated.
      SharedPreferences MyPreferences = this.getSharedPreferences("index", MODE_PRIVATE);
      Editor editor = MyPreferences.edit();
      editor.putString("curr", "0");
      editor.commit();
      // Must come before setContentView; requesting a window feature after content is set throws.
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏

      setContentView(R.layout.index_near);

      ctx = this;

      // 获取屏幕宽度
      WindowManager m = getWindowManager();
      Display d = m.getDefaultDisplay(); // 为获取屏幕宽、高
      // Display.getWidth is deprecated, which is why the method suppresses deprecation warnings.
      mobilewidth = d.getWidth();

      // The manager and listener must exist before enableMyLocation, which dereferences both;
      // updates then arrive asynchronously in MyLocationChanged.
      mAMapLocManager = LocationManagerProxy.getInstance(this);
      myLocationChanged = new MyLocationChanged();
      enableMyLocation();

      diverror = (RelativeLayout) this.findViewById(R.id.diverror);
      divloading = (LinearLayout) this.findViewById(R.id.divloading);
      imgtxt = (TextView) this.findViewById(R.id.imgtxt);
      ImageView imgref = (ImageView) this.findViewById(R.id.imgref);
      imgref.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
         }
      });

      mAdapterView = (XListView) this.findViewById(R.id.list);
      mAdapterView.setVisibility(View.VISIBLE);
      mAdapterView.setPullLoadEnable(true);
      mAdapterView.setXListViewListener(this);
      // Creating the adapter also creates mInfos, so nothing may touch mInfos before this line.
      mAdapter = new StaggeredAdapter(this, mAdapterView);
      // 显示图像通过一个 ImageFetcher
      mImageFetcher = new ImageFetcher(this, 300);
      mImageFetcher.setLoadingImage(R.drawable.empty_photo);// 设置加载图片
      mImageFetcher.setExitTasksEarly(false);// 设置页面回复加载
      mAdapterView.setAdapter(mAdapter);
      mAdapterView.setOnScrollListener(new OnScrollListener() {
         @Override
         public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
         }

         @Override
         public void onScroll(PLA_AbsListView view, int firstVisibleItem,
               int visibleItemCount, int totalItemCount) {
            // True when the last row is visible, for example first 6 plus 4 visible equals 10
            // total. It also holds for an empty list (0 + 0 == 0), and it fires on every scroll
            // event there, so onLoadMore's isgeting and ismore check is what keeps this from
            // sending repeated requests.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {// 滑到底部
               mAdapterView.startLoadMore();
               onLoadMore();
            }
         }
      });
      mAdapterView.setOnTouchListener(new OnTouchListener() {

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            int i = event.getAction();
            switch (i) {
            case MotionEvent.ACTION_UP:
               // On finger release while the refresh header is pulled open, the header label is
               // refreshed from the stored load time.
               if (mAdapterView.getheight() > 0) {
                  lasttime = sp.getString("time", "");
                  if (!"".equals(lasttime)) {
                     lasttime = StringUtil.friendly_time(lasttime);
                  } else {
                     lasttime = "请稍候";
                  }
                  mAdapterView.setRefreshTime(lasttime);
               }
               break;
            default:
               break;
            }

            // Returning false leaves the event to the list, so scrolling and pull-to-refresh keep
            // working.
            return false;
         }
      });

      ImageButton title_btn_gomap = (ImageButton) this
            .findViewById(R.id.title_btn_gomap);
      title_btn_gomap.setVisibility(View.VISIBLE);
      title_btn_gomap.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(ctx, Index_NearMapActivity.class);
            startActivity(intent);

            // The transition is applied to the parent activity because this one is embedded in it;
            // getParent() would be null if the activity ran alone.
            getParent().overridePendingTransition(R.anim.push_top_in,
                  R.anim.push_top_out);
         }
      });

      TextView tx = (TextView) findViewById(R.id.menu_title_name);
      tx.setVisibility(View.VISIBLE);
      tx.setText("附近美食");

      // 摄像头
      btn_camera = (ImageButton) this.findViewById(R.id.title_btn_photo);
      btn_camera.setVisibility(View.VISIBLE);
      btn_camera.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The parent is cast to Index_Menu and stored as a test_exit, so the parent must be
            // both for this click to work.
            menu_iface = (Index_Menu) getParent(); // 获取父类
            menu_iface.camera();
         }
      });

      // 搜索标签
      tsearchLayout = (LinearLayout) findViewById(R.id.tsearchLayout);
      tsearchLayout.setVisibility(View.VISIBLE);

      // 导航过程中显示图标
      ll_tip = (LinearLayout) findViewById(R.id.ll_tip);
      message_tip = (TextView) findViewById(R.id.message_tip);

      binddata();// 初始化列表

      right_menuInit();

      index_bj = (RelativeLayout) this.findViewById(R.id.index_bj);
      // Alpha 150 of 255 makes the background semi-transparent.
      index_bj.getBackground().setAlpha(150);// 0~255透明度值

      index_bj_s = (RelativeLayout) this.findViewById(R.id.search_index_bj);
      index_bj_s.getBackground().setAlpha(150);// 0~255透明度值
      // Tapping the dimmed overlay closes whichever filter panel is open.
      index_bj_s.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick(View v) {
            if (list_d1.isShown() || list_d2.isShown() || list_d3.isShown()) {
               colsealllist();
            }
         }
      });

      recommendImg = (ImageView) this.findViewById(R.id.btn_recommend);
      saleImg = (ImageView) this.findViewById(R.id.btn_sale);
      nearImg = (ImageView) this.findViewById(R.id.btn_near);
      orderImg = (ImageView) this.findViewById(R.id.btn_order);

      btns_bg1 = (LinearLayout) this.findViewById(R.id.btns_bg1);
      btns_bg2 = (LinearLayout) this.findViewById(R.id.btns_bg2);
      btns_bg3 = (LinearLayout) this.findViewById(R.id.btns_bg3);
      btns_bg4 = (LinearLayout) this.findViewById(R.id.btns_bg4);

      btn_bg1 = (LinearLayout) this.findViewById(R.id.btn_bg1);
      btn_bg2 = (LinearLayout) this.findViewById(R.id.btn_bg2);
      btn_bg3 = (LinearLayout) this.findViewById(R.id.btn_bg3);
      btn_bg4 = (LinearLayout) this.findViewById(R.id.btn_bg4);

      recommendImg.setSelected(true);
      btns_bg1.setSelected(true);

      btnorder = (TextView) this.findViewById(R.id.btnorder);
      btnarea = (TextView) this.findViewById(R.id.btnarea);
      btntype = (TextView) this.findViewById(R.id.btntype);
      // The three header buttons keep at most one panel open: each hides the other two, then
      // toggles its own panel and the overlay together.
      btntype.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            list_i2.setVisibility(View.GONE);
            list_i3.setVisibility(View.GONE);
            list_d2.setVisibility(View.GONE);
            list_d3.setVisibility(View.GONE);
            if (list_d1.isShown()) {
               list_i1.setVisibility(View.GONE);
               list_d1.setVisibility(View.GONE);
               index_bj_s.setVisibility(View.GONE);
            } else {
               list_i1.setVisibility(View.VISIBLE);
               list_d1.setVisibility(View.VISIBLE);
               index_bj_s.setVisibility(View.VISIBLE);
            }

         }
      });
      btnarea.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            list_i1.setVisibility(View.GONE);
            list_i3.setVisibility(View.GONE);
            list_d1.setVisibility(View.GONE);
            list_d3.setVisibility(View.GONE);
            if (list_d2.isShown()) {
               list_i2.setVisibility(View.GONE);
               list_d2.setVisibility(View.GONE);
               index_bj_s.setVisibility(View.GONE);
            } else {
               list_i2.setVisibility(View.VISIBLE);
               list_d2.setVisibility(View.VISIBLE);
               index_bj_s.setVisibility(View.VISIBLE);
            }
         }
      });

      btnorder.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            list_i1.setVisibility(View.GONE);
            list_i2.setVisibility(View.GONE);
            list_d1.setVisibility(View.GONE);
            list_d2.setVisibility(View.GONE);
            if (list_d3.isShown()) {
               list_i3.setVisibility(View.GONE);
               list_d3.setVisibility(View.GONE);
               index_bj_s.setVisibility(View.GONE);
            } else {
               list_i3.setVisibility(View.VISIBLE);
               list_d3.setVisibility(View.VISIBLE);
               index_bj_s.setVisibility(View.VISIBLE);
            }

         }
      });
      // 显示列表
      sp = getSharedPreferences("gcgh_fj", MODE_PRIVATE);
      lasttime = sp.getString("time", "");
      if (!"".equals(lasttime)) {
         lasttime = StringUtil.friendly_time(lasttime);
      } else {
         lasttime = "请稍候";
      }
      mAdapterView.setRefreshTime(lasttime);
      // Load-more stays hidden until the first response decides whether more pages exist.
      mAdapterView.hidLoadMore();

      loaddata();

      mAdapterView.setOnItemClickListener(new OnItemClickListener() {

         @Override
         public void onItemClick(PLA_AdapterView<?> parent, View view,
               int position, long id) {
            // Position 1 only shows a toast; any other row is opened by reading the shop id from
            // that row's hidden fj_sid text and passing it to shopinfo as "sid".
            if (position == 1) {
               toast("功能开发中");
            } else {
               TextView txtsid = (TextView) view.findViewById(R.id.fj_sid);
               Intent i = new Intent(ctx, shopinfo.class);
               i.putExtra("sid", "" + txtsid.getText());
               startActivity(i);
               getParent().overridePendingTransition(R.anim.push_left_in,
                     R.anim.push_left_out);
            }
         }
      });

   }

   // 初始化搜索等数据
   public void binddata() {
      list_d1 = (LinearLayout) this.findViewById(R.id.list_d1);
      list_d2 = (LinearLayout) this.findViewById(R.id.list_d2);
      list_d3 = (LinearLayout) this.findViewById(R.id.list_d3);
      list_i1 = (ImageView) this.findViewById(R.id.list_i1);
      list_i2 = (ImageView) this.findViewById(R.id.list_i2);
      list_i3 = (ImageView) this.findViewById(R.id.list_i3);

      // Returns whatever op_index holds from earlier runs; the sizes decide below whether a
      // network fetch is needed.
      data1 = op_index.gettypebycache(ctx);
      data2 = op_index.getareabycache(ctx);

      listone1 = (LinearLayout) findViewById(R.id.listone1);
      listone2 = (LinearLayout) findViewById(R.id.listone2);
      alltype = (LinearLayout) findViewById(R.id.alltype);
      // Clears the category filter, rebuilds the category panel so no row is highlighted, and
      // reloads page 1; ignored while isref is 1, a request in flight.
      alltype.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (isref != 1) {
               typestr = "";
               typenamestr = "";
               ntype = "";
               btntype.setText("分类");
               bindcixi();
               colsealllist();
               index_bj_s.setVisibility(View.GONE);
               // Every filter change repeats this sequence: show load-more, reset currentPage,
               // reset the list start, clear iscache so an empty result shows the no-results
               // panel, then request page 1 as type 1 so the rows are replaced rather than
               // appended.
               isnet = 1;
               mAdapterView.showLoadMore();
               currentPage = 1;
               mAdapterView.setstart();
               iscache = 0;
               AddItemToContainer(currentPage, 1);
            }
         }
      });
      commit_area = (Button) findViewById(R.id.commit_area);
      // Copies the chosen sub-zone from areastr into nzone and reloads page 1.
      commit_area.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (isref != 1) {
               nzone = areastr;// 完成选择跳转按钮
               if (nareaname.length() > 0) {
                  btnarea.setText(nareaname);
               } else {
                  btnarea.setText("区域");
               }
               colsealllist();
               index_bj_s.setVisibility(View.GONE);
               isnet = 1;
               mAdapterView.showLoadMore();
               currentPage = 1;
               mAdapterView.setstart();
               iscache = 0;
               AddItemToContainer(currentPage, 1);
            }
         }
      });
      commit_type = (Button) findViewById(R.id.commit_type);
      commit_type.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (isref != 1) {
               if (typestr.length() > 0) {// 有选项
                  if (typenamestr.length() > 0) {// 有名称
                     // The label is the text before the first "|", for example "Noodles|Rice"
                     // gives "Noodles"; split with limit 2 always yields at least one element, so
                     // the else branch is not reached.
                     String[] names = typenamestr.split("\\|", 2);
                     if (names.length > 0) {
                        btntype.setText(names[0]);
                     } else {
                        btntype.setText(typenamestr);
                     }
                  } else {// 没有选中项,显示空
                     btntype.setText(typenamestr);
                  }
               } else {// 没有选择,返回选择按钮
                  btntype.setText("分类");
                  typestr = "";
               }
               colsealllist();
               index_bj_s.setVisibility(View.GONE);
               isnet = 1;
               mAdapterView.showLoadMore();
               currentPage = 1;
               mAdapterView.setstart();
               iscache = 0;
               AddItemToContainer(currentPage, 1);
            }
         }
      });

      allarea = (LinearLayout) findViewById(R.id.allarea);
      // Clears area and sub-zone, empties the second column and rebuilds the first-level list
      // before reloading.
      allarea.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (isref != 1) {
               narea = "";
               nareaname = "";
               nzone = "";
               areastr = "";
               try {
                  // removeAllViews is wrapped because an exception here must not stop the reset;
                  // any failure is silently ignored.
                  listtwo2.removeAllViews();
               } catch (Exception e) {
               }
               ;
               btnarea.setText("区域");
               bindarea1();
               colsealllist();
               index_bj_s.setVisibility(View.GONE);
               isnet = 1;
               mAdapterView.showLoadMore();
               currentPage = 1;
               mAdapterView.setstart();
               iscache = 0;
               AddItemToContainer(currentPage, 1);
            }
         }
      });
      listtwo1 = (LinearLayout) findViewById(R.id.listtwo1);
      listtwo2 = (LinearLayout) findViewById(R.id.listtwo2);

      listthree1 = (LinearLayout) findViewById(R.id.listthree1);
      listthree2 = (LinearLayout) findViewById(R.id.listthree2);
      allpx = (LinearLayout) findViewById(R.id.allpx);
      allpx.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (isref != 1) {
               btnorder.setText("排序");
               dissort = "";
               scoresort = "";
               popsort = "";
               feesort = "";
               bindpx();
               colsealllist();
               index_bj_s.setVisibility(View.GONE);
               isnet = 1;
               mAdapterView.showLoadMore();
               currentPage = 1;
               mAdapterView.setstart();
               iscache = 0;
               AddItemToContainer(currentPage, 1);
            }
         }
      });

      // When both cached lists have entries the panels are built right away; otherwise both lists
      // are fetched on a worker thread. Either way the rebuild is posted to myMessageHandler,
      // because views may only be touched on the main thread.
      if (data1.size() >= 1 && data2.size() >= 1) {
         System.out.println("优惠页读取缓存数据");
         new Thread(new Runnable() {
            @Override
            public void run() {
               Message m = new Message();
               m.what = 1;
               myMessageHandler.sendMessage(m);
            }
         }).start();
      } else {
         System.out.println("优惠页读取网络数据");
         new Thread(new Runnable() {
            @Override
            public void run() {
               // data1 and data2 are replaced from this worker thread and read on the main thread
               // only after the message below is handled.
               data1 = op_index.gettype(ctx);
               data2 = op_index.getarea(ctx);
               Message m = new Message();
               m.what = 1;
               myMessageHandler.sendMessage(m);
            }
         }).start();
      }
   }

   // 隐藏搜索
   private void colsealllist() {
      // Hides all three panels, their arrow markers and the overlay; it does not reset any filter
      // value.
      list_d1.setVisibility(View.GONE);
      list_d2.setVisibility(View.GONE);
      list_d3.setVisibility(View.GONE);
      list_i1.setVisibility(View.GONE);
      list_i2.setVisibility(View.GONE);
      list_i3.setVisibility(View.GONE);
      index_bj_s.setVisibility(View.GONE);
   }

   /**
    * Rebuilds the category grid, alternating rows between two columns: with 5 entries, indices 0,
    * 2 and 4 go to listone1 and 1 and 3 to listone2. A row is highlighted when typestr equals its
    * value plus "|".
    */
   public void bindcixi() {
      try {
         listone1.removeAllViews();
         listone2.removeAllViews();
      } catch (Exception e) {
      }
      ;
      for (int j = 0; j < data1.size(); j++) {
         HashMap<String, Object> info = data1.get(j);
         View views = LayoutInflater.from(this).inflate(R.layout.search_typeitem,
               null);
         final LinearLayout item_bg = (LinearLayout) views
               .findViewById(R.id.item_bg);
         final TextView item_name = (TextView) views.findViewById(R.id.item_name);
         final ImageView item_img = (ImageView) views.findViewById(R.id.item_img);
         TextView item_id = (TextView) views.findViewById(R.id.item_id);
         item_name.setText("" + info.get("name"));
         item_id.setText("" + info.get("value"));
         item_img.setVisibility(View.GONE);
         if (typestr.equals(info.get("value") + "|")) {
            item_name.setTextColor(this.getResources().getColor(R.color.white));
            item_img.setVisibility(View.VISIBLE);
            item_bg.setBackgroundResource(R.drawable.search_top_typee);
         } else {
            item_name.setTextColor(this.getResources()
                  .getColor(R.color.search_item));
            item_img.setVisibility(View.GONE);
            item_bg.setBackgroundResource(R.drawable.search_top_type);
         }
         if (j % 2 == 0) {
            listone1.addView(views);
         } else {
            listone2.addView(views);
         }
         // Picking a category replaces any previous one, so only a single type is ever sent; the
         // grid is rebuilt so the highlight follows the selection.
         item_bg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               if (isref != 1) {
                  diverror.setVisibility(View.GONE);
                  btntype.setText("" + info.get("name"));
                  typenamestr = "" + info.get("name");
                  typestr = "" + info.get("value") + "|";
                  bindcixi();
                  colsealllist();
                  index_bj_s.setVisibility(View.GONE);
                  isnet = 1;
                  mAdapterView.showLoadMore();
                  currentPage = 1;
                  mAdapterView.setstart();
                  iscache = 0;
                  AddItemToContainer(currentPage, 1);
               }
            }
         });
      }
   }

   /**
    * Lists first-level areas only; tapping one does not reload the shops but fills the second
    * column with its sub-zones through loadarea2.
    */
   public void bindarea1() {
      try {
         listtwo1.removeAllViews();
      } catch (Exception e) {
      }
      ;
      for (int j = 0; j < data2.size(); j++) {
         HashMap<String, Object> info = data2.get(j);
         View views = LayoutInflater.from(this).inflate(R.layout.search_typeitem,
               null);
         LinearLayout item_bg = (LinearLayout) views.findViewById(R.id.item_bg);
         TextView item_name = (TextView) views.findViewById(R.id.item_name);
         ImageView item_img = (ImageView) views.findViewById(R.id.item_img);
         TextView item_id = (TextView) views.findViewById(R.id.item_id);
         final String name = "" + info.get("name");
         final String area = "" + info.get("value");
         item_name.setText(name);
         item_id.setText(area);
         item_img.setVisibility(View.GONE);
         listtwo1.addView(views);
         item_bg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               try {
                  listtwo2.removeAllViews();
               } catch (Exception e) {
               }
               ;
               try {
                  // The "children" entry is parsed from its text form; any parsing failure leaves
                  // the second column empty.
                  JSONArray arr = new JSONArray("" + info.get("children"));
                  loadarea2(arr, 1, name, area);
               } catch (Exception ex) {
               }
            }
         });
      }
   }

   /**
    * Builds two sort columns from order_s1 and order_s2. A row is highlighted when its sort field
    * holds that column's value, for example popsort "1" highlights row 2 of the second column.
    */
   private void bindpx() {
      try {
         listthree1.removeAllViews();
      } catch (Exception e) {
      }
      ;
      for (int j = 0; j < order_s1.length; j++) {
         View views = LayoutInflater.from(this).inflate(R.layout.search_typeitem,
               null);
         final LinearLayout item_bg = (LinearLayout) views
               .findViewById(R.id.item_bg);
         final TextView item_name = (TextView) views.findViewById(R.id.item_name);
         final ImageView item_img = (ImageView) views.findViewById(R.id.item_img);
         TextView item_id = (TextView) views.findViewById(R.id.item_id);
         item_name.setText(order_s1[j] + "");
         item_id.setText(j + "");
         item_img.setVisibility(View.GONE);
         item_name.setTextColor(this.getResources()
               .getColor(R.color.search_item));
         if ("0".equals(dissort) && j == 0) {// 距离
            item_name.setTextColor(this.getResources().getColor(R.color.white));
            item_bg.setBackgroundResource(R.drawable.search_top_typee);
         }
         if ("0".equals(scoresort) && j == 1) {// 评分
            item_name.setTextColor(this.getResources().getColor(R.color.white));
            item_bg.setBackgroundResource(R.drawable.search_top_typee);
         }
         if ("0".equals(popsort) && j == 2) {// 人气
            item_name.setTextColor(this.getResources().getColor(R.color.white));
            item_bg.setBackgroundResource(R.drawable.search_top_typee);
         }
         if ("0".equals(feesort) && j == 3) {// 费用
            item_name.setTextColor(this.getResources().getColor(R.color.white));
            item_bg.setBackgroundResource(R.drawable.search_top_typee);
         }
         listthree1.addView(views);
         final int k = j;
         item_bg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               if (isref != 1) {
                  // All four fields are cleared before one is set, which keeps the sorts mutually
                  // exclusive.
                  dissort = "";
                  scoresort = "";
                  popsort = "";
                  feesort = "";
                  if (k == 0) {// 距离
                     dissort = "0";
                     btnorder.setText("距离");
                  } else if (k == 1) {// 评分
                     scoresort = "0";
                     btnorder.setText("评分");
                  } else if (k == 2) {// 人气
                     popsort = "0";
                     btnorder.setText("人气");
                  } else if (k == 3) {// 费用
                     feesort = "0";
                     btnorder.setText("费用");
                  }
                  colsealllist();
                  index_bj_s.setVisibility(View.GONE);
                  // Rebuilt after the state change so the highlight moves to the clicked row.
                  bindpx();
                  isnet = 1;
                  mAdapterView.showLoadMore();
                  currentPage = 1;
                  mAdapterView.setstart();
                  iscache = 0;
                  AddItemToContainer(currentPage, 1);
               }
            }

         });
      }
      try {
         listthree2.removeAllViews();
      } catch (Exception e) {
      }
      ;
      for (int j = 0; j < order_s2.length; j++) {
         View views = LayoutInflater.from(this).inflate(R.layout.search_typeitem,
               null);
         final LinearLayout item_bg = (LinearLayout) views
               .findViewById(R.id.item_bg);
         final TextView item_name = (TextView) views.findViewById(R.id.item_name);
         final ImageView item_img = (ImageView) views.findViewById(R.id.item_img);
         TextView item_id = (TextView) views.findViewById(R.id.item_id);
         item_name.setText(order_s2[j] + "");
         item_id.setText(j + "");
         item_img.setVisibility(View.GONE);
         item_name.setTextColor(this.getResources()
               .getColor(R.color.search_item));
         if ("1".equals(dissort) && j == 0) {// 距离
            item_name.setTextColor(this.getResources().getColor(R.color.white));
            item_bg.setBackgroundResource(R.drawable.search_top_typee);
         }
         if ("1".equals(scoresort) && j == 1) {// 评分
            item_name.setTextColor(this.getResources().getColor(R.color.white));
            item_bg.setBackgroundResource(R.drawable.search_top_typee);
         }
         if ("1".equals(popsort) && j == 2) {// 人气
            item_name.setTextColor(this.getResources().getColor(R.color.white));
            item_bg.setBackgroundResource(R.drawable.search_top_typee);
         }
         if ("1".equals(feesort) && j == 3) {// 费用
            item_name.setTextColor(this.getResources().getColor(R.color.white));
            item_bg.setBackgroundResource(R.drawable.search_top_typee);
         }

         listthree2.addView(views);
         final int k = j;
         item_bg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               if (isref != 1) {
                  dissort = "";
                  scoresort = "";
                  popsort = "";
                  feesort = "";
                  if (k == 0) {// 距离
                     dissort = "1";
                     btnorder.setText("距离");
                  } else if (k == 1) {// 评分
                     scoresort = "1";
                     btnorder.setText("评分");
                  } else if (k == 2) {// 人气
                     popsort = "1";
                     btnorder.setText("人气");
                  } else if (k == 3) {// 费用
                     feesort = "1";
                     btnorder.setText("费用");
                  }
                  colsealllist();
                  index_bj_s.setVisibility(View.GONE);
                  bindpx();
                  isnet = 1;
                  mAdapterView.showLoadMore();
                  currentPage = 1;
                  mAdapterView.setstart();
                  iscache = 0;
                  AddItemToContainer(currentPage, 1);
               }
            }
         });
      }
   }

   /**
    * Runs on the main thread via myMessageHandler once data1 and data2 are ready.
    */
   public void setdata() {
      bindcixi();
      bindarea1();
      bindpx();
   }

   /*
    * 加载二级区域
    */
   private void loadarea2(JSONArray arr, int isall, String areaname1,
         String areavalue1) {
      try {
         listtwo2.removeAllViews();
      } catch (Exception e) {
      }
      ;
      final JSONArray arr2 = arr;
      View views = LayoutInflater.from(this).inflate(R.layout.search_typeitem,
            null);
      final LinearLayout item_bg2 = (LinearLayout) views
            .findViewById(R.id.item_bg);
      final TextView item_name2 = (TextView) views.findViewById(R.id.item_name);
      final ImageView item_img2 = (ImageView) views.findViewById(R.id.item_img);
      final String name1 = areaname1;
      final String value1 = areavalue1;
      item_name2.setText("全部" + name1);
      item_img2.setVisibility(View.GONE);
      if ((isall == 1) && (areavalue1.equals(narea))) {// 一级可以全选
         item_img2.setImageResource(R.drawable.indexmenui21);
         item_bg2.setBackgroundResource(R.drawable.search_top_typee);
         item_name2.setTextColor(this.getResources().getColor(R.color.white));
         item_img2.setVisibility(View.VISIBLE);
      } else {
         item_img2.setImageResource(R.drawable.indexmenui22);
         item_name2.setTextColor(this.getResources().getColor(R.color.search_item));
         item_bg2.setBackgroundResource(R.drawable.search_top_type);
      }
      this.listtwo2.addView(views);
      item_bg2.setOnClickListener(new OnClickListener() {
         @Override
         public void onClick(View v) {
            if (isref != 1) {
               btnarea.setText("全部" + name1);
               narea = value1;
               nareaname = "全部" + name1;
               // Both the pending and the committed sub-zone are cleared so the request uses only
               // the area id.
               areastr = nzone = "";
               diverror.setVisibility(View.GONE);
               loadarea2(arr2, 1, name1, value1);
               colsealllist();
               index_bj_s.setVisibility(View.GONE);
               isnet = 1;
               mAdapterView.showLoadMore();
               currentPage = 1;
               mAdapterView.setstart();
               iscache = 0;
               AddItemToContainer(currentPage, 1);
            }
         }

      });
      for (int i = 0; i < arr.length(); i++) {
         View views1 = LayoutInflater.from(this).inflate(R.layout.search_typeitem,
               null);
         LinearLayout item_bg = (LinearLayout) views1.findViewById(R.id.item_bg);
         final TextView item_name = (TextView) views1.findViewById(R.id.item_name);
         ImageView item_img = (ImageView) views1.findViewById(R.id.item_img);
         TextView item_id = (TextView) views1.findViewById(R.id.item_id);
         String name = "";
         String value = "";
         JSONObject obj = (JSONObject) arr.opt(i);
         try {
            name = obj.isNull("descp") ? "" : obj.getString("descp");
            value = obj.isNull("valueid") ? "" : obj.getString("valueid");
            item_name.setText(name);
            item_id.setText(value);
            item_img.setVisibility(View.GONE);
            // A missing "descp" or "valueid" becomes an empty string; if parsing throws, the row
            // is still added with whatever text was set.
            if (areastr.equals(value + "|")) {// 子地区可以全选
               item_img.setImageResource(R.drawable.indexmenui21);
               item_bg.setBackgroundResource(R.drawable.search_top_typee);
               item_name
                     .setTextColor(this.getResources().getColor(R.color.white));
               item_img.setVisibility(View.VISIBLE);
            } else {
               item_img.setImageResource(R.drawable.indexmenui22);
               item_name.setTextColor(this.getResources().getColor(
                     R.color.search_item));
               item_bg.setBackgroundResource(R.drawable.search_top_type);
            }

         } catch (Exception ex) {
         }
         final String name_ = name;
         final String value_ = value;
         this.listtwo2.addView(views1);
         item_bg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               if (isref != 1) {
                  btnarea.setText("" + name_);
                  // Sets both the pending selection areastr and the committed nzone, so this click
                  // reloads immediately without the commit button.
                  nzone = areastr = value_ + "|";
                  narea = "";
                  nareaname = name_;
                  diverror.setVisibility(View.GONE);
                  loadarea2(arr2, 0, name1, value1);
                  colsealllist();
                  index_bj_s.setVisibility(View.GONE);
                  isnet = 1;
                  mAdapterView.showLoadMore();
                  currentPage = 1;
                  mAdapterView.setstart();
                  iscache = 0;
                  AddItemToContainer(currentPage, 1);
               }
            }
         });
      }
   }

   /**
    * 右侧菜单
    */
   private void right_menuInit() {
      btn_control = (ImageButton) this.findViewById(R.id.gomenu);
      btn_control.setVisibility(View.VISIBLE);
      btn_control.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            int y = btn_control.getTop();
            int x = getWindowManager().getDefaultDisplay().getWidth() / 5;
            menu_iface = (Index_Menu) getParent(); // 获取父类
            menu_iface.showPopupWindow(x, y);
         }
      });
      btn_search = (ImageButton) this.findViewById(R.id.title_btn_search);
      btn_search.setVisibility(View.VISIBLE);
      btn_search.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent i = new Intent();
            i.setClass(ctx, search.class);
            startActivity(i);
         }
      });
   }

   /**
    * iss false shows the overlay with its in-animation and records issearch = true; iss true
    * closes every panel and plays the out-animation.
    */
   private void searchShow(boolean iss) {
      if (!iss) {
         issearch = true;
         Animation ani1 = AnimationUtils.loadAnimation(getApplicationContext(),
               R.anim.shopinfo_dp_bj_in);// 加载动画资源文件
         index_bj_s.setVisibility(View.VISIBLE);
         index_bj_s.startAnimation(ani1);
      } else {
         issearch = false;
         colsealllist();
         Animation ani1 = AnimationUtils.loadAnimation(getApplicationContext(),
               R.anim.shopinfo_dp_bj_out);// 加载动画资源文件
         index_bj_s.setVisibility(View.GONE);
         index_bj_s.startAnimation(ani1);
      }
   }

   /**
    * Task content
    */
   private class ContentTask extends AsyncTask<String, Integer, List<Near>> {
      private Context mContext;
      private int mType = 1;// the type of update ,1 top, 2 bottom

      public ContentTask(Context context, int type) {
         mContext = context;
         mType = type;
      }

      @Override
      protected List<Near> doInBackground(String... params) {
         // parseNewsJSON catches its own exceptions and returns a possibly empty list, so null
         // here only comes from an exception outside it.
         try {
            return parseNewsJSON(params[0]);
         } catch (Exception e) {
            e.printStackTrace();
         }
         return null;// 如果没有返回给后续传递null,后续需判空处理
      }

      @Override
      protected void onPostExecute(List<Near> result) {
         if (this != task) return;
         // The header and start state are reset before any result check, so a failed load also
         // stops the refresh animation.
         mAdapterView.setstartend();
         mAdapterView.stopRefresh();// 服务器返回数据停止缩回动画
         isref = 0;
         // Shows a location-failure toast when the text form of lat is empty or shorter than four
         // characters.
         if (StringUtil.isNullOrEmpty(lat + "") || (lat + "").length() < 4) {
            toast("获取当前位置失败!");
         }
         // Only a non-empty result stores the current time under "time" and updates the header
         // label, so the label keeps showing the last load that produced rows.
         if (result != null && result.size() > 0) {
            // add result ot waterfall view
            String timestr = StringUtil.gettimenow();
            SharedPreferences MyPreferences = ctx.getSharedPreferences(
                  "gcgh_fj", 0);
            Editor editor = MyPreferences.edit();
            editor.putString("time", timestr);
            editor.commit();
            lasttime = StringUtil.friendly_time(timestr);
            mAdapterView.setRefreshTime(lasttime);
            ismore = 1;// 重置是否有更多分页标记
            if (mType == 1) {
               // Clears everything, including rows shown from the stored page, before appending
               // the new page.
               if (mInfos.size() > 0) {
                  mInfos.clear();
               }
               mAdapter.addItemTop(result);
               mAdapter.notifyDataSetChanged();
               isgeting = 0;
               diverror.setVisibility(View.GONE);
               divloading.setVisibility(View.GONE);
               mAdapterView.showLoadMore();
               // With a single page there is nothing more to load, so load-more is hidden and
               // ismore is cleared.
               if (pages == 1) {
                  toast("已为您找到" + allcount + "家餐厅");
                  mAdapterView.hidLoadMore();
                  ismore = 0;
               }
            } else if (mType == 2) {
               mAdapterView.stopLoadMore();
               // With pages = 3, page 2 is appended and load-more stays shown, page 3 is appended
               // and load-more is hidden, and a result for page 4 is discarded.
               if (currentPage > 0 && currentPage >= pages) {
                  if (currentPage == pages) {
                     mAdapter.addItemLast(result);
                     mAdapter.notifyDataSetChanged();
                     isgeting = 0;
                  }
                  toast("已为您找到" + allcount + "家餐厅");
                  mAdapterView.hidLoadMore();
                  ismore = 0;
               } else {
                  mAdapter.addItemLast(result);
                  mAdapter.notifyDataSetChanged();
                  isgeting = 0;
                  mAdapterView.showLoadMore();
               }
            }
         } else {
            // An empty first page shows the no-results panel only when no stored rows are on
            // screen; an empty bottom page decrements currentPage so the next scroll asks for the
            // same page again.
            if (mType == 1) {
               currentPage = 1;
               if (iscache == 0) {
                  divloading.setVisibility(View.GONE);
                  diverror.setVisibility(View.VISIBLE);
                  imgtxt.setText("暂无符合结果");
               }
            } else if (mType == 2) {
               currentPage--;
               mAdapterView.showLoadMore();
               toast("网络不给力");
            }
            // Cleared on every empty result so the next scroll to the bottom can request again.
            isgeting = 0;
         }
      }

      @Override
      protected void onPreExecute() {
      }

      /**
       * Runs on the background thread and writes the activity fields pages, allcount, isnet and
       * isref from there. A response of "-8" or "-9" returns an empty list.
       * Only page-1 responses are stored under "index_fj", the key loaddata reads back.
       */
      public List<Near> parseNewsJSON(String url) throws Exception {
         List<Near> near = new ArrayList<Near>();
         try {
            String json = httpclient.requestByGet(url, 8);
            Log.i("index_near", "json->" + json);
            if ("-8".equals(json) || "-9".equals(json)) {
               isnet = 0;
            } else {
               if (currentPage == 1) {// 写入缓存
                  op_index.op_var_add(ctx, "index_fj", json);
               }
               isnet = 1;
               // Clearing isref here allows filter clicks again; onPostExecute also clears it for
               // every other outcome.
               isref = 0;
               JSONObject newsObject = new JSONObject(json);
               JSONArray blogsJson = newsObject.getJSONArray("result");
               pages = newsObject.getInt("countpage");
               allcount = newsObject.getInt("count");
               for (int i = 0; i < blogsJson.length(); i++) {
                  JSONObject newsInfoLeftObject = blogsJson.getJSONObject(i);
                  Near r = new Near();
                  r.setShopid(newsInfoLeftObject.isNull("shopid") ? 0
                        : newsInfoLeftObject.getInt("shopid"));
                  r.setMainpic(newsInfoLeftObject.isNull("mainpic") ? ""
                        : newsInfoLeftObject.getString("mainpic"));
                  r.setShopname(newsInfoLeftObject.isNull("shopname") ? ""
                        : newsInfoLeftObject.getString("shopname"));
                  r.setTownname(newsInfoLeftObject.isNull("townname") ? ""
                        : newsInfoLeftObject.getString("townname"));
                  r.setFoodname(newsInfoLeftObject.isNull("foodname") ? ""
                        : newsInfoLeftObject.getString("foodname"));
                  Double perconsum_point = newsInfoLeftObject
                        .isNull("perconsum_point") ? 0 : newsInfoLeftObject
                        .getDouble("perconsum_point");
                  // The ternary yields a Double, so a missing score becomes 0.0 and is stored as
                  // "0.0", which the adapter hides; 10.0 becomes "10" and 8.5 stays "8.5".
                  if ("10.0".equals(perconsum_point + "")) {// 是否满分
                     r.setFenshu("10");
                  } else {
                     r.setFenshu(perconsum_point + "");
                  }
                  // "dis" is read without an isNull check; if it is missing, the catch below
                  // returns the rows parsed before the failing one and sets isnet to 0.
                  Double dis = newsInfoLeftObject.getDouble("dis");
                  r.setDis(dis);
                  r.setIsspec(newsInfoLeftObject.isNull("isspec") ? "0"
                        : newsInfoLeftObject.getString("isspec"));
                  r.setGood(newsInfoLeftObject.isNull("good") ? "0"
                        : newsInfoLeftObject.getString("good"));
                  r.setPwidth(newsInfoLeftObject.isNull("pwidth") ? 0
                        : newsInfoLeftObject.getInt("pwidth"));
                  r.setPheight(newsInfoLeftObject.isNull("pheight") ? 0
                        : newsInfoLeftObject.getInt("pheight"));
                  near.add(r);
               }
            }
         } catch (Exception e) {
            isnet = 0;
            e.printStackTrace();
         }
         return near;
      }
   }

   /**
    * Parses the stored first-page JSON the same way as parseNewsJSON but skips "isspec" and does
    * not update pages or allcount; on a parse error it returns the rows read so far.
    */
   private List<Near> getcache(String json) {
      List<Near> near = new ArrayList<Near>();
      try {
         JSONObject newsObject = new JSONObject(json);
         JSONArray blogsJson = newsObject.getJSONArray("result");
         for (int i = 0; i < blogsJson.length(); i++) {
            JSONObject newsInfoLeftObject = blogsJson.getJSONObject(i);
            Near r = new Near();
            r.setShopid(newsInfoLeftObject.isNull("shopid") ? 0
                  : newsInfoLeftObject.getInt("shopid"));
            r.setMainpic(newsInfoLeftObject.isNull("mainpic") ? ""
                  : newsInfoLeftObject.getString("mainpic"));
            r.setShopname(newsInfoLeftObject.isNull("shopname") ? ""
                  : newsInfoLeftObject.getString("shopname"));
            r.setTownname(newsInfoLeftObject.isNull("townname") ? ""
                  : newsInfoLeftObject.getString("townname"));
            r.setFoodname(newsInfoLeftObject.isNull("foodname") ? ""
                  : newsInfoLeftObject.getString("foodname"));
            Double perconsum_point = newsInfoLeftObject
                  .isNull("perconsum_point") ? 0 : newsInfoLeftObject
                  .getDouble("perconsum_point");
            if ("10.0".equals(perconsum_point + "")) {// 是否满分
               r.setFenshu("10");
            } else {
               r.setFenshu(perconsum_point + "");
            }
            Double dis = newsInfoLeftObject.getDouble("dis");
            r.setDis(dis);
            r.setGood(newsInfoLeftObject.isNull("good") ? "0"
                  : newsInfoLeftObject.getString("good"));
            r.setPwidth(newsInfoLeftObject.isNull("pwidth") ? 0
                  : newsInfoLeftObject.getInt("pwidth"));
            r.setPheight(newsInfoLeftObject.isNull("pheight") ? 0
                  : newsInfoLeftObject.getInt("pheight"));
            near.add(r);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return near;
   }

   /**
    * Shows the stored first page at once, then prefers the provider's last known "lbs" location
    * over any coordinates from the listener, and finally requests page 1 from the network.
    */
   private void loaddata() {
      String json = op_index.op_var_select(ctx, "index_fj");
      if (!StringUtil.isNullOrEmpty(json)) {// 读取缓存
         List<Near> result = getcache(json);
         mAdapter.addItemLast(result);
         mAdapter.notifyDataSetChanged();
         mAdapterView.setstart();
         iscache = 1;
      } else {
         mAdapterView.setstart();
         iscache = 0;
      }
      LocationManagerProxy locationManagerProxy = LocationManagerProxy
            .getInstance(ctx);
      Location location = locationManagerProxy.getLastKnownLocation("lbs");
      // 没有上次位置时保留定位回调给出的坐标
      if (location != null) {
         System.out.println("lat->" + location.getLatitude() + "lng->"
               + location.getLongitude());
         lat = location.getLatitude();
         lng = location.getLongitude();
      }
      currentPage = 1;// 重置当前页
      AddItemToContainer(currentPage, 1);// 发起网络请求
   }

   /**
    * Builds the query from the shared filter fields. For example, typestr "12|", dissort "0" and a
    * known location give page=1&count=10&ft=12&lat=..&lng=..&dissort=0&ver=2&http=2. ntype loses
    * the trailing "|", while nzone is sent with its "|".
    */
   private void AddItemToContainer(int pageindex, int type) {
      // isref is set before the status check, so filter clicks are locked from this point until
      // the response is handled.
      isref = 1;
      if (type == 1 || task.getStatus() != AsyncTask.Status.RUNNING) {
         String url = "";
         if (typestr.length() > 0) {// 有数值
            ntype = typestr.substring(0, typestr.length() - 1);
         } else {
            ntype = "";
         }
         url = "http://203.0.113.10/api/shop/shop_bynear.php";
         url += "?page=" + pageindex + "&count=" + pagesize;
         if (!"".equals(ntype))
            url += "&ft=" + ntype;// 食型id
         if (!"".equals(narea))
            url += "&area=" + narea;// 区域id
         if (!"".equals(nzone))
            url += "&bzone=" + nzone;// 区域子值
         if (!"".equals(npx))
            url += "&querytype=" + npx;// 排序类型
         if (lat != null && !"".equals(lat))
            url += "&lat=" + lat;
         if (lng != null && !"".equals(lng))
            url += "&lng=" + lng;
         if (!"".equals(dissort))
            url += "&dissort=" + dissort;
         if (!"".equals(scoresort))
            url += "&scoresort=" + scoresort;
         if (!"".equals(popsort))
            url += "&popsort=" + popsort;
         if (!"".equals(feesort))
            url += "&feesort=" + feesort;
         // ver=2 is added only when a sort order is chosen.
         if (!"".equals(dissort) || !"".equals(scoresort)
               || !"".equals(popsort) || !"".equals(feesort))
            url += "&ver=2";
         url += "&http=2";
         System.out.println("url->" + url);
         try {
            task = new ContentTask(this, type);
            task.execute(url);
         } catch (Exception e) {
            isnet = 0;
         }
      }

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {

      return true;
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Pairs with onPause to report session start and end to the analytics agent.
      MobclickAgent.onResume(this);
   }

   @Override
   public void onPause() {
      super.onPause();
      MobclickAgent.onPause(this);
   }

   @Override
   protected void onDestroy() {
      disableMyLocation();
      super.onDestroy();
   }

   /**
    * Builds grid tiles from mInfos; its constructor replaces mInfos with a new empty list.
    */
   public class StaggeredAdapter extends BaseAdapter {
      /**
       * Size limit, in bytes, passed when opening the disk cache in the "http" directory that
       * getView reads.
       */
      private int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
      public String HTTP_CACHE_DIR = "http";

      class ViewHolder {
         ScaleImageView imageView;
         TextView fj_title;
         TextView fj_area;
         TextView fj_range;
         TextView fj_cais;
         TextView fj_sid;
         TextView txtpoint;
         RelativeLayout pointview;
         ImageView imgts;
         LinearLayout zan;
         TextView txtzan;
      }

      private Context mContext;
      private XListView mListView;

      public StaggeredAdapter(Context context, XListView xListView) {
         mContext = context;
         mInfos = new LinkedList<Near>();
         mListView = xListView;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         ViewHolder holder;
         // mInfos is a LinkedList, so get(position) walks the list.
         final Near near = mInfos.get(position);
         if (convertView == null) {
            // Do some initialization
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                  R.layout.new_index_fj_item, null);
            holder = new ViewHolder();
            holder.imageView = (ScaleImageView) convertView
                  .findViewById(R.id.news_pic);
            holder.fj_title = (TextView) convertView.findViewById(R.id.fj_title);
            holder.fj_cais = (TextView) convertView.findViewById(R.id.fj_cais);
            holder.fj_area = (TextView) convertView.findViewById(R.id.fj_area);
            holder.fj_range = (TextView) convertView.findViewById(R.id.fj_range);
            holder.fj_sid = (TextView) convertView.findViewById(R.id.fj_sid);
            holder.txtpoint = (TextView) convertView.findViewById(R.id.txtpoint);
            holder.pointview = (RelativeLayout) convertView
                  .findViewById(R.id.pointview);
            holder.imgts = (ImageView) convertView.findViewById(R.id.imgts);
            holder.zan = (LinearLayout) convertView.findViewById(R.id.zan);
            holder.txtzan = (TextView) convertView.findViewById(R.id.txtzan);
            convertView.setTag(holder);
         } else {
            holder = (ViewHolder) convertView.getTag();
         }
         // The tile is half the screen wide and keeps the picture's aspect ratio: with mobilewidth
         // 1080, pwidth 400 and pheight 600, w3 = 540 and h3 = 1080 * 600 / 800 = 810. Missing
         // dimensions give a square half-width tile.
         int w2 = near.getPwidth();
         int h2 = near.getPheight();

         if (w2 > 0 && h2 > 0) {
            int w3 = mobilewidth / 2;
            int h3 = mobilewidth * h2 / (w2 * 2);
            holder.imageView.getLayoutParams().height = h3;
            holder.imageView.getLayoutParams().width = w3;
         } else {
            holder.imageView.getLayoutParams().height = mobilewidth / 2;
            holder.imageView.getLayoutParams().width = mobilewidth / 2;
         }
         // The disk cache is opened on every bind and the cached file is decoded at up to 600 by
         // 600; if no bitmap comes back or the cache fails, the fetcher loads the URL instead.
         try {
            File cacheDir = DiskLruCache.getDiskCacheDir(mContext,
                  HTTP_CACHE_DIR);
            DiskLruCache cache = DiskLruCache.openCache(mContext, cacheDir,
                  HTTP_CACHE_SIZE);
            File cacheFile = new File(
                  cache.createFilePath(near.getMainpic()));
            Bitmap bm = ImageResizer.decodeSampledBitmapFromFile(
                  cacheFile.getAbsolutePath(), 600, 600); // 解析缓存
            if (bm != null) {
               holder.imageView.setImageBitmap(bm);
            } else {
               mImageFetcher.loadImage(near.getMainpic(), holder.imageView, 1);
            }
         } catch (Exception ex) {
            mImageFetcher.loadImage(near.getMainpic(), holder.imageView, 1);
         }
         holder.fj_area.setText(near.getTownname());
         holder.fj_title.setText(near.getShopname());
         holder.fj_sid.setText(near.getShopid() + "");
         holder.fj_cais.setText(near.getFoodname() + "");

         // Distances are in kilometres: below 1 they are shown as whole metres, so 0.4567 becomes
         // "456m"; otherwise the raw double is shown, so 1.2 becomes "1.2km".
         if (near.getDis() < 1) {
            holder.fj_range.setText((int) (near.getDis() * 1000) + "m");
         } else {
            holder.fj_range.setText(near.getDis() + "km");
         }
         // "0.0" is the value parsing stores for a missing score, so those shops show no score
         // badge.
         if ("0.0".equals(near.getFenshu())) {
            holder.pointview.setVisibility(View.GONE);
         } else {
            holder.txtpoint.setText(near.getFenshu());
            holder.pointview.setVisibility(View.VISIBLE);
         }
         if ("1".equals(near.getIsspec())) {
            holder.imgts.setVisibility(View.VISIBLE);
         } else {
            holder.imgts.setVisibility(View.GONE);
         }
         holder.txtzan.setText(near.getGood());// 赞
         // The like count is captured when the tile is bound; a successful like shows good + 1 and
         // writes it back to the Near.
         final int good = Integer.parseInt(near.getGood());
         final String shopid = near.getShopid() + "";
         final TextView zanb = holder.txtzan;
         holder.zan.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               // Without a stored userid, the parent's login dialog is shown and no request is
               // sent.
               sharedu = new SharedPreferencesUtils(ctx, null);
               userid = sharedu.loadStringSharedPreference("userid");
               if (StringUtil.isNullOrEmpty(userid)) {
                  menu_iface = (Index_Menu) getParent();
                  menu_iface.showdl();
               } else {
                  String url = "http://203.0.113.10/api/msg/good.php";// 请求连接
                  HashMap<String, String> params = new HashMap<String, String>();
                  params.put("userid", userid);// 参数作为一定是字符串
                  params.put("type", "0");
                  params.put("lat", lat + "");
                  params.put("lng", lng + "");
                  params.put("shopid", shopid);
                  HttpRequestUtil hru = new HttpRequestUtil(url, params,"POST",
                        new HttpRequestInterface() {
                           @Override
                           public void requestSuccess(String result) {
                              JSONObject arg1;
                              try {
                                 arg1 = new JSONObject(result);
                                 String error_code = arg1
                                       .isNull("error_code") ? ""
                                       : arg1.getString("error_code");
                                 String error = arg1.isNull("error") ? ""
                                       : arg1.getString("error");
                                 // With no error_code, state "true" counts the like; code "100003"
                                 // gets the already-liked toast; any other code shows the server's
                                 // error text.
                                 if ("".equals(error_code)) {
                                    String state = arg1.getString("state");
                                    if ("true".equals(state)) {
                                       near.setGood((good + 1) + "");
                                       zanb.setText((good + 1) + "");
                                    } else {
                                       toast("提交失败,请检查网络是否连接");
                                    }
                                 } else if ("100003".equals(error_code)) {
                                    toast("您已赞过");
                                 } else {
                                    toast(error);
                                 }
                              } catch (JSONException e) {
                                 e.printStackTrace();
                                 toast("提交失败,请联系管理员");
                              }
                           }

                           @Override
                           public void requestFail() {
                              toast("提交失败,请联系管理员");
                           }
                        });
                  hru.execute("");
               }
            }
         });
         return convertView;
      }

      @Override
      public int getCount() {
         return mInfos.size();
      }

      @Override
      public Object getItem(int arg0) {
         return mInfos.get(arg0);
      }

      @Override
      public long getItemId(int arg0) {
         // Every row reports id 0, so the id passed to item clicks carries no information.
         return 0;
      }

      /**
       * Both add methods append to the end of mInfos; addItemTop adds the rows one by one in their
       * given order.
       */
      public void addItemLast(List<Near> datas) {
         mInfos.addAll(datas);
      }

      public void addItemTop(List<Near> datas) {
         for (Near info : datas) {
            mInfos.addLast(info);
         }
      }
   }

   /**
    * Pull-down refresh reloads page 1 as a replacing load; iscache is left as it is, so stored
    * rows stay if the answer is empty.
    */
   @Override
   public void onRefresh() {
      isnet = 1;
      mAdapterView.showLoadMore();
      currentPage = 1;
      AddItemToContainer(currentPage, 1);
   }

   // 滑动到最底部
   @Override
   public void onLoadMore() {
      isnet = 1;
      // 获取更多
      if (!(isgeting == 0 && ismore == 1)
            || task.getStatus() == AsyncTask.Status.RUNNING) {
         return;
      } else {
         isgeting = 1;
         System.out.println("正在获取更多数据..");
         currentPage++;
         AddItemToContainer(currentPage, 2);
      }
   }

   /**
    * Back first closes an open filter panel, then a visible overlay, and only then asks the parent
    * to exit; the key is always consumed.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      boolean ret = false;
      if ((keyCode == KeyEvent.KEYCODE_BACK)
            && (event.getAction() == KeyEvent.ACTION_DOWN)) {
         if (list_d1.isShown() || list_d2.isShown() || list_d3.isShown()) {
            colsealllist();
            ret = true;
         } else if (index_bj_s.isShown()) {
            searchShow(true);
            ret = true;
         } else {
            menu_iface = (Index_Menu) getParent(); // 获取父类
            menu_iface.exit();
            ret = true;
         }
      } else {
         ret = super.onKeyDown(keyCode, event);
      }
      return ret;
   }

   long toasttime = 0;

   /**
    * Throttles messages to one per 2000 ms: a toast 1.5 s after the last shown one is dropped, and
    * a dropped toast does not restart the interval.
    */
   public void toast(String str) {
      if (System.currentTimeMillis() - toasttime > 2000) {
         ToastUtil.toastShort(ctx, str);
         toasttime = System.currentTimeMillis();
      }
   }

   /**
    * Only the AMapLocation callback updates lat and lng; the other callbacks are empty.
    */
   class MyLocationChanged implements AMapLocationListener {

      @Override
      public void onProviderDisabled(String provider) {

      }

      @Override
      public void onProviderEnabled(String provider) {

      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle extras) {

      }

      @Override
      public void onLocationChanged(Location location) {

      }

      @Override
      public void onLocationChanged(AMapLocation location) {
         if (location != null) {
            lat = location.getLatitude();
            lng = location.getLongitude();
         }
      }

   }

   LocationManagerProxy mAMapLocManager = null;

   /**
    * Turns GPS on and asks for "lbs" updates at least 5000 ms and 10 m apart, delivered to
    * myLocationChanged.
    */
   public void enableMyLocation() {
      mAMapLocManager.setGpsEnable(true);
      mAMapLocManager.requestLocationUpdates(
            "lbs", 5000, 10, myLocationChanged);
   }

   /**
    * Removes the listener registered in enableMyLocation; guarded because the manager may not
    * exist yet.
    */
   public void disableMyLocation() {
      if (mAMapLocManager != null) {
         mAMapLocManager.removeUpdates(myLocationChanged);
      }
   }

   /**
    * 1 from the start of a request until its response is handled; every filter handler
    * and clearall do nothing while it is 1.
    */
   int isref = 0;

   /**
    * Resets category, area and sort, rebuilds all three panels, closes the overlay if it is open,
    * and reloads page 1 as a replacing load; it is skipped while a request holds isref at 1.
    */
   @Override
   public void clearall() {
      if (isref != 1) {
         typestr = "";
         typenamestr = "";
         ntype = "";
         btntype.setText("分类");
         bindcixi();
         narea = "";
         nzone = "";
         areastr = "";
         nareaname = "";
         btnarea.setText("区域");
         bindarea1();
         btnorder.setText("排序");
         dissort = "";
         scoresort = "";
         popsort = "";
         feesort = "";
         bindpx();
         if (issearch) {
            searchShow(issearch);
         }
         isnet = 1;
         mAdapterView.showLoadMore();
         currentPage = 1;
         mAdapterView.setstart();
         iscache = 0;
         AddItemToContainer(currentPage, 1);
      }
   }
}
