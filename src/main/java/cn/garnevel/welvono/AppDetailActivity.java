/*
 * Shows one App passed in through the launching Intent, fills the detail views from it, and drives
 * one action button along three paths: open when installed, install when its download has
 * succeeded, otherwise start a new download. When the app already has an entry in the
 * DownloadManager, that entry's state decides whether the progress bar, the install button or the
 * pause/resume text is shown. The running handler's ManagerCallBack is also pointed at an
 * AppDetailDownloadRequestCallBack so progress reaches this screen. Screenshots load
 * asynchronously as tappable thumbnails, and onResume rescans installed packages so the button can
 * switch to open.
 */
package cn.garnevel.welvono;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.welvono.constants.Constants;
import info.hoang8f.widget.FButton;
import com.daimajia.numberprogressbar.NumberProgressBar;
import cn.garnevel.welvono.app.BaseActivity;
import cn.garnevel.welvono.app.PalApplication;
import cn.garnevel.welvono.core.App;
import cn.garnevel.welvono.core.DownloadInfo;
import cn.garnevel.welvono.core.DownloadManager;
import cn.garnevel.welvono.core.DownloadService;
import cn.garnevel.welvono.core.Screenshot;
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
import java.util.List;

public class AppDetailActivity extends BaseActivity {
	
	@ViewInject(R.id.app_name)
	TextView app_name;
	
	@ViewInject(R.id.appScreenshotListView)
	LinearLayout appScreenshotListView;
	
	@ViewInject(R.id.app_developer)
	TextView app_developer;
	
	@ViewInject(R.id.app_latest_version)
	TextView app_latest_version;
	
	@ViewInject(R.id.app_update_time)
	TextView app_update_time;
	
	@ViewInject(R.id.apk_size_repeat)
	TextView apk_size_repeat;
	
	@ViewInject(R.id.app_version_title)
	TextView app_version_title;

	@ViewInject(R.id.app_apk_size)
	TextView apk_size;

	@ViewInject(R.id.app_description_title)
	TextView app_description_title;

	@ViewInject(R.id.app_description)
	TextView app_description;

	@ViewInject(R.id.app_breif_description)
	TextView app_breif_description;

	@ViewInject(R.id.app_img)
	ImageView app_icon;
	
	@ViewInject(R.id.download_progress)
	NumberProgressBar download_progress;
	
	@ViewInject(R.id.app_block)
	LinearLayout app_block;
	
	@ViewInject(R.id.functional_btn)
	FButton functional_btn;
	
	@ViewInject(R.id.functional_text)
	TextView functional_text;
	
	private Context mContext;
	private BitmapUtils bitmapUtils;
	/**
	 * The App being shown; its installed flag, download-info flag and download index are changed
	 * here and read by both click handlers.
	 */
	private App app;
	private PalApplication application;
	
	private DownloadManager downloadManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext=this;
		bitmapUtils=new BitmapUtils(this);
		application=(PalApplication) mContext.getApplicationContext();
		
		// Precondition: the extra must be present, since app is dereferenced below without a null
		// check.
		app=(App)getIntent().getSerializableExtra("cn.garnevel.ser");
		
		// The index stored on App is a position in this manager's download list.
		downloadManager=DownloadService.getDownloadManager(this);
		
		setContentView(R.layout.activity_app_detail);
		// Must run after setContentView so the @ViewInject fields resolve to views of this layout;
		// every view access below depends on that order.
		ViewUtils.inject(this);//注入Xutils
		
		app_name.setText(app.getName());
		app_description.setText(app.getDescription());
		app_breif_description.setText(app.getBreifDescription());
		apk_size.setText(application.formatSize(app.getApk_Size()));
		apk_size_repeat.setText(application.formatSize(app.getApk_Size()));
		app_latest_version.setText(app.getVersionName());//应用最新版本
		app_update_time.setText(app.getLastUpdateTime());//应用最新更新日期
		
		download_progress.setProgressTextColor(getResources().getColor(R.color.white));//设置进度条进度数字颜色
		app_developer.setText(app.getDeveloper());
		
		if(app.isInstalled()){
			functional_btn.setText("打开");
			functional_btn.setButtonColor(getResources().getColor(R.color.fbutton_color_open_green));
		}
		
