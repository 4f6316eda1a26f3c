/*
 * Runs the screen where a user writes a shop review: comment text, a 0–10 score from a rating bar,
 * and up to nine photos split between a general ("taste") list and an environment list. Photos
 * come in three ways: the launch intent, onNewIntent from the album or preview screens, or the
 * camera result. getNewImg re-encodes each photo as a JPEG and swaps the grid's trailing add-cell
 * for a thumbnail. Publishing posts the comment on a worker thread; handler reads the reply and,
 * when photos exist, MyAsyncTask uploads them against the returned comment id. Text typed into the
 * editor is saved as a draft through boxcache_op every 15 seconds while the screen is resumed, and
 * again on exit.
 */
package com.norsarel.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.TextView;

import com.norsarel.adapter.ImageAdapter;
import com.norsarel.api.op_shopinfo;
import com.norsarel.models.PictureInfo;
import com.norsarel.models.ShopComment;
import com.norsarel.models.ShopInfo;
import com.norsarel.sqlite.boxcache_op;
import com.norsarel.util.BitmapUtil;
import com.norsarel.util.FinishUtil;
import com.norsarel.util.SharedPreferencesUtils;
import com.norsarel.util.ShowDialog;
import com.norsarel.util.StringUtil;
import com.norsarel.util.UploadUtil;
import com.norsarel.widget.CriticGridView;
import com.norsarel.widget.ItemsDialog;
import com.norsarel.widget.VersionDialog;
import com.norsarel.widget.VersionDialog.CommonDialogListener;
import com.tencent.mm.algorithm.MD5;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Receives clicks only for the publish button and rating changes from the star bar; the grids and
 * camera buttons use the inner listener classes below.
 */
