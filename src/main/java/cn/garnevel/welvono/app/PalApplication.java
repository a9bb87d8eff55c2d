/*
 * Application object that holds the app and carousel lists shared across screens, sets up the
 * image loader at startup and offers device helpers. reloadApps refreshes each stored App against
 * the installed packages and the download manager's records. canDownload chooses external or
 * internal storage by free space and writes the chosen folder into the shared
 * Constants.APK_DOWNLOAD_LOCATION, so it must run before anything reads that path. The other
 * helpers start an APK install, launch an installed app, format sizes, check connectivity and post
 * a download count to the server.
 */
package cn.garnevel.welvono.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import cn.welvono.constants.Constants;
import cn.garnevel.welvono.core.App;
import cn.garnevel.welvono.core.Carousel;
import cn.garnevel.welvono.core.DownloadInfo;
import cn.garnevel.welvono.core.DownloadManager;
import cn.garnevel.welvono.core.DownloadService;

import com.github.johnpersano.supertoasts.SuperToast;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.util.List;

public class PalApplication extends Application {
	
	/**
	 * Filled by setApps; reloadApps reads and updates it in place, so it must be set before
	 * reloadApps is called.
	 */
	private List<App> apps;
	private List<Carousel> carousels;
	private final static int ERROR = -1;
	/**
	 * Set by canDownload just before setDownloadLocation reads it.
	 */
	private boolean downloadOnSD = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Application.onCreate runs before any activity is created, so the ImageLoader singleton
		// that BaseActivity holds is configured before screens use it.
		initImageLoader(getApplicationContext());
	}

	/**
	 * reflesh the present state of apps
	 */
	public List<App> reloadApps(){
		//get package info
		List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
		
		// For each app: clear the installed flag, link it to its download record, then mark it
		// installed if a package with its name is on the device.
		for(int i=0;i<apps.size();i++){
			App app = apps.get(i);
			app.setInstalled(false);
			
			DownloadManager downloadManager = DownloadService.getDownloadManager(PalApplication.this);
			// Stores the position of the first record whose app id matches; that index is what
			// downloadInfoIndex later refers to.
			for(int k=0;k<downloadManager.getDownloadInfoListCount();k++){
				DownloadInfo temp = downloadManager.getDownloadInfo(k);
				if(	temp.getAppId() == app.getId()){
					app.setHasDownloadInfo(true);
					app.setDownloadInfoIndex(k);
					break;
				}
			}
			
			for(int j=0; j<packages.size(); j++) {
				PackageInfo packageInfo = packages.get(j);

			    String packageName = packageInfo.packageName;
				// A null package name never matches, so such an app stays marked not installed.
				if(app.getPackageName() != null && app.getPackageName().equals(packageName)){
					app.setInstalled(true);
				}
				// Writes back the same object, so list order and size are unchanged.
				apps.set(i, app);
			}
		}
		return apps;
	}

	//called in oncreate
	/**
	 * deal with imageloader
	 */
	public static void initImageLoader(Context context) {

		//config of imageloader
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
			.threadPriority(Thread.NORM_PRIORITY - 2)
			.denyCacheImageMultipleSizesInMemory()
			.diskCacheFileNameGenerator(new Md5FileNameGenerator())
			.diskCacheSize(50 * 1024 * 1024) // 50 Mb
			.tasksProcessingOrder(QueueProcessingType.LIFO)
			.writeDebugLogs()
			.build();
		//init according to config
		ImageLoader.getInstance().init(config);
	}
	
	/**
	 * test if there is network available 
	 */
	public boolean isNetworkAvailable(Context context) {
		boolean isAvailable = false;
		// Any exception while querying connectivity leaves the result false.
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = cm.getActiveNetworkInfo();
			if (netWorkInfo != null && netWorkInfo.isAvailable()) {
				isAvailable = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isAvailable;
	}
	
	/**
	 * start install
	 */
	public void installNewApk(String filePAth){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The Application context has no task of its own, so Android requires NEW_TASK to start an
		// activity from it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filePAth)), "application/vnd.android.package-archive");
		Log.i("PAL", "下载的apk文件位置："+filePAth);
		startActivity(intent);
	}
	
	public void openApp(String packageName) {
		PackageManager packageManager = getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity; the method then only logs and returns.
		if (intent==null) {
			System.out.println("APP not found!");
			return;
		}
		startActivity(intent);
	}
	
	public String formatSize(long size) {
        long SIZE_KB = 1024;
        long SIZE_MB = SIZE_KB*1024;
        long SIZE_GB = SIZE_MB*1024;
        // The input is taken as kilobytes and turned into bytes. For example, 2048 becomes
        // 2,097,152, which falls in the MB range and prints "2.00 MB"; 0 prints "0 B".
        long l = size*SIZE_KB;
        if(l < SIZE_KB) {
            return String.format("%d B", (int)l);
        } else if (l < SIZE_MB) {
            return String.format("%.2f KB", l/(float)SIZE_KB);
        } else if (l < SIZE_GB) {
            return String.format("%.2f MB", l/(float)SIZE_MB);
        } else {
    		return String.format("%.2f GB", l/(float)SIZE_GB);
        }
    }
	
	private boolean isEnoughForDownload(long downloadSize){
		long spaceLeft;
		// When external storage is mounted, only its free space is checked; internal space is used
		// otherwise.
		if(externalMemoryAvailable())
			spaceLeft = getAvailableExternalMemorySize();//have external memory
		else 			
			spaceLeft = getAvailableInternalMemorySize();
		
		if(spaceLeft >= downloadSize)
			return true;
		else 
			return false;
	}
		
	public static long getAvailableInternalMemorySize() {
		    File path = Environment.getDataDirectory();
		    StatFs stat = new StatFs(path.getPath());
		    long blockSize = stat.getBlockSize();
		    long availableBlocks = stat.getAvailableBlocks();
		    // Both factors are long, so large products such as 4096-byte blocks times 1,000,000
		    // blocks (4,096,000,000) do not overflow int.
		    return availableBlocks * blockSize;
	}
		 
	public static long getAvailableExternalMemorySize() {
		    if (externalMemoryAvailable()) {
			        File path = Environment.getExternalStorageDirectory();
			 
			        StatFs stat = new StatFs(path.getPath());
			        long blockSize = stat.getBlockSize();
			        long availableBlocks = stat.getAvailableBlocks();
			        return availableBlocks * blockSize;
		   } else {
			   // -1 signals unmounted storage; it is below any real size, so a size comparison
			   // against it fails.
			   return ERROR;
		   }
	 }
	
	public static boolean externalMemoryAvailable() {
	    return android.os.Environment.getExternalStorageState().equals(
	            android.os.Environment.MEDIA_MOUNTED);
	}
	
	public boolean canDownload(long downloadSize){
		// External storage wins when it is mounted and big enough; otherwise internal storage is
		// tried; if neither fits, a toast tells the user and false is returned. Each successful
		// branch sets downloadOnSD before setDownloadLocation, which reads it.
		if(PalApplication.externalMemoryAvailable() && isEnoughForDownload(downloadSize)){	//have external memory and enough free space
			downloadOnSD = true;
			setDownloadLocation();
			Log.i("PAL", "在SD卡下载");
		}else if (getAvailableInternalMemorySize() >= downloadSize){					//not enough external memory but enough internal space
			downloadOnSD = false;
			setDownloadLocation();
			Log.i("PAL", "在机器内部卡下载");
			return true;
		}else{																			//not enough free space
			SuperToast.create(this, "没有足够的储存空间以供下载", SuperToast.Duration.LONG).show();
			return false;
		}
		return true;
	}
	
	private void setDownloadLocation(){
		if(downloadOnSD)
			Constants.APK_DOWNLOAD_LOCATION =  Environment.getExternalStorageDirectory()+Constants.APK_DOWNLOAD_FOLDER;
    	else
    		Constants.APK_DOWNLOAD_LOCATION = getFilesDir()+Constants.APK_DOWNLOAD_FOLDER;
	}
	
	/**
	 * 记录下载次数
	 */
	public void addDownloadTimes(int appid){
		// Sends the app id as the POST body field appid. The request runs asynchronously and its
		// outcome is only logged, never reported to the caller.
		RequestParams params = new RequestParams();
		params.addBodyParameter("appid", String.valueOf(appid));
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, "https://store.example/index.php/api/apps_downloads_add/", params, new RequestCallBack<String>() {
			
			@Override
			public void onStart() {
				Log.i("youwill", "记录下载次数开始");
			}

			@Override
			public void onLoading(long total, long current, boolean isUploading) {
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.i("youwill","记录下载次数完成");
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.i("youwill","记录下载次数失败，原因："+msg);
			}
		});
	}
	

	public List<App> getApps() {
		return apps;
	}

	public void setApps(List<App> apps) {
		this.apps = apps;
	}

	public List<Carousel> getCarousels() {
		return carousels;
	}

	public void setCarousels(List<Carousel> carousels) {
		this.carousels = carousels;
	}
}
