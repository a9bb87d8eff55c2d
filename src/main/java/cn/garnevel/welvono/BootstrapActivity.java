/*
 * A splash screen that requests the app list and the carousel list in parallel, stores both on the
 * application object and opens MainActivity once both have arrived. Each successful response sets
 * its own flag and posts message 1 to bootHandler, which boots only when both flags are set, so
 * the order of the two responses doesn't matter. Before the apps are stored, each one is marked
 * with its DownloadManager index and with whether its package is installed. Without network
 * nothing is requested and only a toast is shown.
 */
package cn.garnevel.welvono;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import cn.garnevel.welvono.app.AppManager;
import cn.garnevel.welvono.app.BaseActivity;
import cn.garnevel.welvono.app.PalApplication;
import cn.garnevel.welvono.core.App;
import cn.garnevel.welvono.core.Carousel;
import cn.garnevel.welvono.core.DownloadInfo;
import cn.garnevel.welvono.core.DownloadManager;
import cn.garnevel.welvono.core.DownloadService;
import cn.garnevel.welvono.utils.JsonUtil;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;

public class BootstrapActivity extends BaseActivity {

	private Context mContext;
	/**
	 * Each flag is set only by its own successful response; bootHandler reads both together.
	 */
	private boolean finishLoadingApps=false;
	private boolean finishLoadingCarousels=false;
	
	private PalApplication application;
	
	
	
	
	
	private List<App> apps;
	private List<Carousel> carousels;
	private ProgressBar loadingProgres;
	/**
	 * Snapshot of installed packages taken once in onCreate and read by the apps response
	 * callback.
	 */
	private static List<PackageInfo> packages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_bootstrap);

		mContext = this;
		
		// Taken before preLoad is called, because the apps callback reads it when marking
		// installed apps.
		packages = getPackageManager().getInstalledPackages(0);
		
		
		application = (PalApplication) getApplication();
		apps =new ArrayList<App>();
		carousels=new ArrayList<Carousel>();
		loadingProgres=(ProgressBar)findViewById(R.id.loading_progress);
		
		
		
		// When this check fails, no request is sent and the screen stays open with only the toast.
		if(application.isNetworkAvailable(mContext)){
			preLoad();
		}else{
			//网络异常
			SuperActivityToast superActivityToast = SuperActivityToast
					.create(this, "网络不可用，请检查您的网络设置", 3500); 
			superActivityToast.show();
		}
		
		
		
	}

	private void preLoad() {
		HttpUtils http = new HttpUtils();
		http.configRequestRetryCount(10);
		http.send(HttpRequest.HttpMethod.GET,
				"https://appstore.example/index.php/api/apps", new RequestCallBack<String>() {

			@Override
			public void onStart() {
				loadingProgres.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json_all = responseInfo.result;
			
				apps=JsonUtil.fromJson(json_all,new TypeToken<List<App>>() {}.getType());
				// A null parse result is routed to onFailure, so no flag is set and boot never
				// happens.
				if(apps==null){
					onFailure(null, json_all);
					return;
				}
				
				
				for (int i = 0; i < apps.size(); i++) {
					App app =apps.get(i);
					
					DownloadManager downloadManager=DownloadService.getDownloadManager(mContext);
					// The first download entry with a matching app id wins, and its list position
					// is stored on the App.
					for (int k = 0; k < downloadManager.getDownloadInfoListCount(); k++) {
						DownloadInfo temp=downloadManager.getDownloadInfo(k);
						if(temp.getAppId()==app.getId()){
							app.setHasDownloadInfo(true);
							app.setDownloadInfoIndex(k);
							break;
						}
					}
					
					for (int j = 0; j < packages.size(); j++) {
						
						PackageInfo packageInfo = packages.get(j);
						String packageName = packageInfo.packageName;
						
						//判断App是否已安装
						if(app.getPackageName()!=null&&app.getPackageName().equals(packageName)){
								app.setInstalled(true);
							
							
						}
						apps.set(i, app);
						
					}
					
				}
				
	
					// The flag is set only after the list is stored, so the handler never boots
					// before the application holds the apps.
					application.setApps(apps);
					finishLoadingApps=true;
					Message message =new Message();
					message.what=1;
					bootHandler.sendMessage(message);
					Log.i("PAL", "apps 读取完成 size: "+apps.size());

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("APP列表", "读取失败: " + msg);
				loadFailed();
			}
		});
		
		//获取轮播信息
		http.send(HttpRequest.HttpMethod.GET,
				"https://appstore.example/index.php/api/carousels", new RequestCallBack<String>() {

			@Override
			public void onStart() {
				loadingProgres.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String json_all = responseInfo.result;
			
				carousels=JsonUtil.fromJson(json_all,new TypeToken<List<Carousel>>() {}.getType());
				if(carousels==null){
					onFailure(null, json_all);
					return;
				}
				// Stored before the flag is set, for the same reason as the apps list.
				application.setCarousels(carousels);

				finishLoadingCarousels=true;
				Message message =new Message();
				message.what=1;
				bootHandler.sendMessage(message);
				Log.i("PAL", "carousel 读取完成,size:"+carousels.size());
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("APP列表", "读取失败: " + msg);
				loadFailed();
			}
		});
		
		
	}
	
	
	
	/**
	 * Both responses post to this handler; the boot check runs once for each message.
	 */
	@SuppressLint("HandlerLeak")
	Handler bootHandler = new Handler() {

	
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 1:
				
				if(finishLoadingCarousels&&finishLoadingApps){
					finishLoadingApps=false;//both messages may come after both loads: boot once
					//加载完毕，启动应用
					Log.i("PAL", "启动读取完成");
					loadingProgres.setVisibility(View.INVISIBLE);
					boot();
				}
				break;
			}

			super.handleMessage(msg);
		}

		
	};
	
	/**
	 * The progress bar's visibility serves as a one-shot guard: the first failure hides it and
	 * shows a toast, and a second failure finds it hidden and stays silent.
	 */
	private void loadFailed(){
		if(loadingProgres.getVisibility()==View.VISIBLE){//the other load may have failed already
			loadingProgres.setVisibility(View.INVISIBLE);
			SuperActivityToast.create(this, "读取失败，请检查您的网络设置", 3500).show();
		}
	}
	
	private void boot(){
		Intent mainIntent = new Intent(BootstrapActivity.this,MainActivity.class);

		startActivity(mainIntent);
		// Closes the splash through AppManager after MainActivity has been started.
		AppManager.getAppManager().finishActivity(this);
	}

}
