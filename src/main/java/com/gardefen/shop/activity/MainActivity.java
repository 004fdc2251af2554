/*
 * Hosts the app's five-tab home screen and the startup checks around it. onCreate builds a tinted
 * status bar and the tab fragments, then starts network calls for a version check, a new-book
 * dialog, a daily reward notice and device-token registration, each skipped when no network is
 * available. A version mismatch leads through a storage-permission check to downloadAsyncTask,
 * which streams the package to external storage and reports progress through the handler field.
 * installApp opens the installer only when the file's package name and signatures match this app.
 * finish asks for confirmation when this activity is the task root.
 */
package com.gardefen.shop.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gardefen.onekeyshare.OnekeyShare;
import com.gardefen.platform.base.BaseApplication;
import com.gardefen.platform.utils.HttpUtil;
import com.gardefen.platform.utils.SvoUtil;
import com.gardefen.reader.R;
import com.gardefen.shop.common.CommonProgressDialog;
import com.gardefen.shop.common.CustomDialog;
import com.gardefen.shop.common.StudyLogManager;
import com.gardefen.shop.fragment.ExchangeFragment;
import com.gardefen.shop.fragment.FindFragment;
import com.gardefen.shop.fragment.LaunchFirstFragment;
import com.gardefen.shop.fragment.LaunchSecondFragment;
import com.gardefen.shop.fragment.LeftTypeFragment;
import com.gardefen.shop.fragment.MineFragment;
import com.gardefen.shop.fragment.StudyCenterFragment;
import com.gardefen.shop.util.Constant;
import com.gardefen.shop.util.DataCleanManager;
import com.gardefen.shop.util.FileUtil;
import com.gardefen.shop.util.NetStateUtil;
import com.gardefen.shop.util.PreferenceUtil;
import com.gardefen.shop.util.ToolUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mob.MobSDK;
import com.umeng.analytics.MobclickAgent;

import flexjson.JSONDeserializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.geometerplus.android.fbreader.library.SQLiteBooksDatabase;
import org.geometerplus.zlibrary.core.sqliteconfig.ZLSQLiteConfig;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import zhy.com.highlight.HighLight;
import zhy.com.highlight.interfaces.HighLightInterface;
import zhy.com.highlight.position.OnCenterPosCallback;
import zhy.com.highlight.shape.CircleLightShape;