public class shopinfo_userdp extends BaseActivity implements OnClickListener,
		OnRatingBarChangeListener {
	private Context context;
	private Handler handler;
	private Button camera, camera_taste, camera_env;
	private TextView title_name;
	private LinearLayout ll_userdp, ll_star, ll_custom;
	private Button btn_fbdp;
	private RatingBar ratingBar;
	private TextView rating_show, dp_textts;
	private EditText dp_text;
	private CriticGridView gridView, gridView_env;
	private ImageButton goback;
	private ImageAdapter imageAdapter, imageAdapter_env;
	private List<Bitmap> bitmaps, bitmaps_env;
	private Bitmap bitmap;
	private ProgressDialog dialog;
	private ShopInfo shopInfo;
	private String picType;
	/**
	 * text_num is the character limit shown in the counter (140 anonymous, 1000 member); pic_num
	 * numbers the JPEGs getNewImg writes and is hashed into each file name.
	 */
	private int text_num, pic_num = 0;//没上传时有多少张图
	/**
	 * show() treats position 0 as the album and any other position as the camera, but submit_dp
	 * replaces this array with shop-choice options when no shop is set, and show() then displays
	 * whatever it holds.
	 */
	private String[] camtype = { "相册", "拍照" };
	private ItemsDialog itemdialog;
	/**
	 * View id of the last camera button or grid add-cell tapped: R.id.dp_camera, camera_taste or
	 * camera_env; getNewImg, handlePhoto and addImgButton route new photos by it.
	 */
	private int whichId;// 定义唯一的id
	// SD卡的根目录
	private static final String SDCARD_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();

	// 拍照
	private static final int PHOTOHRAPH = 1;
	/**
	 * path first holds a photo passed in by the intent and is later overwritten by show() with the
	 * camera's target file; result holds the raw reply from op_shopinfo.pjshopinfo, which handler
	 * splits on commas.
	 */
	private String path, userid, result;
	/**
	 * Twice the rating-bar value, so 3.5 stars gives 7.0.
	 */
	private float dp_score = 0.0f;

	/**
	 * pictures feeds uploads with type "2" and serves both dp_camera and camera_taste;
	 * pictures_env feeds uploads with type "1"; infos is the list from the latest intent.
	 */
	private ArrayList<PictureInfo> infos, pictures, pictures_env;
	private PictureInfo pi;
	private VersionDialog vd;// 提示对话框
	private FinishUtil fu;

	/**
	 * Screen size in pixels, passed to BitmapUtil.getDrawable as the decode bounds for each photo.
	 */
	private int swidth = 0;
	private int sheight = 0;

	/**
	 * Second comma field of a successful reply, e.g. "true,123" gives "123"; every photo upload is
	 * tied to it.
	 */
	private String commentId;// 返回的评论id

	/**
	 * Set to 1 only on the member "share to personal center" path, where the comment is posted
	 * without a shop.
	 */
	private int etype;

	private VersionDialog vdialog;

	// 用户当前草稿id，用于删除已选中的草稿
	String hcid = "";
	String hdshopid = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopinfo_userdp);

		Intent intent = getIntent();
		// shopInfo may be absent; submit_dp then asks the user to share without a shop or to pick
		// a nearby one.
		shopInfo = (ShopInfo) intent.getSerializableExtra("shopinfo");

		path = intent.getStringExtra("path");

		infos = (ArrayList<PictureInfo>) intent
				.getSerializableExtra("pictures");
		picType = intent.getStringExtra("pic_type");

		// With no shopInfo the call throws, the catch swallows it, and hdshopid stays "".
		try {
			hdshopid = shopInfo.getShopid() + "";
		} catch (Exception e) {
		}

		// An empty userid puts the whole screen in anonymous mode; def, submit_dp and the grids
		// all branch on it.
		userid = new SharedPreferencesUtils(shopinfo_userdp.this, null)
				.loadStringSharedPreference("userid");

		// 获取屏幕分辨率
		DisplayMetrics dm = new DisplayMetrics();
		// 获取屏幕信息
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		swidth = dm.widthPixels;// 宽度
		sheight = dm.heightPixels;// 高度

		// Runs on the main thread after AddShopPj's worker has stored result. It makes ll_userdp
		// clickable again and resets isstate so the shop dialog accepts taps. A reply starting
		// with "true" deletes the draft, then either exits or starts the photo upload.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ll_userdp.setClickable(true);
				if (msg.what == 0) {
					isstate = 1;

					// 如果result为true
					// 说明评论data信息传入成功，若pictures不为空，则说明此时需选择上传图片，
					// 若所有的图片上传都成功，则走success_exit方法
					// 否则，直接走success_exit方法
					if (result.split(",")[0].equals("true")) {
						hcdel();
						// No photos in either list, so the comment alone is the whole submission.
						if (pictures.size() <= 0 && pictures_env.size() <= 0) {
							success_exit();
						} else {
							commentId = result.split(",")[1];
							new MyAsyncTask()
									.execute("http://203.0.113.71/api/comment/comment_img_add.php");
						}
					} else if (result.contains("false")) {
						dialog.dismiss();
						basetoast("评价失败");
					} else {
						basetoast(result);
						dialog.dismiss();
					}
				}
			}
		};

		// def must follow the reads of userid and the intent extras, because it branches on
		// userid, path, picType and infos.
		def();

		// Reopening a draft: the stored text is loaded, and a draft shop id replaces shopInfo with
		// a ShopInfo that carries only that id. Parse errors fall into the empty catch.
		try {
			hcid = getIntent().getStringExtra("hcid");
			if (!StringUtil.isNullOrEmpty(hcid)) {
				loadhc();

				hdshopid = getIntent().getStringExtra("hdshopid");
				if (!StringUtil.isNullOrEmpty(hdshopid)) {
					shopInfo = new ShopInfo();
					shopInfo.setShopid(Integer.parseInt(hdshopid));
				}
			}
		} catch (Exception e) {
		}

		// Starts the draft autosave; onResume removes this posting and schedules it again, so only
		// one timer runs.
		myhandler.postDelayed(runnable, 15000);
	}

	/**
	 * Binds views and creates the four photo lists. It then sets up either anonymous mode (one
	 * grid) or member mode (two grids). Finally it seeds the grids from a single passed path or
	 * from a passed picture list, and wires the listeners.
	 */
	private void def() {
		context = this;

		camera = (Button) findViewById(R.id.dp_camera);
		camera_taste = (Button) findViewById(R.id.camera_taste);
		camera_env = (Button) findViewById(R.id.camera_env);
		title_name = (TextView) findViewById(R.id.title_name);

		ll_userdp = (LinearLayout) findViewById(R.id.ll_userdp);
		ll_star = (LinearLayout) findViewById(R.id.ll_star);
		ll_custom = (LinearLayout) findViewById(R.id.ll_custom);
		btn_fbdp = (Button) findViewById(R.id.btn_fbdp);
		ratingBar = (RatingBar) findViewById(R.id.ratingbar);
		rating_show = (TextView) findViewById(R.id.rating_show);
		dp_text = (EditText) findViewById(R.id.dp_text);
		dp_textts = (TextView) findViewById(R.id.dp_textts);
		gridView = (CriticGridView) findViewById(R.id.gridview);
		gridView_env = (CriticGridView) findViewById(R.id.gridview_env);
		goback = (ImageButton) findViewById(R.id.goback);

		goback.setVisibility(View.VISIBLE);
		goback.setOnClickListener(new listener_goback());

		fu = (FinishUtil) getApplication();

		// 存放每次返回的所有图片Info
		pictures = new ArrayList<PictureInfo>();
		// 存放每次拍照或者从相册中选取的照片的图标
		bitmaps = new ArrayList<Bitmap>();

		// 存放每次返回的所有环境图片Info
		pictures_env = new ArrayList<PictureInfo>();
		// 存放每次拍照或者从相册中选取的环境照片的图标
		bitmaps_env = new ArrayList<Bitmap>();

		// In anonymous mode only the general grid gets an adapter; imageAdapter_env stays null and
		// the environment grid is never filled.
		if (StringUtil.isNullOrEmpty(userid)) {
			title_name.setText("匿名评论");
			text_num = 140;
			dp_textts.setText("0/140");
			camera.setVisibility(View.VISIBLE);
			ll_star.setVisibility(View.GONE);
			ll_custom.setVisibility(View.GONE);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			imageAdapter = new ImageAdapter(context, bitmaps);
			gridView.setAdapter(imageAdapter);
		} else {
			title_name.setText("会员评论");
			text_num = 1000;
			dp_textts.setText("0/1000");
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			imageAdapter = new ImageAdapter(context, bitmaps);
			gridView.setAdapter(imageAdapter);

			gridView_env.setSelector(new ColorDrawable(Color.TRANSPARENT));
			imageAdapter_env = new ImageAdapter(context, bitmaps_env);
			gridView_env.setAdapter(imageAdapter_env);
		}

		// A single path is recorded as-is, without getNewImg's re-encoding. It goes to
		// pictures_env only when picType is "1" and the user is signed in, otherwise to pictures.
		// Its thumbnail is scaled to 105×105 and rotated by the photo's stored orientation.
		if (path != null) {

			int degree = BitmapUtil.readPictureDegree(path);

			// 把图片传进来
			pi = new PictureInfo();
			pi.setImagePath(path);
			(("1".equals(picType) && !StringUtil.isNullOrEmpty(userid)) ? pictures_env : pictures).add(pi);

			// 压缩Bitmap
			Bitmap bitmap = BitmapUtil.scalePicture(path, 105, 105);
			bitmap = BitmapUtil.rotaingImageView(degree, bitmap);

			// An add icon always follows the thumbnail. The grid listeners treat the last cell
			// (position == size-1) as "add more", so every list keeps that icon at its end. A
			// member picType other than "0" or "1" records the picture but adds no thumbnail.
			if (!StringUtil.isNullOrEmpty(userid)) {
				// 如果picType是0
				if ((picType + "").equals("0")) {
					bitmaps.add(bitmap);
					camera_taste.setVisibility(View.GONE);
					// 下面永远有个加号
					bitmap = ((BitmapDrawable) getResources().getDrawable(
							R.drawable.taste_camera_03)).getBitmap();
					bitmaps.add(bitmap);
					imageAdapter.notifyDataSetChanged();
				} else if ((picType + "").equals("1")) {
					bitmaps_env.add(bitmap);
					camera_env.setVisibility(View.GONE);
					// 下面永远有个加号
					bitmap = ((BitmapDrawable) getResources().getDrawable(
							R.drawable.env_camera_03)).getBitmap();
					bitmaps_env.add(bitmap);
					imageAdapter_env.notifyDataSetChanged();
				}
			} else {
				camera.setVisibility(View.GONE);
				bitmaps.add(bitmap);
				// 下面永远有个加号
				bitmap = ((BitmapDrawable) getResources().getDrawable(
						R.drawable.emotionstore_custom_add_icon)).getBitmap();
				bitmaps.add(bitmap);
				imageAdapter.notifyDataSetChanged();
			}
		} else if (infos != null) {
			if (!StringUtil.isNullOrEmpty(userid)) {
				if ((picType + "").equals("0")) {
					whichId = R.id.camera_taste;
					camera_taste.setVisibility(View.GONE);
				} else if ((picType + "").equals("1")) {
					whichId = R.id.camera_env;
					camera_env.setVisibility(View.GONE);
				}
			} else {
				camera.setVisibility(View.GONE);
				whichId = R.id.dp_camera;
			}
			// 上面传了值
			handlePhoto(infos);
		}

		// All three buttons share one listener that records the tapped button's id in whichId
		// before opening the source chooser.
		camera.setOnClickListener(new CameraOnClickListener());
		camera_env.setOnClickListener(new CameraOnClickListener());
		camera_taste.setOnClickListener(new CameraOnClickListener());

		btn_fbdp.setOnClickListener(this);
		ratingBar.setOnRatingBarChangeListener(this);
		// Updates the counter on each edit, e.g. 12 characters for a member shows "12/1000"; the
		// hard limit is enforced only in submit_dp.
		dp_text.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				dp_textts.setText(s.length() + "/" + text_num);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		// The two grid listeners differ only in the list they read and the whichId they set.
		gridView.setOnItemClickListener(new PictureOnItemClickListener());
		gridView_env.setOnItemClickListener(new PicOnItemClickListener());
	}

	/**
	 * New intents from the album and preview screens arrive here while this screen is already
	 * running.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handleIntent(intent);
		super.onNewIntent(intent);
	}

	/**
	 * 处理Intent
	 * 
	 * @param intent
	 */
	@SuppressWarnings("unchecked")
	private void handleIntent(Intent intent) {
		infos = (ArrayList<PictureInfo>) intent
				.getSerializableExtra("pictures");
		String action = intent.getAction();
		if (action.equals("DP")) {
			handlePhoto(infos);
		} else if (action.equals("UPDATE")) {
			System.out.println("come here yeah");
			String type = intent.getStringExtra("type");
			String[] num = intent.getStringExtra("delete_num").split(",");
			if (type.equals("env")) {
				for (int i = 1; i < num.length; i++) {
					bitmaps_env.remove(Integer.parseInt(num[i]));
				}
				imageAdapter_env.notifyDataSetChanged();

				pictures_env = infos;
			} else if (type.equals("common")) {
				for (int i = 1; i < num.length; i++) {
					bitmaps.remove(Integer.parseInt(num[i]));
				}
				imageAdapter.notifyDataSetChanged();

				pictures = infos;
			}
		}
	}

	/**
	 * 处理图片，遇到无效图片即停止
	 */
	private void handlePhoto(ArrayList<PictureInfo> infos) {

		for (int i = 0; i < infos.size()
				&& getNewImg(infos.get(i).getImagePath()) != -1; i++) {
			Drawable drawable = null;
			if (whichId == R.id.dp_camera) {
				drawable = getResources().getDrawable(
						R.drawable.emotionstore_custom_add_icon);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
				bitmaps.add(bitmap);
				camera.setVisibility(View.GONE);
			} else if (whichId == R.id.camera_taste) {
				drawable = getResources().getDrawable(
						R.drawable.taste_camera_03);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
				bitmaps.add(bitmap);
				camera_taste.setVisibility(View.GONE);
			} else if (whichId == R.id.camera_env) {
				drawable = getResources().getDrawable(
						R.drawable.env_camera_03);
				bitmap = ((BitmapDrawable) drawable).getBitmap();
				bitmaps_env.add(bitmap);
				camera_env.setVisibility(View.GONE);
			}

			if (whichId == R.id.dp_camera || whichId == R.id.camera_taste)
				imageAdapter.notifyDataSetChanged();
			else if (whichId == R.id.camera_env)
				imageAdapter_env.notifyDataSetChanged();
		}

	}

	/**
	 * Only the publish button is routed here.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_fbdp:
			submit_dp();
			break;
		}
	}

	/**
	 * 发表评论
	 */
	private void submit_dp() {
		final String content = dp_text.getText().toString();

		// 非空校验
		if (StringUtil.isNullOrEmpty(content)) {
			basetoast("评论内容不能为空");
			dp_text.setFocusable(true);
			dp_text.setFocusableInTouchMode(true);
			dp_text.requestFocus();

			return;
		} else {
			if (StringUtil.isNullOrEmpty(userid)) {
				// 匿名评论
				if (content.length() > 140) {
					basetoast("最大字数不能超过140");
					return;
				}
			} else {
				if (content.length() > 1000) {
					basetoast("最大字数不能超过1000");
					return;
				}
			}
		}

		if (shopInfo == null) {
			if (StringUtil.isNullOrEmpty(userid)) {
				camtype = new String[] { "选择附近商家评论" };
			} else {
				camtype = new String[] { "分享到个人中心", "选择附近商家评论" };
			}

			itemdialog = new ItemsDialog(context, R.style.commondialog,
					"请选择操作", camtype, new OnClickListener() {

						@Override
						public void onClick(View v) {
							itemdialog.dismiss();
						}
					}, new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View clickedView, int position, long id) {
							// isstate is 0 while a request started from this dialog is pending, so
							// repeated taps are refused until handler or the autosave tick sets it
							// back to 1.
							if (isstate == 0) {
								basetoast("数据加载中");
								return;
							}
							isstate = 0;
							itemdialog.dismiss();

							if (StringUtil.isNullOrEmpty(userid)) {
								NearShopPj();
							} else {
								if (position == 0) {
									etype = 1;
									final ShopComment shopContent = new ShopComment();
									shopContent.setContent(content);
									shopContent.setDptype(0);
									shopContent.setEtype(etype);
									shopContent.setS(dp_score);
									if (StringUtil.isNullOrEmpty(userid)) {
										userid = "-1";
									}
									shopContent.setUserid(Integer
											.parseInt(userid));
									AddShopPj(shopContent);
								} else if (position == 1) {
									NearShopPj();
								}
							}

						}
					});

			itemdialog.show();
		} else {
			final ShopComment shopContent = new ShopComment();
			shopContent.setContent(content);
			shopContent.setDptype(0);
			if (shopInfo != null) {
				shopContent.setShopid(shopInfo.getShopid());
				shopContent.setLat(shopInfo.getLatitude());
				shopContent.setLng(shopInfo.getLongitude());
			}
			shopContent.setS(dp_score);
			String userid = new SharedPreferencesUtils(
					shopinfo_userdp.this, null)
					.loadStringSharedPreference("userid");
			if (StringUtil.isNullOrEmpty(userid)) {
				userid = "-1";
			}
			shopContent.setUserid(Integer.parseInt(userid));
			AddShopPj(shopContent);
		}
	}

	/**
	 * 选择要评论的店铺列表
	 */
	private void NearShopPj() {
		dialog = ShowDialog.showDialog(context, "正在加载附近商家...");

		LoadNearShops loadNearShops = new LoadNearShops(context);
		loadNearShops.getNearShops(new ICallBack() {

			@Override
			public void getValue(final ArrayList<ShopInfo> shops, String[] list) {
				dialog.dismiss();
				if (shops == null) {
					itemdialog.dismiss();
					basetoast("当前签到范围内未找到商家");
				} else {
					itemdialog = new ItemsDialog(shopinfo_userdp.this,
							R.style.commondialog, "附近商家列表", list,
							new OnClickListener() {

								@Override
								public void onClick(View v) {
									itemdialog.dismiss();
								}
							}, new OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View clickedView, final int position,
										long id) {
									vd = new VersionDialog(
											shopinfo_userdp.this,
											R.style.commondialog, "确定商家",
											"是否选择此商家？",
											new CommonDialogListener() {

												@Override
												public void onClick(View view) {
													itemdialog.dismiss();
													switch (view.getId()) {
													case R.id.dialog_ok:

														shopInfo = shops
																.get(position);
														final ShopComment shopContent = new ShopComment();
														shopContent
																.setShopid(shopInfo
																		.getShopid());
														shopContent
																.setLat(shopInfo
																		.getLatitude());
														shopContent
																.setLng(shopInfo
																		.getLongitude());
														shopContent
																.setS(dp_score);
														submit_dp();
														vd.dismiss();

														break;
													case R.id.dialog_cancel:
														vd.dismiss();
														break;
													default:
														break;
													}
												}
											});
									vd.show();
								}
							});

					itemdialog.show();
				}
			}
		});
	}

	/**
	 * 发表评论
	 * 
	 * @param shopContent
	 */
	private void AddShopPj(final ShopComment shopContent) {
		dialog = ShowDialog.showDialog(context, "正在发布，请稍候...");

		ll_userdp.setClickable(false);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (dialog.isShowing()) {
					result = op_shopinfo.pjshopinfo(shopContent);
					System.out.println("dp_result--->" + result);
					Message message = Message.obtain();
					message.what = 0;
					handler.sendMessage(message);
				}
			}
		});
		thread.start();
	}

	/**
	 * 选择图片来源：相册或拍照
	 */
	private void show() {
		itemdialog = new ItemsDialog(context, R.style.commondialog, "请选择",
				camtype, new OnClickListener() {

					@Override
					public void onClick(View v) {
						itemdialog.dismiss();
					}
				}, new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent,
							View clickedView, int position, long id) {
						if (position == 0) {
							// 相册
							itemdialog.dismiss();
							Intent intent = new Intent(context,
									PhotoAlbumActivity.class);
							intent.putExtra("from", "dp");
							intent.putExtra("usertype", "public");
							context.startActivity(intent);
							overridePendingTransition(R.anim.push_left_in,
									R.anim.push_left_out);
						} else {
							// 判断SD卡是否装有SD卡
							if (Environment.getExternalStorageState().equals(
									Environment.MEDIA_MOUNTED)) {
								String dirName = SDCARD_ROOT
										+ "/norsarel/camera";
								File dir = new File(dirName);

								// 判断文件夹是否存在，如果不存在就创建文件夹
								if (!dir.exists()) {
									dir.mkdirs();
								}

								// 根据时间戳创建文件名
								String fileName = MD5
										.getMessageDigest(DateFormat.format(
												"yyyy-MM-dd-HH-mm-ss",
												System.currentTimeMillis())
												.toString().getBytes())
										+ ".jpg";

								// 拼接成完整的文件路径
								path = dir + "/" + fileName;
								Intent intent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);
								File file = new File(path);
								Uri outputFileUri = Uri.fromFile(file);
								intent.putExtra(MediaStore.EXTRA_OUTPUT,
										outputFileUri);
								startActivityForResult(intent, PHOTOHRAPH);
							} else {
								basetoast("未检测到SD卡");
							}
						}
						itemdialog.dismiss();
					}
				});
		itemdialog.show();
	}

	/**
	 * Only a successful camera capture is handled. When getNewImg accepts the file, the shared
	 * picture counter on the application object is incremented and the add icon restored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == PHOTOHRAPH) {
				int res = getNewImg(path);

				if (res != -1) {
					int cc = fu.getPic_count();
					cc++;
					fu.setPic_count(cc);

					addImgButton();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Appends the add icon to the list chosen by whichId and hides that separate camera button,
	 * since the grid's last cell now plays its role; this matches the loop body in handlePhoto.
	 */
	private void addImgButton() {
		// 将照片转换成bitmap类型
		Drawable drawable = null;
		if (whichId == R.id.dp_camera) {
			drawable = getResources().getDrawable(
					R.drawable.emotionstore_custom_add_icon);
			bitmap = ((BitmapDrawable) drawable).getBitmap();
			bitmaps.add(bitmap);
			camera.setVisibility(View.GONE);
			imageAdapter.notifyDataSetChanged();
		} else if (whichId == R.id.camera_taste) {
			drawable = getResources().getDrawable(R.drawable.taste_camera_03);
			bitmap = ((BitmapDrawable) drawable).getBitmap();
			bitmaps.add(bitmap);
			camera_taste.setVisibility(View.GONE);
			imageAdapter.notifyDataSetChanged();
		} else if (whichId == R.id.camera_env) {
			drawable = getResources().getDrawable(R.drawable.env_camera_03);
			bitmap = ((BitmapDrawable) drawable).getBitmap();
			bitmaps_env.add(bitmap);
			camera_env.setVisibility(View.GONE);
			imageAdapter_env.notifyDataSetChanged();
		}
	}

	/**
	 * Returns -1 only when the photo cannot be decoded or its JPEG cannot be opened for writing;
	 * otherwise returns 1. A decoded photo is rotated upright and written as JPEG quality 85,
	 * named by the MD5 of "pic" plus pic_num. Its PictureInfo goes to the list chosen by whichId.
	 * The list's last bitmap (the add icon) is then replaced by a 105×105 thumbnail: [A, add]
	 * becomes [A, B], and the caller appends the icon back. Without external storage no file or
	 * PictureInfo is made, but the thumbnail is still added and 1 returned.
	 */
	private int getNewImg(String path) {
		int degree = BitmapUtil.readPictureDegree(path);
		// 压缩Bitmap
		Bitmap bm = BitmapUtil.getDrawable(path, 1, swidth, sheight);

		if (bm == null) {
			basetoast("此图片无效！");
			return -1;
		} else {
			bm = BitmapUtil.rotaingImageView(degree, bm);
			// 判断SD卡是否装有SD卡
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String dirName = SDCARD_ROOT + "/norsarel/camera";
				File dir = new File(dirName);

				// 判断文件夹是否存在，如果不存在就创建文件夹
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// 根据图片序号创建文件名
				File file = new File(dir, MD5.getMessageDigest(("pic" + pic_num).getBytes())
						+ ".jpg");
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					bm.compress(CompressFormat.JPEG, 85, fos);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					basetoast("此图片无效！");
					return -1;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// 把图片传进来
				pi = new PictureInfo();
				pi.setImagePath(file.getAbsolutePath());

				if (whichId == R.id.dp_camera || whichId == R.id.camera_taste)
					pictures.add(pi);
				else if (whichId == R.id.camera_env)
					pictures_env.add(pi);
				pic_num++;
			} else {
				basetoast("未检测到SD卡");
			}

			// 压缩Bitmap
			Bitmap bitmap = BitmapUtil.scalePicture(path, 105, 105);

			bitmap = BitmapUtil.rotaingImageView(degree, bitmap);

			if (whichId == R.id.dp_camera || whichId == R.id.camera_taste) {
				// 如果图片个数大于0
				if (bitmaps.size() > 0) {
					// 将最后一个加号去掉
					bitmaps.remove(bitmaps.size() - 1);
				}
				bitmaps.add(bitmap);
			} else if (whichId == R.id.camera_env) {
				// 如果图片个数大于0
				if (bitmaps_env.size() > 0) {
					// 将最后一个加号去掉
					bitmaps_env.remove(bitmaps_env.size() - 1);
				}
				bitmaps_env.add(bitmap);
			}
		}

		// Callers append the add icon after this return, so the list ends with it again.
		return 1;
	}

	/**
	 * 成功退出
	 */
	public void success_exit() {
		dialog.dismiss();

		basetoast("发布成功");

		shopinfo.isRestart = "2";

		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	/**
	 * A first back press (not an auto-repeat) goes to cancel and is consumed, so the screen never
	 * closes without the draft prompt.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			cancel();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回判断
	 */
	public void cancel() {
		if (is_draft()) {
			vdialog = new VersionDialog(context, R.style.commondialog, "提示",
					"是否保存草稿？", new CommonDialogListener() {
						@Override
						public void onClick(View view) {
							switch (view.getId()) {
							case R.id.dialog_ok:
								hc();
								myhandler.removeCallbacks(runnable);
								finish();
								overridePendingTransition(R.anim.push_right_in,
										R.anim.push_right_out);
								break;
							default:
								hcdel();
								myhandler.removeCallbacks(runnable);
								finish();
								overridePendingTransition(R.anim.push_right_in,
										R.anim.push_right_out);
								break;
							}
						}
					}, "确定", "取消");

			vdialog.show();
		} else {
			vdialog = new VersionDialog(context, R.style.commondialog, "提示",
					"是否退出？", new CommonDialogListener() {
						@Override
						public void onClick(View view) {
							switch (view.getId()) {
							case R.id.dialog_ok:
								myhandler.removeCallbacks(runnable);
								finish();
								overridePendingTransition(R.anim.push_right_in,
										R.anim.push_right_out);
								break;
							default:
								vdialog.dismiss();
								break;
							}
						}
					}, "退出", "继续");
			vdialog.show();
		}
	}

	class CameraOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			whichId = v.getId();
			show();
		}
	}

	class listener_goback implements OnClickListener {

		@Override
		public void onClick(View v) {
			cancel();
		}
	}

	/**
	 * The last cell is the add icon: it is refused once both lists hold 9 pictures together;
	 * otherwise it sets whichId to camera_taste, even in the anonymous grid, and opens the source
	 * chooser. Other cells open the preview with the tapped index and the full list, tagged
	 * "common", which handleIntent gets back as "UPDATE".
	 */
	class PictureOnItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View clickedView,
				int position, long id) {
			if (position == bitmaps.size() - 1) {
				if (pictures.size() + pictures_env.size() == 9) {
					basetoast("最多只能上传9张图片");
					return;
				} else {
					whichId = R.id.camera_taste;
					show();
				}
			} else {
				Intent intent = new Intent(shopinfo_userdp.this,
						ImagePreviewActivity.class);
				intent.putExtra("currentPos", position);
				intent.putExtra("pictures", pictures);
				intent.putExtra("type", "common");
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}

		}
	}

	/**
	 * Environment-grid counterpart: same 9-picture cap across both lists, routes new photos
	 * through camera_env and previews pictures_env tagged "env".
	 */
	class PicOnItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View clickedView,
				int position, long id) {
			if (position == bitmaps_env.size() - 1) {
				if (pictures.size() + pictures_env.size() == 9) {
					basetoast("最多只能上传9张图片");
					return;
				} else {
					whichId = R.id.camera_env;
					show();
				}
			} else {
				Intent intent = new Intent(shopinfo_userdp.this,
						ImagePreviewActivity.class);
				intent.putExtra("currentPos", position);
				intent.putExtra("pictures", pictures_env);
				intent.putExtra("type", "env");
				startActivity(intent);
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
	}

	/**
	 * 多图上传
	 * 
	 */
	class MyAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String res = null;
			boolean ok = true;
			try {
				UploadUtil uu = new UploadUtil();

				for (int i = 0; i < pictures.size(); i++) {
					System.out.println("fileName--->"
							+ pictures.get(i).getImagePath());

					res = uu.uploadFile(pictures.get(i).getImagePath(),
							commentId, userid, pictures.get(i).getName(),
							pictures.get(i).getIntroduce(), "2", params[0],
							"false");
					ok = ok && "true".equals(res);
					Thread.sleep(300);
				}

				for (int i = 0; i < pictures_env.size(); i++) {
					System.out.println("fileName_env--->"
							+ pictures_env.get(i).getImagePath());

					res = uu.uploadFile(pictures_env.get(i).getImagePath(),
							commentId, userid, pictures_env.get(i).getName(),
							pictures_env.get(i).getIntroduce(), "1", params[0],
							"false");
					ok = ok && "true".equals(res);
					Thread.sleep(300);
				}

				return ok ? res : "false";
			} catch (Exception e) {
				res = null;
				basetoast("图片上传失败");
			}

			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("true".equals(result)) {
				success_exit();
			} else {
				dialog.dismiss();
				basetoast("图片上传失败");
			}
		}
	}

	/**
	 * The score is doubled, and the shown value drops the fraction: 3.5 stars gives 7.0, displayed
	 * as a red "7" out of 10.
	 */
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating,
			boolean fromUser) {
		dp_score = rating * 2;

		rating_show.setText(Html.fromHtml("(<font color=\"#FF0000\">"
				+ (int) dp_score + "</font>/10分)"));
	}

	/**
	 * Resets the application-wide picture counter and stops autosave.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		fu.setPic_count(0);
		myhandler.removeCallbacks(runnable);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * Removing before posting keeps a single autosave timer across repeated resumes.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		myhandler.removeCallbacks(runnable);
		myhandler.postDelayed(runnable, 15000);
	}

	/**
	 * Autosave runs only while the screen is in the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

		myhandler.removeCallbacks(runnable);
	}

	// 下面是草稿相关方法
	private void loadhc() {
		boxcache_op op = new boxcache_op(context);
		String cache = op.cache_select(hcid);
		try {
			JSONObject obj = new JSONObject(cache);
			String s = "";
			s = obj.isNull("s_text") ? "" : obj.getString("s_text");
			dp_text.setText(s);
		} catch (Exception e) {
		}
	}

	// 删除草稿
	private void hcdel() {
		boxcache_op op = new boxcache_op(context);

		if (!StringUtil.isNullOrEmpty(hcid)) {
			op.cache_delete(hcid);
		}
	}

	// 创建草稿
	private void hc() {
		if (is_draft()) {
			boxcache_op op = new boxcache_op(context);
			Long tsLong = System.currentTimeMillis() / 1000;
			String ts = tsLong.toString();

			if (StringUtil.isNullOrEmpty(hcid)) {
				hcid = op.cache_add(dp_text.getText() + "", "2", ts, hdshopid,
						hcstr());
			} else {
				op.cache_update(hcid, dp_text.getText() + "", "2", ts,
						hdshopid, hcstr());
			}

			basetoast("已保存到草稿箱…");
		}
	}

	// 草稿存储代码
	private String hcstr() {
		String s_text = dp_text.getText() + "";
		String s = "";

		try {
			JSONObject obj = new JSONObject();

			obj.put("s_text", s_text);

			System.out.println("obj.toString()=>" + obj.toString());

			s = obj.toString();
		} catch (Exception e) {
		}

		return s;
	}

	/**
	 * A draft exists exactly when the editor holds non-empty text.
	 */
	public boolean is_draft() {
		if (StringUtil.isNullOrEmpty(dp_text.getText() + "")) {
			return false;
		} else {
			return true;
		}
	}

	/* start草稿相关 */

	int isstate = 1;
	Handler myhandler = new Handler();
	/**
	 * Saves the draft, resets isstate and reschedules itself every 15 seconds. If hc throws, the
	 * catch skips the reposting, so autosave stops until the next onResume.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				hc(); // 草稿
				isstate = 1;
				myhandler.postDelayed(this, 15000);
			} catch (Exception ex) {
			}
		}
	};
	/* end草稿相关 */
}
