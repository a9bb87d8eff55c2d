/*
 * Shows the app catalogue as a list with an image carousel as its header, and lets each row open,
 * download, pause, resume or install its app. onAttach must run first, because it supplies the
 * context and the PalApplication. That application provides the app and carousel lists, formats
 * sizes, and performs opening, installing and space checks. onCreateView calls init to build the
 * header and adapter, then fills the carousel from the carousel list. Each row is drawn by an
 * AppViewHolder whose refresh picks the button label and progress bar from the app's install state
 * and its DownloadInfo. Download callbacks reach back to that holder through a weak reference to
 * redraw it as the download advances.
 */
package cn.garnevel.welvono.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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
import cn.garnevel.welvono.AppDetailActivity;
import cn.garnevel.welvono.R;
import cn.garnevel.welvono.app.PalApplication;
import cn.garnevel.welvono.core.App;
import cn.garnevel.welvono.core.Carousel;
import cn.garnevel.welvono.core.DownloadInfo;
import cn.garnevel.welvono.core.DownloadManager;
import cn.garnevel.welvono.core.DownloadService;
import cn.garnevel.welvono.utils.MD5Util;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class AppListFragment extends Fragment {

	@ViewInject(R.id.app_list)
	ListView appList;

	/**
	 * Extras key under which a serialized App is passed to AppDetailActivity, both from a carousel
	 * slide and from a row card.
	 */
	public static final String SER_KEY = "cn.garnevel.ser";

	private AppAdapter appAdapter;
	private List<App> apps;
	SliderLayout slider;// 实例化轮播图对象
	private List<Carousel> carousels;// 存放轮播图列表
	private View sliderView;

	private boolean isInitialed = false;

	private Context mContext;
	private PalApplication application;

	public AppListFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity serves as the context for inflation, toasts and launching activities. The
		// application object is cast from it, so the app's application class must be
		// PalApplication.
		this.mContext = activity;
		this.application = (PalApplication) mContext.getApplicationContext();
	}

	private void init() {
		sliderView = LayoutInflater.from(mContext).inflate(R.layout.slider,
				null);
		slider = (SliderLayout) sliderView.findViewById(R.id.carousel);
		// The header is added before setAdapter below, which older ListView versions require for
		// header views.
		appList.addHeaderView(sliderView);
		apps = application.getApps();
		carousels = application.getCarousels();
		// The adapter keeps this list reference for the rest of its life.
		appAdapter = new AppAdapter(mContext, apps);
		appList.setAdapter(appAdapter);
		isInitialed = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null adapter means onCreateView has not run yet, so there is nothing to refresh.
		// Reassigning apps changes the list the carousel click handler searches, while the adapter
		// keeps the list it was given in init.
		if (appAdapter != null) {
			apps = application.reloadApps();
			appAdapter.notifyDataSetInvalidated();
			appAdapter.notifyDataSetChanged();
			Log.i("dudu", "app list resume启动");
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This hint can arrive before the view exists, hence the adapter check. When the page
		// becomes visible it reloads exactly as onResume does.
		if (isVisibleToUser && appAdapter != null) {
			apps = application.reloadApps();
			appAdapter.notifyDataSetInvalidated();
			appAdapter.notifyDataSetChanged();
			Log.i("dudu", "app list resume启动");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_main_app_list, container, false);
		// Injection must bind appList before init adds the header and adapter to it, so these two
		// calls cannot swap.
		ViewUtils.inject(this, rootView);
		init();

		// SliderLayout
		// 图片存放列表
		HashMap<String, String> url_maps = new HashMap<String, String>();
		// Slides are keyed by caption, so carousels sharing a caption collapse into one slide
		// showing the image of the last of them. HashMap iteration also gives no fixed slide
		// order.
		for (int i = 0; i < carousels.size(); i++) {
			url_maps.put(
					carousels.get(i).getText(),
					carousels.get(i).getImage_Path());
		}

		for (final String name : url_maps.keySet()) {
			// 创建新的轮播图
			TextSliderView textSliderView = new TextSliderView(mContext);
			// 设置描述，简介Description，图片Image
			textSliderView.description(name)
					.image(url_maps.get(name))
					.setScaleType(BaseSliderView.ScaleType.CenterCrop);
			// 额外设置
			textSliderView.bundle(new Bundle());
			textSliderView.getBundle().putString("extra", name);
			// 被点击事件
			textSliderView
					.setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
						@Override
						public void onSliderClick(BaseSliderView slider) {
							// Every carousel whose caption equals this slide's name and whose
							// isRedirectable is 1 is acted on. A redirect app id of 0 sends its
							// RedirectURL to the browser instead. For example, caption "A" with
							// redirect id 12 opens the detail page of the app whose id is 12.
							for (int i = 0; i < carousels.size(); i++) {
								Log.i("aaa",
										carousels.get(i).getText() + " : "
												+ carousels.get(i).getIsRedirectable());
								// 根据传过来的name找到相应的Carousel
								if (carousels.get(i).getText().equals(name)
										&& carousels.get(i).getIsRedirectable() == 1) {
									// 如果重定向应用id不为空

									if (carousels.get(i).getRedirectAppId() != 0) {
										// 构造需要传递过去的App对象
										App app = new App();
										// The last app in the list whose id equals the redirect id
										// is passed on. If none matches, the freshly constructed
										// App is sent instead.
										for (int j = 0; j < apps.size(); j++) {
											if (apps.get(j).getId() == carousels.get(
													i).getRedirectAppId()) {
												app = apps.get(j);
											}
										}
										Intent mIntent = new Intent(
												mContext, AppDetailActivity.class);
										Bundle mBundle = new Bundle();
										mBundle.putSerializable(SER_KEY, app);
										mIntent.putExtras(mBundle);
										mContext.startActivity(mIntent);
									} else {
										openBrowser(carousels.get(i)
												.getRedirectURL());
									}
								}
							}
						}
					});

			slider.addSlider(textSliderView);

		}
		// 设置变换属性
		slider.setPresetTransformer(SliderLayout.Transformer.Default);

		return rootView;

	}

	/**
	 * Fires a VIEW intent for the parsed URL so whatever handles that URL, usually a browser,
	 * opens it.
	 */
	private void openBrowser(String url) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		startActivity(intent);
	}

	// 自定义AppAdapter
	public class AppAdapter extends BaseAdapter {

		private Context mContext;
		private List<App> apps;
		private DownloadManager downloadManager;

		public AppAdapter(Context mContext, List<App> apps) {
			this.mContext = mContext;
			this.apps = apps;
			// Each row looks up its DownloadInfo in this shared manager by the index stored on its
			// App.
			this.downloadManager = DownloadService
					.getDownloadManager(mContext);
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
			// Row ids are just positions, so they do not follow an app when the list is reloaded.
			return position;
		}

		/**
		 * Receives the events of a download started from a row and redraws that row on each one.
		 * userTag holds a WeakReference to the row's holder so the callback does not keep the row
		 * alive. Rows are recycled, so by then the holder may show another app, and refresh draws
		 * whichever app it currently holds.
		 */
		private class AppListDownloadRequestCallBack extends
				RequestCallBack<File> {

			@SuppressWarnings("unchecked")
			private void refreshListItem() {
				// If the holder has already been collected, the event is simply ignored.
				AppViewHolder holder = ((WeakReference<AppViewHolder>) userTag).get();
				if (holder != null) {
					holder.refresh();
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

		/**
		 * This adapter field is overwritten on every getView call; each row keeps its own holder
		 * in its view tag.
		 */
		private AppViewHolder holder = null;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			holder = null;
			App app = getItem(position);

			// A new row is inflated, its holder's views are bound, and the holder is stored in the
			// tag. A recycled row instead reuses its holder and points it at this position's app.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.app_item, null);
				holder = new AppViewHolder(app);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				holder.refresh();
			} else {
				holder = (AppViewHolder) convertView.getTag();
				holder.update(app);
			}

			return convertView;
		}

		/**
		 * Holds one row's views, the App it currently shows and its own BitmapUtils. Injection
		 * must fill the view fields before refresh is called.
		 */
		public class AppViewHolder {

			private App app;

			BitmapUtils bitmapUtils;

			@ViewInject(R.id.app_card)
			RelativeLayout app_card;

			@ViewInject(R.id.app_icon)
			ImageView app_icon;

			@ViewInject(R.id.app_name)
			TextView app_name;

			@ViewInject(R.id.app_breif_description)
			TextView app_breif_description;

			@ViewInject(R.id.app_apk_size)
			TextView app_apk_size;

			@ViewInject(R.id.app_download_times)
			TextView app_download_times;

			@ViewInject(R.id.download_progress)
			NumberProgressBar download_progress;

			@ViewInject(R.id.functional_btn)
			FButton functional_btn;

			public AppViewHolder(App app) {
				this.app = app;
				bitmapUtils = new BitmapUtils(mContext);
				// Icons show the preloading drawable until the real image has loaded.
				bitmapUtils.configDefaultLoadingImage(R.drawable.preloading);
			}

			public void update(App app) {
				this.app = app;
				refresh();
			}

			public void refresh() {
				app_name.setText(app.getName());
				bitmapUtils.display(app_icon, app.getIcon_Path());
				app_apk_size.setText(application.formatSize(app.getApk_Size()));
				app_download_times.setText(app.getDownloadTimes() + "");
				app_breif_description.setText(app.getBreifDescription());
				// 判断app是否已经安装
				if (app.isInstalled()) {
					functional_btn.setText("打开");
					functional_btn
							.setButtonColor(getResources().getColor(
									R.color.fbutton_color_open_green));
					download_progress.setVisibility(View.INVISIBLE);
					app_breif_description
							.setVisibility(View.VISIBLE);
				} else {
					if (app.isHasDownloadInfo()) {
						// 存在下载信息
						DownloadInfo downloadInfo = downloadManager
								.getDownloadInfo(app.getDownloadInfoIndex());
						HttpHandler.State state = downloadInfo.getState();
						download_progress.setVisibility(View.VISIBLE);
						app_breif_description
								.setVisibility(View.INVISIBLE);
						switch (state) {
						case WAITING:
						case STARTED:
						case LOADING:
							functional_btn.setText("暂停");
							functional_btn
									.setButtonColor(getResources().getColor(
											R.color.fbutton_color_pause_grey));
							// The percentage is progress*100/fileLength, so 2,500,000 of
							// 10,000,000 gives 25. A length of zero or less shows 0 rather than
							// dividing by zero.
							if (downloadInfo.getFileLength() > 0) {
								download_progress
										.setProgress((int) (downloadInfo
												.getProgress()
												* 100 / downloadInfo
												.getFileLength()));
							} else {
								download_progress.setProgress(0);
							}
							Log.i("PAL",
									"进度：" + downloadInfo.getProgress()
											+ " 文件大小："
											+ downloadInfo.getFileLength());
							break;
						// A cancelled download keeps its partial progress on the bar, under a
						// resume label.
						case CANCELLED:
							functional_btn.setText("继续");
							functional_btn
									.setButtonColor(getResources().getColor(
											R.color.fbutton_color_resume_grey));
							if (downloadInfo.getFileLength() > 0) {
								download_progress
										.setProgress((int) (downloadInfo
												.getProgress()
												* 100 / downloadInfo
												.getFileLength()));
							} else {
								download_progress.setProgress(0);
							}
							break;
						case SUCCESS:
							functional_btn.setText("安装");
							functional_btn
									.setButtonColor(getResources().getColor(
											R.color.fbutton_color_install_green));
							app_breif_description
									.setVisibility(View.VISIBLE);
							download_progress
									.setVisibility(View.INVISIBLE);
							break;
						// On failure the label, colour and bar stay as they were last set for this
						// row.
						case FAILURE:
						default:
							break;
						}
						AppListFragment.this.appAdapter.notifyDataSetChanged();
					} else {
						// No download exists yet, so the button offers a fresh download and the
						// bar is hidden.
						functional_btn.setText("下载");
						functional_btn
								.setButtonColor(getResources().getColor(
										R.color.fbutton_color_download_pink));
						download_progress
								.setVisibility(View.INVISIBLE);
					}

				}
			}

			@OnClick(R.id.functional_btn)
			private void click(View view) {
				// The action follows the same states refresh uses to label the button: open,
				// pause, resume, install or start.
				if (app.isInstalled()) {
					// 打开app
					application.openApp(app.getPackageName());
				} else {
					if (app.isHasDownloadInfo()) {
						// 存在下载信息
						DownloadInfo downloadInfo = downloadManager
								.getDownloadInfo(app.getDownloadInfoIndex());
						HttpHandler.State state = downloadInfo.getState();
						switch (state) {
						case WAITING:
						case STARTED:
						case LOADING:
							try {
								// Database errors while stopping are only logged, and the row is
								// then redrawn as usual.
								downloadManager.stopDownload(downloadInfo);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							break;
						case FAILURE:
						case CANCELLED:
							try {
								// Resuming after a failure or cancel attaches a new callback bound
								// to this holder, at the configured refresh rate.
								AppListDownloadRequestCallBack callback = new AppListDownloadRequestCallBack();
								callback.setRate(Constants.DOWLOAD_PROGRESS_REFRESH_RATE);
								callback.setUserTag(new WeakReference<AppViewHolder>(this));
								downloadManager.resumeDownload(downloadInfo,
										callback);
							} catch (DbException e) {
								LogUtils.e(e.getMessage(), e);
							}
							AppListFragment.this.appAdapter
									.notifyDataSetChanged();
							break;
						case SUCCESS:
							// Installs from the path where the finished download was saved.
							application
									.installNewApk(downloadInfo
											.getFileSavePath());
							break;
						default:
							break;
						}
					} else {
						// 下载
						try {
							// Free space is checked against the apk size times 1024, so a size of
							// 2048 becomes 2,097,152. If the check fails, a toast is shown and
							// nothing starts. The file name is built from the MD5 of the app id,
							// so each app always downloads to one fixed path.
							if (application.canDownload(app.getApk_Size() * 1024)) {
								// 容量足够下载
								String target = Constants.APK_DOWNLOAD_LOCATION
										+ MD5Util
												.MD5(app.getId() + "")
										+ "_pal.apk";
								AppListDownloadRequestCallBack callback = new AppListDownloadRequestCallBack();
								callback.setRate(Constants.DOWLOAD_PROGRESS_REFRESH_RATE);
								callback.setUserTag(new WeakReference<AppViewHolder>(this));
								downloadManager.addNewDownload(app.getId(),
										app.getApk_Path(), app.getName(),
										target, true, false, app.getIcon_Path(),
										callback);
								// The new entry is found by scanning for the first DownloadInfo
								// with this app id, and its index is stored on the App so refresh
								// can find it. The download count is then raised both locally and
								// through the application. If no entry matches, the app stays
								// without download info.
								for (int i = 0; i < downloadManager
										.getDownloadInfoListCount(); i++) {
									DownloadInfo temp = downloadManager
											.getDownloadInfo(i);
									if (temp.getAppId() == app.getId()) {
										app.setHasDownloadInfo(true);
										app.setDownloadInfoIndex(i);
										// 刷新下载次数
										app.setDownloadTimes(app
												.getDownloadTimes() + 1);
										application.addDownloadTimes(app
												.getId());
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
				}
				// Redraws this row at once, so the button reflects the action without waiting for
				// a callback.
				refresh();
			}

			@OnClick(R.id.app_card)
			private void clickcard(View view) { // 查看app detail

				// Opens the detail page for the app this row currently shows, passed serialized
				// under SER_KEY.
				Intent mIntent = new Intent(mContext, AppDetailActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable(SER_KEY, app);
				mIntent.putExtras(mBundle);
				mContext.startActivity(mIntent);

			}

		}
	}
}
