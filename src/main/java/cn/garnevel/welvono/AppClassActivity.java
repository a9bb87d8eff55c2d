/*
 * Shows the apps of one category, fetched as JSON from a remote catalog, in a list whose row
 * button opens, pauses, resumes, installs or starts a download of each app. onCreate reads the
 * category id and name from the intent and calls init, whose request callback parses the list and
 * marks each App as installed or as having a download record, then builds the adapter. onResume
 * repeats that marking through reloadApps on the same list object the adapter holds, so rows pick
 * up changes made elsewhere. Each row's holder decides its button from those flags and the
 * download state, and download callbacks redraw the holder they were given through a weak
 * reference.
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

public class AppClassActivity extends Activity {

	@ViewInject(R.id.app_list)
	ListView appList;
	@ViewInject(R.id.class_name)
	TextView classNameText;
	@ViewInject(R.id.text_null)
	TextView noAppsText;
	
	/**
	 * Null until init runs; after onSuccess it is the same list object handed to the adapter, so
	 * in-place changes made by reloadApps show in the list.
	 */
	private List<App> apps;
	private AppAdapter appAdapter;
	/**
	 * Static, so it is shared by all instances of this activity; init and reloadApps each replace
	 * it with a fresh snapshot of installed packages before matching.
	 */
	private static List<PackageInfo> packages;
	private Context mContext;
	private int classId;
	private PalApplication application;
	/**
	 * Intent extra key under which a row click passes its App to AppDetailActivity.
	 */
	public static final String SER_KEY = "cn.garnevel.ser";
	@OnClick(R.id.icon_back)
	private void backClicked(View v) {
		this.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_class);
		ViewUtils.inject(this);
		this.mContext = this;
		// Kept for the helpers used by the rows: size formatting, opening, installing, the
		// free-space check and the download counter.
		this.application = (PalApplication) mContext.getApplicationContext();
		Intent i = this.getIntent();
		// Defaults to -1 when the extra is missing, and that value is still appended to the
		// request URL.
		classId = i.getIntExtra("classid", -1);
		String classText = i.getStringExtra("classname");
		this.classNameText.setText(classText);
		ActionBar ab = this.getActionBar();
        Drawable LinearActionbarDrawable = this.getResources().getDrawable(R.drawable.actionbar_gradient);
		ab.setBackgroundDrawable(LinearActionbarDrawable);
		ab.setDisplayShowTitleEnabled(false);
        ab.setLogo(R.drawable.actionbar_logo);
		this.init();
	}
	private void init(){
		apps = new ArrayList<App>();
		packages = AppClassActivity.this.mContext.getPackageManager().getInstalledPackages(0);
        HttpUtils http = new HttpUtils();
        
        http.configRequestRetryCount(10);//设置请求重试次数
        http.send(HttpRequest.HttpMethod.GET,
                "https://catalog.example/index.php/api/apps/classid/"
                        + classId ,
                new RequestCallBack<String>(){

            @Override
            public void onLoading(long total, long current,
                    boolean isUploading) {
                
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
				String jsonString = responseInfo.result;
				// A null result is routed through onFailure below, so an unusable response shows
				// the empty-list text instead of building an adapter.
				AppClassActivity.this.apps = JsonUtil.fromJson(jsonString, 
						new TypeToken<List<App>>(){}.getType());
				if(apps==null){
					onFailure(null, jsonString);
					return;
				}
				for(int i=0;i<apps.size();i++){
					App app = apps.get(i);
					DownloadManager m = DownloadService.getDownloadManager(mContext);
					// Takes the first record whose app id matches and stores its position, which
					// rows later use to fetch the DownloadInfo by index. For example, with records
					// for apps 7 and 12 at positions 0 and 1, app 12 gets index 1.
					for(int k=0;k<m.getDownloadInfoListCount();k++){
						DownloadInfo thisInfo = m.getDownloadInfo(k);
						if(thisInfo.getAppId()==app.getId()){
							app.setHasDownloadInfo(true);
							app.setDownloadInfoIndex(k);
							break;
						}
					}
		            // Scans every installed package without stopping early; an App with a null
		            // package name is never marked installed.
		            for(int j=0;j<packages.size();j++) {  
		                    PackageInfo packageInfo = packages.get(j);  
		                    String packageName = packageInfo.packageName;  
		            		if(app.getPackageName()!=null&&app.getPackageName().equals(packageName)){
		            			app.setInstalled(true);
		            		}
		                    
		            }  

					apps.set(i, app);
				}
				appAdapter = new AppAdapter(mContext,apps);
				appList.setAdapter(appAdapter);
            }


            @Override
            public void onStart() {
                
            }

            @Override
            public void onFailure(HttpException error, String msg) {
				Log.i("APP列表", "读取失败: "+msg);
				noAppsText.setVisibility(View.VISIBLE);
            }
        });
	}
	@Override
	public void onResume(){
		super.onResume();
		// The adapter exists only after onSuccess has run, so a resume before the catalog loads
		// changes nothing.
		if(appAdapter!=null){
			apps = this.reloadApps();
			appAdapter.notifyDataSetInvalidated();
			appAdapter.notifyDataSetChanged();
		}
	}
	
	private List<App> reloadApps(){
		packages = mContext.getPackageManager().getInstalledPackages(0);
		// The installed flag is cleared and recomputed for every app, while the download flag and
		// index are only set here when a matching record is found.
		for(int i=0;i<apps.size();i++){
			App app = apps.get(i);
			app.setInstalled(false);
			DownloadManager m = DownloadService.getDownloadManager(mContext);
			for(int k=0;k<m.getDownloadInfoListCount();k++){
				DownloadInfo thisInfo = m.getDownloadInfo(k);
				if(thisInfo.getAppId()==app.getId()){
					app.setHasDownloadInfo(true);
					app.setDownloadInfoIndex(k);
					break;
				}
			}
            for(int j=0;j<packages.size();j++) {  
                    PackageInfo packageInfo = packages.get(j);  
                    String packageName = packageInfo.packageName;  
            		if(app.getPackageName()!=null&&app.getPackageName().equals(packageName)){
            			app.setInstalled(true);
            		}
                    
            }  

			apps.set(i, app);
		}
		return apps;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.app_class, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}else if(id == android.R.id.home){//当应用程序logo点击后
			this.finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	public class AppAdapter extends BaseAdapter{
		private Context mContext;
		private List<App> apps;
		private DownloadManager downloadManager;
		public AppAdapter(Context mContext, List<App> apps) {
			this.mContext = mContext;
			this.apps = apps;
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
		/**
		 * One field shared by all getView calls, so it holds the holder of the row bound most
		 * recently; callbacks without a user tag redraw that one.
		 */
		private ClassAppViewHolder h;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			h = null;
			final App app = getItem(position);
			// A new row gets a holder bound to this app and stored as the view's tag; a recycled
			// row reuses its holder and rebinds it to the app now at this position.
			if(convertView==null){
				convertView = LayoutInflater.from(mContext)
						.inflate(R.layout.app_item, null);
				h = new ClassAppViewHolder(app);
				ViewUtils.inject(h,convertView);
				convertView.setTag(h);
				h.refresh();
			}else{
				h = (ClassAppViewHolder) convertView.getTag();
				h.update(app);
			}
			return convertView;
		}
		@SuppressWarnings("unchecked")
		private class ClassAppListDownloadRequestCallBack extends RequestCallBack<File>{
			private void refreshListItem() {
				if (userTag == null) {
					h.refresh();
				} else {
					WeakReference<ClassAppViewHolder> tag = (WeakReference<ClassAppViewHolder>) userTag;
					ClassAppViewHolder holder = tag.get();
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
		public class ClassAppViewHolder {

			@ViewInject(R.id.app_card)
			RelativeLayout app_card;
			@ViewInject(R.id.app_icon)
			ImageView app_icon;
			@ViewInject(R.id.app_name)
			TextView app_name;
			@ViewInject(R.id.app_apk_size)
			TextView app_apk_size;
			@ViewInject(R.id.app_download_times)
			TextView app_download_times;
			@ViewInject(R.id.functional_btn)
			FButton functional_btn;
			@ViewInject(R.id.app_breif_description)
			TextView app_breif_description;
			@ViewInject(R.id.download_progress)
			NumberProgressBar download_progress;
			private App app;
			BitmapUtils bitmapUtils;
			public ClassAppViewHolder(App app) {
				this.app = app;
				// Each holder has its own BitmapUtils, so icon loading and its placeholder are set
				// up per row.
				bitmapUtils = new BitmapUtils(AppAdapter.this.mContext);
				// 加载中显示的图片
				bitmapUtils.configDefaultLoadingImage(R.drawable.preloading);
			}
			public void update(App app) {
				this.app = app;
				refresh();
			}
			/**
			 * Button state is chosen in priority order: installed first, then an existing download
			 * record, otherwise a plain download button.
			 */
			public void refresh() {
				Log.i("chouchou","里面refresh");
				app_name.setText(app.getName());
				bitmapUtils.display(app_icon,
						app.getIcon_Path());
				app_apk_size.setText(application.formatSize(app.getApk_Size()));
				app_download_times.setText(app.getDownloadTimes()+"");
				app_breif_description.setText(app.getBreifDescription());
				
				//动态显示按钮信息
				if(app.isInstalled()){
					functional_btn.setText("打开");
					functional_btn.setButtonColor(AppClassActivity.this.getResources()
							.getColor(R.color.fbutton_color_open_green));
					download_progress.setVisibility(View.INVISIBLE);
					app_breif_description.setVisibility(View.VISIBLE);
				}else if(app.isHasDownloadInfo()){
					// The index was stored when the flag was set, so it points into the manager's
					// current record list.
					DownloadInfo downloadInfo = downloadManager.getDownloadInfo(app.getDownloadInfoIndex());
					HttpHandler.State state = downloadInfo.getState();
					download_progress.setVisibility(View.VISIBLE);
					app_breif_description.setVisibility(View.INVISIBLE);
					switch (state) {
					case WAITING:
					case STARTED:
					case LOADING:
						functional_btn.setText("暂停");
						functional_btn.setButtonColor(AppClassActivity.this.getResources()
								.getColor(R.color.fbutton_color_pause_grey));
						// The percentage is progress times 100 divided by file length; 2,500,000
						// of 10,000,000 bytes gives 25. A zero or unknown length skips the
						// division and shows 0.
						if(downloadInfo.getFileLength()>0){
							download_progress.setProgress((int) (downloadInfo.getProgress() * 100 / downloadInfo.getFileLength()));
							Log.i("chouchou","进度更新："+download_progress.getProgress());
						}else{
							download_progress.setProgress(0);
						}
						Log.i("PAL", "进度："+downloadInfo.getProgress()+" 文件大小："+downloadInfo.getFileLength());
						break;
						
					case SUCCESS:
						functional_btn.setText("安装");
						functional_btn.setButtonColor(AppClassActivity.this.getResources()
								.getColor(R.color.fbutton_color_install_green));
						app_breif_description.setVisibility(View.VISIBLE);
						download_progress.setVisibility(View.INVISIBLE);
						break;
					case CANCELLED:
						functional_btn.setText("继续");
						functional_btn.setButtonColor(AppClassActivity.this.getResources()
								.getColor(R.color.fbutton_color_resume_grey));
						if(downloadInfo.getFileLength()>0){
							download_progress.setProgress((int) (downloadInfo.getProgress() * 100 / downloadInfo.getFileLength()));
						}else{
							download_progress.setProgress(0);
						}
						break;

					default:
						break;
					}
					AppClassActivity.this.appAdapter.notifyDataSetChanged();
				}else{
					functional_btn.setText("下载");
					functional_btn.setButtonColor(AppClassActivity.this.getResources()
							.getColor(R.color.fbutton_color_download_pink));
					download_progress.setVisibility(View.INVISIBLE);
				}
			}
			
            /**
             * App is passed through the Bundle as a Serializable under SER_KEY.
             */
            @OnClick(R.id.app_card)
            private void clickcard(View b){
        		Intent mIntent = new Intent(AppAdapter.this.mContext, AppDetailActivity.class);
        		Bundle mBundle = new Bundle();
        		mBundle.putSerializable(SER_KEY, app);  
        	    mIntent.putExtras(mBundle);       
        		AppAdapter.this.mContext.startActivity(mIntent);
            }
			
	        /**
	         * Mirrors the states shown by refresh: installed opens the package, an active download
	         * is stopped, a failed or cancelled one is resumed, a finished one is installed, and
	         * an app with no record starts a new download.
	         */
	        @OnClick(R.id.functional_btn)
	        private void click(View b){
				if(app.isInstalled()){
					application.openApp(app.getPackageName());
				}else if (app.isHasDownloadInfo()) {
					DownloadInfo downloadInfo = downloadManager.getDownloadInfo(app.getDownloadInfoIndex());
					HttpHandler.State state = downloadInfo.getState();
					switch (state) {
					case WAITING:
					case LOADING:
					case STARTED:
						try {
							downloadManager.stopDownload(downloadInfo);
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
						break;
					case FAILURE:
					case CANCELLED:
						try {
							// Each resume gets a new callback tagged with this holder, so progress
							// redraws this row rather than whichever holder h holds.
							ClassAppListDownloadRequestCallBack callBack = new ClassAppListDownloadRequestCallBack();
							callBack.setRate(Constants.DOWLOAD_PROGRESS_REFRESH_RATE);
							callBack.setUserTag(new WeakReference<ClassAppViewHolder>(this));
							downloadManager.resumeDownload(downloadInfo, callBack);
						} catch (DbException e) {
							LogUtils.e(e.getMessage(), e);
						}
						AppClassActivity.this.appAdapter.notifyDataSetChanged();
						break;
					case SUCCESS:
						application.installNewApk(downloadInfo.getFileSavePath());
						break;
					default:
						break;
					}
				} else {
					try {
						String target = "";
						// The app's size is multiplied by 1024 before the free-space check; when
						// it fails, only a toast is shown and no record is created.
						if(application.canDownload(app.getApk_Size()*1024)){
							//判断空间足够的话，进行下载
							target = Constants.APK_DOWNLOAD_LOCATION+MD5Util.MD5(app.getId()+"")+"_pal"+".apk";
							ClassAppListDownloadRequestCallBack callBack = new ClassAppListDownloadRequestCallBack();
							callBack.setRate(Constants.DOWLOAD_PROGRESS_REFRESH_RATE);
							callBack.setUserTag(new WeakReference<ClassAppViewHolder>(this));
							downloadManager.addNewDownload(app.getId(),app.getApk_Path(),app.getName(), 
									target, true, false, app.getIcon_Path(), callBack);
							// After adding, the manager's records are scanned for this app to
							// learn the new record's index, which refresh needs to show progress.
							for(int i=0;i<downloadManager.getDownloadInfoListCount();i++){
								DownloadInfo thisInfo = downloadManager.getDownloadInfo(i);
								if(thisInfo.getAppId()==app.getId()){
									app.setHasDownloadInfo(true);
									app.setDownloadInfoIndex(i);
									//增加本地下载次数
									application.addDownloadTimes(app.getId());
									// The in-memory count is bumped as well as the stored one so
									// the row shows the new number without reloading the catalog.
									app.setDownloadTimes(app.getDownloadTimes()+1);
									break;
								}
							}
						}else{
							Toast.makeText(mContext, "下载空间不足，请清理空间后再试", Toast.LENGTH_SHORT).show();
						}
						
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
				}
	            
	            // Redraws right away so the button reflects the action just taken, before any
	            // download callback arrives.
	            refresh();
	            
	        }
		}
	}
	
	
}
