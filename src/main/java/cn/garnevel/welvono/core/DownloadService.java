package cn.garnevel.welvono.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * keeps the process alive while downloads run and holds the one DownloadManager
 */
public class DownloadService extends Service {

	private static DownloadManager downloadManager;

	public static DownloadManager getDownloadManager(Context context) {
		Context appContext = context.getApplicationContext();
		// one manager for the application's lifetime
		if (downloadManager == null || downloadManager.mContext != appContext) {
			// started before the manager is made; the service does nothing but run
			appContext.startService(new Intent(appContext, DownloadService.class));
			downloadManager = new DownloadManager(appContext);
		}
		return downloadManager;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// start-only; binding is not offered
		return null;
	}
}