		//已经存在于下载管理器中，判断下载状态
		if(app.isHasDownloadInfo()){
			// The index was recorded by matching app ids against the manager's list, either at
			// startup or in buttonClick.
			DownloadInfo downloadInfo=downloadManager.getDownloadInfo(app.getDownloadInfoIndex());//根据索引号获取Downloadinfo
			download_progress.setVisibility(View.VISIBLE);//显示进度条
			HttpHandler.State state=downloadInfo.getState();
			functional_btn.setVisibility(View.INVISIBLE);
			
			HttpHandler<File> handler=downloadInfo.getHandler();//获取Handler
			if(handler!=null){
				RequestCallBack<File> calBack=handler.getRequestCallBack();//获取CallBack
				
				
				// Only a ManagerCallBack wrapper gets its base callback replaced; from then on the
				// inner callback receives onStart, onLoading and onSuccess for the running
				// download and updates this screen.
				if (calBack instanceof DownloadManager.ManagerCallBack) {
					DownloadManager.ManagerCallBack mCallBack = (DownloadManager.ManagerCallBack) calBack;
					mCallBack.setBaseCallBack(new AppDetailDownloadRequestCallBack());
					
				}
			}else{
				Log.i("PAL", "Handler不为空");
			}
			
			
			//设置按钮显示状态
			switch (state) {
			
				case LOADING:
				case CANCELLED:
					// The length check avoids dividing by zero when the length is not yet known.
					// Multiplying by 100 before dividing keeps the percentage from truncating: 300
					// of 1200 gives 30000 / 1200 = 25.
					if(downloadInfo.getFileLength()>0){
						download_progress.setProgress((int)((downloadInfo.getProgress()*100)/downloadInfo.getFileLength()));
					}else{
						download_progress.setProgress(0);
					}
					
					break;
					
				case SUCCESS:
					download_progress.setVisibility(View.INVISIBLE);
					functional_btn.setVisibility(View.VISIBLE);
					functional_btn.setText("安装");
					functional_btn.setButtonColor(getResources().getColor(R.color.fbutton_color_install_green));
					break;
					
				// The action button stays invisible from above, so the text view is the only
				// control shown and tapping it pauses.
				case WAITING:
				case STARTED:
					functional_text.setVisibility(View.VISIBLE);
					functional_text.setText("暂停");
					break;
					
				default:
					break;
			}
		}
		
		
		//设置应用截图列表
		HttpUtils http = new HttpUtils();
		// Up to 10 retries before onFailure runs.
		http.configRequestRetryCount(10);
		http.send(HttpRequest.HttpMethod.GET,
				"https://appstore.example/index.php/api/screenshots/appid/"+app.getId(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json_all = responseInfo.result;
			
				List<Screenshot> screenshots=JsonUtil.fromJson(json_all,new TypeToken<List<Screenshot>>() {}.getType());
				// A null parse result is treated as a failure and routed through onFailure with
				// the raw body as the message.
				if(screenshots==null){
					onFailure(null, json_all);
					return;
				}
				// The click listeners capture this array; the loop fills every slot before the
				// thumbnails can be tapped.
				final String[] screenshotsUrls=new String[screenshots.size()];
				
				
					
					for(int i=0;i<screenshots.size();i++){
						final int position=i;
						ImageView child=new ImageView(mContext);
						LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(
	                            LinearLayout.LayoutParams.WRAP_CONTENT,
	                            LinearLayout.LayoutParams.WRAP_CONTENT);
						// The first thumbnail gets only a right margin, the last only a left
						// margin, and middle ones both, so neighbours sit 10 apart while the outer
						// edges have none. With a single screenshot, index 0 is also the last
						// index, so this branch wins and it gets a left margin of 5.
						if(i==screenshots.size()-1){
							layout.setMargins(5, 0, 0, 0);
						}else if(i==0){
							layout.setMargins(0, 0, 5, 0);
						}else {
							layout.setMargins(5, 0, 5, 0);
						}
						
						child.setLayoutParams(layout); 
						child.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(mContext,PreviewActivity.class);
								intent.putExtra("urls", screenshotsUrls);
								// The tapped index travels with the full url list so the preview
								// can start on that image.
								intent.putExtra("position", position);
								mContext.startActivity(intent);
							}
						});
						appScreenshotListView.addView(child);
						// 预览图片加载
						bitmapUtils.display(child,screenshots.get(i).getImage_Path());
						screenshotsUrls[i]=screenshots.get(i).getImage_Path();

					}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("APP列表", "读取失败: " + msg);
			}
		});
		
		bitmapUtils.display(app_icon,app.getIcon_Path());
		
		//设置ActionBar样式
		ActionBar actionBar = this.getActionBar();
		Drawable LinearActionbarDrawable = getResources().getDrawable(
				R.drawable.actionbar_gradient);
		actionBar.setBackgroundDrawable(LinearActionbarDrawable);
		actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setLogo(R.drawable.actionbar_logo);
	}
	
	/**
	 * Only ever sets installed to true; a package missing from the scan leaves the flag unchanged.
	 */
	public void rescanInstalled(){
		
		
		final List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		
		for (int j = 0; j < packages.size(); j++) {

			PackageInfo packageInfo = packages.get(j);
			String packageName = packageInfo.packageName;
			
			if(app.getPackageName()!=null&&app.getPackageName().equals(packageName)){
					app.setInstalled(true);
			}
			
			
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		rescanInstalled();
		// onResume also runs right after onCreate, so this repeats that check once on first
		// display.
		if(app.isInstalled()){
			functional_btn.setText("打开");
			functional_btn.setButtonColor(getResources().getColor(R.color.fbutton_color_open_green));
		}
	}
	
	/**
	 * Toggles an existing download: a CANCELLED one is resumed with a fresh callback that drives
	 * this screen, while WAITING, STARTED or LOADING are stopped and the text becomes the resume
	 * label. SUCCESS and every other state do nothing.
	 */
	@OnClick(R.id.functional_text)
	public void progressClick(View v){
		if(app.isHasDownloadInfo()){
			
			functional_text.setVisibility(View.VISIBLE);
			DownloadInfo downloadInfo=downloadManager.getDownloadInfo(app.getDownloadInfoIndex());
			HttpHandler.State state=downloadInfo.getState();
			
			//设置按钮显示状态
			switch (state) {
			
				case CANCELLED:
					try {
						downloadManager.resumeDownload(downloadInfo, new AppDetailDownloadRequestCallBack());
						functional_text.setText("暂停");
					} catch (DbException e) {
						e.printStackTrace();
					}
					break;
					
				case WAITING:
				case STARTED:
				case LOADING:
					
					try {
						downloadManager.stopDownload(downloadInfo);
						functional_text.setText("继续");
					} catch (DbException e) {
						e.printStackTrace();
					}
					
				default:
					break;
			}
		}
	}

	/**
	 * Precedence is installed first, then an existing download entry, then a new download. With an
	 * entry, only SUCCESS acts, by installing the saved file; other states do nothing here.
	 */
	@OnClick(R.id.functional_btn)
	public void buttonClick(View v){
		
		if(app.isInstalled()){
			application.openApp(app.getPackageName());
		}else if(app.isHasDownloadInfo()){
			DownloadInfo downloadInfo=downloadManager.getDownloadInfo(app.getDownloadInfoIndex());
			HttpHandler.State state=downloadInfo.getState();
			switch (state) {
				case SUCCESS:
					application.installNewApk(downloadInfo.getFileSavePath());
					break;

				default:
					break;
			}
		}else{
			//新建下载任务	
			
			try {
				
				// The size is scaled by 1024 before the free-space check; when it fails, only a
				// toast is shown and no download is added.
				if(application.canDownload(app.getApk_Size()*1024)){
					// The file name comes from the MD5 of the app id plus a fixed suffix, so every
					// download of the same app maps to the same path.
					String target = Constants.APK_DOWNLOAD_LOCATION
							+ MD5Util.MD5(String.valueOf(app.getId()))+ "_pal.apk";
					Log.i("PAL","下载位置："+target );
					
					downloadManager.addNewDownload(app.getId(),app.getApk_Path(), app.getName(), target,
							true, false, app.getIcon_Path(),
							new AppDetailDownloadRequestCallBack());
					
					
					// addNewDownload gives back no index, so the list is scanned for the first
					// entry with this app id to record its position. The download count is raised
					// once, both in the application and on the local App.
					for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
						DownloadInfo temp=downloadManager.getDownloadInfo(i);
						if(temp.getAppId()==app.getId()){
							app.setHasDownloadInfo(true);
							app.setDownloadInfoIndex(i);
							
							//记录下载一次
							application.addDownloadTimes(app.getId());
							
							app.setDownloadTimes(app.getDownloadTimes()+1);
							break;
						}
					}
					
					
				}
				
				else{
					Toast.makeText(mContext, "下载空间不足，请清理空间后再试", Toast.LENGTH_SHORT).show();
				}
				
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
			
			
			
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.app_detail, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();			
			return true;
		}
		
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Drives this screen's views for a download; onCancelled and onFailure leave the views
	 * unchanged.
	 */
	private class AppDetailDownloadRequestCallBack extends RequestCallBack<File>{

		
		@Override
		public void onStart() {
			download_progress.setVisibility(View.VISIBLE);
			functional_btn.setVisibility(View.INVISIBLE);
			functional_text.setVisibility(View.VISIBLE);
		}

		@Override
		public void onCancelled() {
			
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			// Scales the bytes received to a percentage, e.g. 512 of 2048 gives 51200 / 2048 = 25.
			download_progress.setProgress((int) (100*current/total));
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			functional_btn.setText("安装");
			functional_btn.setButtonColor(getResources().getColor(R.color.fbutton_color_install_green));
			functional_btn.setVisibility(View.VISIBLE);
			download_progress.setVisibility(View.INVISIBLE);
			functional_text.setVisibility(View.INVISIBLE);
			
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			
		}
		
	}

}