public class MainActivity extends FragmentActivity
		implements EasyPermissions.PermissionCallbacks {

	RadioButton tabFind;
	RadioButton tabBookType;
	RadioButton tabMyStudy;
	RadioButton tabExchange;
	RadioButton tabMine;

	private CommonProgressDialog progressDialog;

	//当前显示的Fragment
	private int mIndex;
	/**
	 * Holds the tab pages in tab order: find, book type, study, exchange, mine. setIndexSelected
	 * uses each tab index directly as an index into this array.
	 */
	private Fragment[] mFragments;


	private static final String FILE_PATH = Environment.getExternalStorageDirectory() + "/";
	private static final String FILE_NAME = FILE_PATH + "gardeFenReader.apk";

	// 安装Apk Token
	private static final int INSTALL_TOKEN = 1;
	/**
	 * Set to true in showDownloadDialog(String, String) when the update is not forced, and never
	 * set back to false within this class.
	 */
	private Boolean isCancelable = false;

	private String apk_path = "http://www.reading-shop.example/upload/androidapp/gardeFenReader.apk";

	private HighLight mHightLight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); //设置屏幕固定竖屏
		MobSDK.init(this);

		Window window = getWindow();
		// A translucent status bar lets the layout draw under it, so the gray view added below
		// fills that strip with a solid colour.
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		ViewGroup decorView = (ViewGroup)window.getDecorView();
		View statusBarView = new View(window.getContext());
		// The view is exactly as tall as the status bar and gravity TOP pins it to the top of the
		// decor view.
		int statusBarHeight = ToolUtil.getStatusBarHeight(window.getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				statusBarHeight);
		lp.gravity = Gravity.TOP;
		statusBarView.setLayoutParams(lp);
		statusBarView.setBackgroundColor(Color.LTGRAY);
		decorView.addView(statusBarView);

		BaseApplication.getInstance().addActivity(this);

		// The books database must exist before the fragments are created, because they may read
		// it.
		initBooksDataBase();
		initFragment();
		initTabClickListener();


		String index = this.getIntent().getStringExtra("index");
		// The "index" extra picks the starting tab. Only the strings "0" to "4" are honoured; a
		// missing or other value keeps the tab that initFragment selected.
		if("0".equals(index)) {
			setIndexSelected(0);
		} else if("1".equals(index)) {
			setIndexSelected(1);
		} else if("2".equals(index)) {
			setIndexSelected(2);
		} else if("3".equals(index)) {
			setIndexSelected(3);
		} else if("4".equals(index)) {
			setIndexSelected(4);
		}

		checkVersion();
		// Posting to a handler delays the external-cache cleanup until after onCreate and the
		// first queued work have run, so startup is not held up.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				DataCleanManager.cleanExternalCache(MainActivity.this);
			}
		});

		//非首次打开APP时加载新书，首次打开时展示引导
		if("0".equals(PreferenceUtil.getString(this, Constant.FIRST_INSTALL_APP))) {
			initPopView();
		} else {
			showNextTipViewOnCreated();
		}
		PreferenceUtil.putString(this, Constant.FIRST_INSTALL_APP, "0");

		String preDate = PreferenceUtil.getString(this, "CURRENT_DATE_SHOW");
		String currentDate = ToolUtil.getCurrentDate();
		// The stored date is rewritten on every launch, so loadEarnMoney runs at most once per
		// calendar day. For example, a second launch on the same day finds matching strings and
		// skips it.
		if(!currentDate.equals(preDate)) {
			loadEarnMoney();
		}
		PreferenceUtil.putString(this, "CURRENT_DATE_SHOW", currentDate);

		saveToken();
	}

	private void initPopView() {
		// Users who are not logged in get the launch dialog and never reach the new-book check.
		if(!"1".equals(PreferenceUtil.getString(this, "user_islogin"))) {
			new LaunchFirstFragment().show(getFragmentManager(), "launchFirstDialog");
			return;
		}
		// Callers reach this method only after the flag has already been read as "0", so this
		// check passes whenever it is evaluated here.
		if("0".equals(PreferenceUtil.getString(this, Constant.FIRST_INSTALL_APP))) {
			loadNewBookList();
		}
	}

	private void loadNewBookList() {
		if(!NetStateUtil.isNetworkAvailable(this)) return;
		String url="http://www.reading-shop.example/app/book_getRecentBookList.action";
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					Object message = response.get("err_msg");
					// A response counts only when err_msg is exactly "success". Any missing key or
					// parse error falls into the empty catch, and no dialog is shown.
					if("success".equals(message)) {
						JSONDeserializer<List<Map<String, Object>>> deserializer = new JSONDeserializer<>();
						final List<Map<String, Object>> list = deserializer.deserialize(response.get("dataList").toString());
						if(list != null && list.size() > 0){
							// Only the first entry's pubDate is compared and stored, but the
							// dialog receives the whole list.
							final Map<String, Object> map = list.get(0);
							final String lastPubDate = PreferenceUtil.getString(MainActivity.this, Constant.NEW_BOOK_DATE);
							String newPubDate = (String) map.get("pubDate");
							// With no stored date the dialog always shows. Otherwise it shows only
							// when the stored string sorts lexicographically before the new one.
							// For example, a stored "0405" against a new "0412" shows the dialog,
							// while an equal value does not. A null pubDate makes compareTo throw,
							// which the catch swallows.
							if(lastPubDate == null) {
								FragmentManager fm = getSupportFragmentManager();
								LaunchSecondFragment newBookListDialog = new LaunchSecondFragment();
								newBookListDialog.setBookList(list);
								newBookListDialog.show(fm, "newBookListDialog");
								PreferenceUtil.putString(MainActivity.this, Constant.NEW_BOOK_DATE, newPubDate);
							} else if(lastPubDate.compareTo(newPubDate) < 0) {
								FragmentManager fm = getSupportFragmentManager();
								LaunchSecondFragment newBookListDialog = new LaunchSecondFragment();
								newBookListDialog.setBookList(list);
								newBookListDialog.show(fm, "newBookListDialog");
								PreferenceUtil.putString(MainActivity.this, Constant.NEW_BOOK_DATE, newPubDate);
							}

						}
					}
				} catch(Exception e) {

				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);

			}

		});
	}

	private void initBooksDataBase() {
		// Constructing the database is done only when no instance exists yet, so a second
		// MainActivity reuses the existing one.
		if (SQLiteBooksDatabase.Instance() == null) {
			new SQLiteBooksDatabase(this, "LIBRARY");
		}
	}



	private void initFragment() {

		tabFind = (RadioButton) findViewById(R.id.id_tab_find);
		tabBookType = (RadioButton) findViewById(R.id.id_tab_booktype);
		tabMyStudy = (RadioButton) findViewById(R.id.id_tab_mystudy);
		tabExchange = (RadioButton) findViewById(R.id.id_tab_exchange);
		tabMine = (RadioButton) findViewById(R.id.id_tab_mine);

		Fragment findFragment = new FindFragment();
		Fragment bookTypeFragment = new LeftTypeFragment();
		Fragment myStudyFragment = new StudyCenterFragment();
		Fragment exchangeFragment = new ExchangeFragment();
		Fragment mineFragment = new MineFragment();

		mFragments = new Fragment[]{
				findFragment,
				bookTypeFragment,
				myStudyFragment,
				exchangeFragment,
				mineFragment
		};
		// Only the first page is added up front; setIndexSelected adds the others lazily the first
		// time their tab is chosen.
		FragmentManager fm = getSupportFragmentManager();
		//添加显示第一个fragment
		fm.beginTransaction()
				.add(R.id.main_top_bar, findFragment)
				.commit();
		// mIndex starts at 0, so this call returns at its first check and leaves the tab's checked
		// state to the layout.
		setIndexSelected(0);
	}

	private void initTabClickListener() {

		tabFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                setIndexSelected(0);
			}
		});

		tabBookType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                setIndexSelected(1);
			}
		});

		tabMyStudy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                setIndexSelected(2);
			}
		});

		tabExchange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                setIndexSelected(3);
			}
		});

		tabMine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                setIndexSelected(4);
			}
		});
	}

	public void setIndexSelected(int index) {

		// Choosing the tab that is already showing does nothing, which also avoids an empty
		// transaction.
		if (mIndex == index) {
			return;
		}

		// The radio button is checked here as well as in the click path, so that selections made
		// in code, such as from the intent extra, also update the tab bar.
		switch (index) {
			case 0:
				tabFind.setChecked(true);
				break;
			case 1:
				tabBookType.setChecked(true);
				break;
			case 2:
				tabMyStudy.setChecked(true);
				break;
			case 3:
				tabExchange.setChecked(true);
				break;
			case 4:
				tabMine.setChecked(true);
				break;

			default:
				tabMyStudy.setChecked(true);
				break;
		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();

		// The previous page is hidden rather than removed, so each fragment keeps its state across
		// tab switches.
		fragmentTransaction.hide(mFragments[mIndex]);

		// A fragment not yet added is added to the same container as the first page; afterwards it
		// is only shown.
		if (!mFragments[index].isAdded()) {
			fragmentTransaction
					.add(R.id.main_top_bar, mFragments[index]).show(mFragments[index]);
		} else {
			fragmentTransaction.show(mFragments[index]);
		}

		fragmentTransaction.commit();
		// mIndex is updated only after commit, so the next call hides the page that is showing
		// now.
		mIndex = index;

	}

	/**
	 * 检查更新
	 */
	public void checkVersion() {
		if(!NetStateUtil.isNetworkAvailable(this)) return;
		String url = "http://www.reading-shop.example/app/user_checkUpdate.action";
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					String message = response.getString("err_msg");
					if("success".equals(message)) {
						int ver_code = SvoUtil.getVersion(MainActivity.this);
						String verCode = response.getString("verCode");
						// Any difference triggers the dialog, not only a newer server version. For
						// example, installed 12 with server "13" or "11" both prompt. A
						// non-numeric verCode throws inside Integer.valueOf and is silently
						// caught.
						if(ver_code != Integer.valueOf(verCode)) {
							String verCodeMess = response.getString("verCodeMess");
							String isForce = response.getString("isForce");
							showDownloadDialog(isForce, verCodeMess);
						}
					}
				} catch(Exception e) {

				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);

			}

		});
	}




	private void saveToken() {
		if (!NetStateUtil.isNetworkAvailable(this)) {
			return;
		}

		RequestParams params = new RequestParams();
		String deviceToken = PreferenceUtil.getString(this, "deviceToken");
		// Registration needs both a stored device token and a logged-in member id; if either is
		// null or empty, nothing is sent.
		if (deviceToken == null || "".equals(deviceToken)) {
			return;
		}
		String memberid = PreferenceUtil.getString(this, "user_memberid");
		if (memberid == null || "".equals(memberid)) {
			return;
		}
		// The request carries the OS release, the fixed platform "android", the device model, the
		// member id and the device token.
		params.put("sv", android.os.Build.VERSION.RELEASE);
		params.put("os", "android");
		params.put("pm", Build.MODEL);
		params.put("mid", memberid);
		params.put("dt", deviceToken);
		String url = "http://www.reading-shop.example/app/jpush.action";
		HttpUtil.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
			}
		});
	}

	/**
	 * Request code for the storage permission. onPermissionsGranted compares against it to decide
	 * whether to start the download.
	 */
	private final static int RC_STORAGE_PERM = 456;

	private void showDownloadDialog(String isForce, String message) {
		// Only isForce equal to "1" makes the update mandatory. Any other value, including null,
		// adds the cancel button and makes the dialog cancelable.
		if(!"1".equals(isForce)) isCancelable = true;
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder
				.setType("info")
				.setTitle("发现新版本")
				.setMessage(message)
				.setNegativeButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The download writes to external storage, so the permission is checked
						// first. If it is missing, the request's result arrives in
						// onRequestPermissionsResult, and onPermissionsGranted then starts the
						// download.
						if (hasStoragePermission()) {
							showDownloadDialog();
						} else {
							EasyPermissions.requestPermissions(MainActivity.this, getString(R.string.rationale_ask),
									RC_STORAGE_PERM, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						}
					}
				});
		if(isCancelable) {
			builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}

		CustomDialog dlg = builder.create(isCancelable);
		dlg.show();
	}

	public void shareBook(Map<String, Object> map) {
		String url = "http://www.reading-shop.example/m/book/detail?from=share&id=" + map.get("bookID");
		OnekeyShare oks = new OnekeyShare();
		//关闭sso授权
		oks.disableSSOWhenAuthorize();

		// 标题
		oks.setTitle((String) map.get("bookName"));
		// 标题的网络链接
		oks.setTitleUrl(url);
		// 分享文本
		String text = (String)map.get("summary");
		// The summary holds HTML entities and line tags. They are turned into spaces and CRLF line
		// breaks so the share text reads as plain text.
		text = text.replaceAll("&nbsp;", "  ");
		text = text.replaceAll("<br>", "\r\n");
		oks.setText(text);
		// 分享网络图片
		oks.setImageUrl("http://www.reading-shop.example"+map.get("coverImgPath"));
		// 分享链接
		oks.setUrl(url);

		// 启动分享GUI
		oks.show(this);
	}

	public void viewBook(Map<String, Object> map) {
		Intent intent = new Intent();
		// BookDetailActivity receives the book id as the "bookId" extra, cast from the map's
		// "bookID" value.
		intent.putExtra("bookId", (String)map.get("bookID"));
		intent.setClass(MainActivity.this, BookDetailActivity.class);
		startActivity(intent);


		//设置跳转动画
		int enter = R.anim.umeng_fb_slide_in_from_right;
		int exit = R.anim.umeng_fb_slide_out_from_left;
		// This must run right after startActivity to replace the default transition for this
		// navigation.
		overridePendingTransition(enter, exit);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This removes the activity from the application-wide list it joined in onCreate.
		BaseApplication.getInstance().finishActivity(this); // 将当前activity从管理器中移除
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}


	/**
	 * This handler is created during activity construction on the main thread, so messages sent
	 * from the download's background thread are handled on the UI thread. Message what 0 sets the
	 * maximum only; what 1 sets progress from arg2 and the maximum from arg1.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
					case 0:
						progressDialog.setMax(msg.arg1);
						break;
					case 1:
						progressDialog.setProgress(msg.arg2);
						progressDialog.setMax(msg.arg1);
						break;
					default:
						break;
				}
			}
			return false;
		}
	});

	/**
	 * 显示下载对话框
	 */
	public void showDownloadDialog() {
		// A new dialog is created for each download, and handler and downloadAsyncTask use
		// whichever dialog this field holds at the time.
		progressDialog = new CommonProgressDialog(MainActivity.this);

		progressDialog.setMessage("正在下载APP，请稍候...");
		progressDialog.setCanceledOnTouchOutside(false);
		// 水平进度条样式
		progressDialog.setProgressStyle(1);
		progressDialog.setProgress(0);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();

		// The task runs off the UI thread and hands its result back to onPostExecute.
		new downloadAsyncTask().execute();
	}

	/**
	 * 下载文件异步任务
	 */
	private class downloadAsyncTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		/**
		 * On success this returns 1; on any exception it returns null, which onPostExecute turns
		 * into a failure toast.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			URL url;
			HttpURLConnection connection = null;
			InputStream input = null;
			FileOutputStream output = null;
			try {
				url = new URL(HttpUtil.resolve(apk_path));
				connection = (HttpURLConnection) url.openConnection();
				input = connection.getInputStream();
				// getContentLength is -1 when the server sends no length, and that value is passed
				// on as the progress maximum.
				long length = connection.getContentLength();
				File file = new File(FILE_PATH);
				if (!file.exists()) {
					file.mkdir();
				}
				output = new FileOutputStream(new File(FILE_NAME));
				// The 1 MiB buffer means each loop pass can report up to that many bytes of
				// progress.
				byte buffer[] = new byte[1*1024*1024];
				int read = -1;
				long progress = 0;
				Message message = new Message();
				message.what = 0;
				message.arg1 = (int) length;
				message.arg2 = 0;
				// The first message only sets the maximum. After that, each chunk written sends
				// the running total. For example, two reads of 1048576 and 500 bytes send progress
				// 1048576 and then 1049076.
				handler.sendMessage(message);
				while ((read = input.read(buffer)) != -1) {
					output.write(buffer, 0, read);
					progress += read;
					Message message2 = new Message();
					message2.what = 1;
					message2.arg1 = (int) length;
					message2.arg2 = (int) progress;
					handler.sendMessage(message2);
				}
				output.flush();
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Streams are closed and the connection dropped on both paths, before the method
				// returns its result.
				if (output != null) {
					try {
						output.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			progressDialog.setProgress(values[0]);
		}
		@Override
		protected void onPostExecute(Integer integer) {
			progressDialog.dismiss();
			// The file is handed to the installer only when doInBackground returned a non-null
			// value.
			if (integer == null) {
				Toast.makeText(MainActivity.this, "下载失败，请检查网络后重试", Toast.LENGTH_LONG).show();
				return;
			}
			installApp();
		}
	}

	private boolean hasStoragePermission() {
		return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// EasyPermissions handles the request result.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		Toast.makeText(this, "授权成功", Toast.LENGTH_LONG).show();

		// ZLSQLiteConfig is constructed on every grant, whatever the request code; only the
		// storage request starts the download.
		new ZLSQLiteConfig(this);
		if(requestCode == RC_STORAGE_PERM) {
			showDownloadDialog();
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {

		// A plain denial does nothing. Only a permanent denial shows the dialog that points the
		// user to this app's system settings page.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			showPermissionConfirmDlg();
		}
	}

	private void showPermissionConfirmDlg() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder
				.setType("info")
				.setTitle("提示信息")
				.setMessage("您禁止授权，将不能下载最新版本到您的手机")
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// The "package" URI with this app's name opens the details page for this app
				// rather than the general settings list.
				intent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivity(intent);
			}
		});
		CustomDialog dlg = builder.create();
		dlg.show();
	}

	private void installApp() {

		File appFile = new File(FILE_NAME);
		// A missing file, for example after a failed download, is ignored quietly.
		if (!appFile.exists()) {
			return;
		}
		// A file whose package name or signatures differ from the installed app is deleted instead
		// of being installed.
		if (!isSignedAsThisApp(appFile)) {
			appFile.delete();
			return;
		}
		// The file is shared through a content URI from the named FileProvider authority. The
		// read-grant flag below lets the installer open it.
		Uri fileUri = FileUtil.getUri(this, "com.gardefen.reader.fileprovider", appFile);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
		startActivity(intent);

	}

	private boolean isSignedAsThisApp(File apkFile) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// getPackageArchiveInfo returns null for a file it cannot parse as a package, and that
			// counts as a mismatch.
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Both signature arrays must be present, non-empty and equal element by element in
			// order. Any exception, such as the package not being found, returns false.
			return archive.signatures != null && archive.signatures.length > 0
					&& installed.signatures != null
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			return false;
		}
	}


	/**
	 * This exposes the index of the tab that is showing, as last set by setIndexSelected.
	 */
	public int getMIndex() {
		return mIndex;
	}

	private void loadEarnMoney() {
		if(!NetStateUtil.isNetworkAvailable(MainActivity.this)) return;
		String isLogin = PreferenceUtil.getString(MainActivity.this, "user_islogin");
		// The request is skipped for logged-out users, since it needs the stored member id in the
		// query string.
		if(!"1".equals(isLogin)) return;
		String user_memberid = PreferenceUtil.getString(this, "user_memberid");
		String url="http://www.reading-shop.example/app/jstudy_getEarnMoney.action?memberID="+user_memberid;
		HttpUtil.get(url, null, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				try {
					String message = response.getString("err_msg");
					if("success".equals(message)){
						int money = response.getInt("money");
						// A zero or negative amount shows nothing; only a positive reward opens
						// the dialog.
						if(money > 0) {
							showEarnMoneyDialog(money);
						}
					}
				} catch(Exception e) {

				}
			}

			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);

			}

		});
	}
	private void showEarnMoneyDialog(int money) {

		String info = "昨日学习奖学金" + money + "书币已到账，请在“我的”中查看书币余额";
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder
				.setType("info")
				.setTitle("提示信息")
				.setMessage(info)
				.setPositiveButton("查看书币", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both buttons only dismiss the dialog; neither one navigates elsewhere.
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		CustomDialog dlg = builder.create();
		dlg.show();
	}

    @Override
    public void finish() {
        // Only the last activity in the task asks for confirmation. Inner activities close at once
        // through super.finish().
        if(isTaskRoot()) {
            // Study time is stored in milliseconds, and integer division rounds down to whole
            // minutes. For example, 150000 ms shows as 2.
            long length = StudyLogManager.getTodayStudyTime(this).getTimeLength();
            String info = "今日累计已学习约" + length/(60 * 1000) + "分钟，继续加油！" +
                    "学习可以赚书币，具体规则请在“我的书架-学习赚书币”中查看";
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder
                    .setType("info")
                    .setTitle("提示信息")
                    .setMessage(info)
                    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Confirming calls _tfinish, which skips this override's dialog so the
                    // activity actually closes.
                    _tfinish();
                }
            });
            CustomDialog dlg = builder.create();
            dlg.show();
        } else {
            super.finish();
        }
    }

    public void _tfinish() {
        // This calls the framework finish directly, bypassing the confirmation in finish().
        super.finish();
    }

	/**
	 * 首次进入APP，展示帮助说明
	 */
	public void showNextTipViewOnCreated() {
		// autoRemove(false) together with the click callback calling next() keeps the overlay
		// until the user has stepped through each highlight.
		mHightLight = new HighLight(this)
				.autoRemove(false)
				.enableNext()
				.setOnLayoutCallback(new HighLightInterface.OnLayoutCallback() {
					@Override
					public void onLayouted() {
						mHightLight.addHighLight(R.id.id_tab_mystudy
								, R.layout.guide_info_mystudy, new OnCenterPosCallback(150), new CircleLightShape())
								.addHighLight(R.id.id_tab_exchange, R.layout.guide_info_exchange,
										new OnCenterPosCallback(150), new CircleLightShape())
								.addHighLight(R.id.id_tab_mine, R.layout.guide_info_mine,
										new OnCenterPosCallback(150), new CircleLightShape());
						mHightLight.show();
					}
				}).setClickCallback(new HighLightInterface.OnClickCallback() {
					@Override
					public void onClick() {
						mHightLight.next();
					}
				});
	}

}
