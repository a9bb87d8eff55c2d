/*
 * Shows the apps for one age range, fetched as JSON from a web API, and lets the user open,
 * download, pause, resume or install each one from its list row. init() loads the installed
 * package list and the server's app list, then marks each App as installed or linked to an
 * existing DownloadInfo before handing the list to AppAdapter. Each row's view holder turns that
 * App state plus the live download state into the button label, colour and progress bar, and its
 * click handler acts on the same branches. Download callbacks and onResume() both lead back to
 * holder refreshes, and reloadApps() updates the same list object the adapter already holds.
 */
package cn.garnevel.welvono;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.welvono.constants.Constants;
import info.hoang8f.widget.FButton;
import com.daimajia.numberprogressbar.NumberProgressBar;
import cn.garnevel.welvono.app.PalApplication;
import cn.garnevel.welvono.core.App;
import cn.garnevel.welvono.core.DownloadInfo;
import cn.garnevel.welvono.core.DownloadManager;
import cn.garnevel.welvono.core.DownloadService;
import cn.garnevel.welvono.utils.MD5Util;
import cn.garnevel.welvono.utils.JsonUtil;

import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppAgeClassActivity extends Activity {
	/**
	 * Extra key under which the tapped App is put, as a Serializable, for AppDetailActivity.
	 */
	public static final String SER_KEY = "cn.garnevel.ser";
	private Context mContext;
	private List<App> apps;
	private int ageId;
	/**
	 * Static, and replaced by both init() and reloadApps(); rows count as installed when an App's
	 * package name equals one of these entries.
	 */
	private static List<PackageInfo> packages;
	private AppAdapter appAdapter;
	private PalApplication application;
	@ViewInject(R.id.text_null)
	TextView noAppsText;
	@ViewInject(R.id.back)
	ImageView back;
	@ViewInject(R.id.age_ranges)
	TextView ageRangesText;
	@ViewInject(R.id.app_list)
	ListView appList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_age_class);
		ViewUtils.inject(this);
		mContext = this;
		application = (PalApplication) mContext.getApplicationContext();
		Intent intent = getIntent();
		// Falls back to -1 when the launching intent carries no age id; the value is appended to
		// the request URL as is.
		ageId = intent.getIntExtra("ageid", -1);
		String ageText = intent.getStringExtra("agetext");
		ageRangesText.setText(ageText + "岁");
		
		ActionBar actionBar = getActionBar();
		Drawable LinearActionbarDrawable = getResources().getDrawable(R.drawable.actionbar_gradient);
		actionBar.setBackgroundDrawable(LinearActionbarDrawable);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setLogo(R.drawable.actionbar_logo);
		init();
	}
	@OnClick(R.id.back)
	private void backClicked(View v){
		finish();
	}
	private void init(){
		apps = new ArrayList<App>();
		packages = mContext.getPackageManager().getInstalledPackages(
				0);

		HttpUtils http = new HttpUtils();
		// Lets the library retry the list request up to 10 times before onFailure runs.
		http.configRequestRetryCount(10);
		// The URL is the age endpoint plus the id, so ageId 3 requests ".../apps/ageid/3".
		http.send(HttpRequest.HttpMethod.GET, Constants.APP_LIST_INVOKER_API_WITH_AGE + ageId,
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String jsonString = responseInfo.result;
						apps = JsonUtil.fromJson(jsonString,
								new TypeToken<List<App>>() {
								}.getType());
						if (apps == null) {
							// Passing a null error reuses the failure branch, so an unparsable
							// body shows the empty-list text just as a network error does.
							onFailure(null, jsonString);
							return;
						}
						// Only the first DownloadInfo whose app id matches is linked, and its
						// position is stored so rows can later fetch it with
						// getDownloadInfo(index).
						for (int i = 0; i < apps.size(); i++) {
							App app = apps.get(i);

							DownloadManager downloadManager = DownloadService
									.getDownloadManager(mContext);
							for (int k = 0; k < downloadManager
									.getDownloadInfoListCount(); k++) {
								DownloadInfo temp = downloadManager
										.getDownloadInfo(k);
								if (temp.getAppId() == app.getId()) {
									app.setHasDownloadInfo(true);
									app.setDownloadInfoIndex(k);
									break;
								}
							}
							for (int j = 0; j < packages.size(); j++) {
								PackageInfo packageInfo = packages.get(j);
								String packageName = packageInfo.packageName;
								if (null != app.getPackageName()
										&& app.getPackageName().equals(
												packageName)) {
									app.setInstalled(true);
								}
								apps.set(i, app);
							}
						}
						// The adapter keeps this same list object, so later in-place changes to it
						// show up after a notify call.
						appAdapter = new AppAdapter(mContext, apps);
						appList.setAdapter(appAdapter);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						Log.i("APP列表", "读取失败: " + msg);
						noAppsText.setVisibility(View.VISIBLE);
					}
				});
	}

	public class AppAdapter extends BaseAdapter {
		private Context mContext;
		private List<App> apps;
		private DownloadManager downloadManager;
		/**
		 * Set on every getView call to the row just bound; the download callback falls back to it
		 * when it has no user tag.
		 */
		private AgeClassAppViewHolder holder;

		public AppAdapter(Context context, List<App> data) {
			mContext = context;
			apps = data;
			downloadManager = DownloadService.getDownloadManager(mContext);
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public App getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = null;
			App app = getItem(position);

			// A new row inflates the layout and injects views into a fresh holder once; a recycled
			// row keeps its holder and only rebinds it to the App at this position.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.app_item, null);
				holder = new AgeClassAppViewHolder(app);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				holder.refresh();
			} else {
				holder = (AgeClassAppViewHolder) convertView.getTag();
				holder.update(app);
			}
			return convertView;
		}

		public class AgeClassAppViewHolder {

			@ViewInject(R.id.app_card)
			RelativeLayout app_card;
			@ViewInject(R.id.app_name)
			TextView app_name;
			@ViewInject(R.id.app_icon)
			ImageView app_icon;
			@ViewInject(R.id.app_apk_size)
			TextView app_apk_size;
			@ViewInject(R.id.app_download_times)
			TextView app_download_times;
			@ViewInject(R.id.app_breif_description)
			TextView app_breif_description;
			@ViewInject(R.id.functional_btn)
			FButton functional_btn;
			@ViewInject(R.id.download_progress)
			NumberProgressBar download_progress;
			private App app;

			/**
			 * One BitmapUtils per holder, showing the preloading drawable until the icon from
			 * app.getIcon_Path() arrives.
			 */
			BitmapUtils bitmapUtils;

			public AgeClassAppViewHolder(App ap) {
				app = ap;
				bitmapUtils = new BitmapUtils(mContext);
				bitmapUtils.configDefaultLoadingImage(R.drawable.preloading);
			}

			public void update(App ap) {
				app = ap;
				refresh();
			}

			/**
			 * Branch order matters: installed wins over any download record, and only apps with
			 * neither get the plain download button.
			 */
			public void refresh() {
				Log.i("chouchou", "里面refresh");
				app_name.setText(app.getName());
				bitmapUtils.display(app_icon, app.getIcon_Path());
				app_apk_size.setText(application.formatSize(app.getApk_Size()));
				app_download_times.setText(app.getDownloadTimes() + "");
				app_breif_description.setText(app.getBreifDescription());
				if (app.isInstalled()) {
					functional_btn.setText("打开");
					functional_btn
							.setButtonColor(getResources().getColor(
									R.color.fbutton_color_open_green));
					download_progress.setVisibility(View.INVISIBLE);
					app_breif_description.setVisibility(View.VISIBLE);
				} else if (app.isHasDownloadInfo()) {
					DownloadInfo downloadInfo = downloadManager
							.getDownloadInfo(app.getDownloadInfoIndex());
					HttpHandler.State state = downloadInfo.getState();
					download_progress.setVisibility(View.VISIBLE);
					app_breif_description.setVisibility(View.INVISIBLE);
					switch (state) {
					case WAITING:

					case STARTED:

					case LOADING:
						functional_btn.setText("暂停");
						functional_btn.setButtonColor(getResources().getColor(
								R.color.fbutton_color_pause_grey));
						// Guards the division when the length is still unknown; with progress 512
						// of 2048 the bar gets 512*100/2048 = 25.
						if (downloadInfo.getFileLength() > 0) {
							download_progress
									.setProgress((int) (downloadInfo
											.getProgress() * 100 / downloadInfo
											.getFileLength()));
							Log.i("chouchou",
									"进度更新：" + download_progress.getProgress());
						} else {
							download_progress.setProgress(0);
						}
						Log.i("PAL", "进度：" + downloadInfo.getProgress() + " 文件大小："
								+ downloadInfo.getFileLength());

						break;
					// A stopped download keeps its partial progress on the bar and offers to
					// continue.
					case CANCELLED:
						functional_btn.setText("继续");
						functional_btn.setButtonColor(getResources().getColor(
								R.color.fbutton_color_resume_grey));
						if (downloadInfo.getFileLength() > 0) {
							download_progress
									.setProgress((int) (downloadInfo
											.getProgress() * 100 / downloadInfo
											.getFileLength()));
						} else {
							download_progress.setProgress(0);
						}
						break;
					// A finished download hides the bar and brings the description back, offering
					// installation.
					case SUCCESS:
						functional_btn.setText("安装");
						functional_btn.setButtonColor(getResources().getColor(
								R.color.fbutton_color_install_green));
						app_breif_description.setVisibility(View.VISIBLE);
						download_progress.setVisibility(View.INVISIBLE);
						break;
					default:
						break;
					}

					// Asks the whole list to redraw, so other visible rows also pick up new
					// download states.
					appAdapter.notifyDataSetChanged();
				} else {
					functional_btn.setText("下载");
					functional_btn.setButtonColor(getResources().getColor(
							R.color.fbutton_color_download_pink));
					download_progress.setVisibility(View.INVISIBLE);
				}
			}

			@OnClick(R.id.app_card)
			private void clickcard(View v) {
				Intent mIntent = new Intent(mContext, AppDetailActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable(SER_KEY, app);
				mIntent.putExtras(mBundle);
				mContext.startActivity(mIntent);
			}
			/**
			 * Uses the same branch order as refresh(), so each action matches the label the button
			 * shows.
			 */
			@OnClick(R.id.functional_btn)
			private void click(View v) {
				if (app.isInstalled()) {
					application.openApp(app.getPackageName());
				} else if (app.isHasDownloadInfo()) {
					DownloadInfo downloadInfo = downloadManager
							.getDownloadInfo(app.getDownloadInfoIndex());
					HttpHandler.State state = downloadInfo.getState();
					switch (state) {
					// WAITING, STARTED and LOADING fall through to one case, so any active
					// download is stopped.
					case WAITING:
					case STARTED:
					case LOADING:
						try {
							downloadManager.stopDownload(downloadInfo);
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
						break;
					// A failed or cancelled download is resumed with a new callback whose weak
					// reference to this holder lets the holder be collected while the download
					// goes on.
					case FAILURE:
					case CANCELLED:
						try {
							AgeClassAppListDownloadRequestCallBack callback = 
									new AgeClassAppListDownloadRequestCallBack();
							callback.setRate(Constants.DOWLOAD_PROGRESS_REFRESH_RATE); // 设置进度刷新频率 ms
							callback.setUserTag(new WeakReference<AgeClassAppViewHolder>(this));
							downloadManager.resumeDownload(downloadInfo, callback);
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
						appAdapter.notifyDataSetChanged();
						break;
					case SUCCESS:
						application.installNewApk(downloadInfo.getFileSavePath());
					default:
						break;
					}
				} else {
					try {
						// The APK size is multiplied by 1024 before the free-space check.
						if (application.canDownload(app.getApk_Size() * 1024)) {
							// The file name comes from the MD5 of the app id, so a given app
							// always downloads to the same path and a partial file can be
							// continued.
							String target = Constants.APK_DOWNLOAD_LOCATION
									+ MD5Util.MD5(String.valueOf(app.getId())) + "_pal.apk";
							AgeClassAppListDownloadRequestCallBack callback = new AgeClassAppListDownloadRequestCallBack();
							callback.setRate(Constants.DOWLOAD_PROGRESS_REFRESH_RATE); // 设置进度刷新频率 ms
							callback.setUserTag(new WeakReference<AgeClassAppViewHolder>(this));
							downloadManager.addNewDownload(
									app.getId(),
									app.getApk_Path(), app.getName(), target,
									true, // 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时将从新下载。
									false, // 如果从请求返回信息中获取到文件名，下载完成后自动重命名。
									app.getIcon_Path(),
									callback);
							// addNewDownload does not return the entry, so the list is scanned for
							// the app id to record its index, count the download and show the new
							// count at once.
							for (int i = 0; i < downloadManager
									.getDownloadInfoListCount(); i++) {
								DownloadInfo temp = downloadManager
										.getDownloadInfo(i);
								if (temp.getAppId() == app.getId()) {
									app.setHasDownloadInfo(true);
									app.setDownloadInfoIndex(i);
									application.addDownloadTimes(app.getId());
									app.setDownloadTimes(app.getDownloadTimes() + 1);
									break;
								}
							}
											
						} else {
							Toast.makeText(mContext, "下载空间不足，请清理空间后再试", Toast.LENGTH_SHORT).show();
						}

					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
				}
				// Refreshing here updates the label straight after the click, before any download
				// callback arrives.
				refresh();
			}
		}

		/**
		 * Every download event (start, progress, success, failure, cancel) redraws the holder tied
		 * to this download.
		 */
		private class AgeClassAppListDownloadRequestCallBack extends RequestCallBack<File> {

			@SuppressWarnings("unchecked")
			private void refreshListItem() {
				// With no user tag the adapter's most recently bound holder is refreshed, which
				// need not be the row that started the download.
				if (userTag == null) {
					AppAdapter.this.holder.refresh();
				} else {
					WeakReference<AgeClassAppViewHolder> tag = (WeakReference<AgeClassAppViewHolder>) userTag;
					// The weak reference may already be cleared, in which case there is no row
					// left to refresh.
					AgeClassAppViewHolder holder = tag.get();
					if (holder != null) {
						holder.refresh();
					}
				}
			}

			@Override
			public void onStart() {
				refreshListItem();
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
				refreshListItem();
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseInfo) {
				refreshListItem();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				refreshListItem();
			}

			@Override
			public void onCancelled() {
				refreshListItem();
			}
		}

	}
	/**
	 * Runs only once the first load has built the adapter; it rescans installs and downloads so
	 * changes made in other screens appear on return.
	 */
	@Override 
	public void onResume() { 
		super.onResume(); 
		if(appAdapter!=null){
			apps = reloadApps();
			appAdapter.notifyDataSetInvalidated();
			appAdapter.notifyDataSetChanged(); 
		}
	}
	/**
	 * Updates the App objects in place and returns the same list; the installed flag is cleared
	 * first so an app removed since the last scan stops showing as installed, while an existing
	 * download link is kept.
	 */
	private List<App> reloadApps(){
		packages = mContext.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < apps.size(); i++) {
			App app = apps.get(i);
			app.setInstalled(false);

			DownloadManager downloadManager = DownloadService
					.getDownloadManager(mContext);
			for (int k = 0; k < downloadManager
					.getDownloadInfoListCount(); k++) {
				DownloadInfo temp = downloadManager.getDownloadInfo(k);
				if (temp.getAppId() == app.getId()) {
					app.setHasDownloadInfo(true);
					app.setDownloadInfoIndex(k);
					break;
				}
			}
			for (int j = 0; j < packages.size(); j++) {
				PackageInfo packageInfo = packages.get(j);
				String packageName = packageInfo.packageName;
				if (null != app.getPackageName()
						&& app.getPackageName().equals(
								packageName)) {
					app.setInstalled(true);
				}
				apps.set(i, app);
			}
		}
		return apps;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.app_age_class, menu);
		return true;
	}

	/*
	 * Starting DownloadListActivity when the Downloads button is clicked on
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The downloads action opens DownloadListActivity; other items go to the default handling.
		if (id == R.id.action_downloads) {

			Intent intent = new Intent();
			intent.setClass(AppAgeClassActivity.this,
					DownloadListActivity.class);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
