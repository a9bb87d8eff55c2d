// Stand-in for xUtils 2 (not served by any registry): loads an image from a URL on a worker thread and shows it
// in an ImageView, with a placeholder while it loads.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {
	private static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
		Thread thread = new Thread(r, "xutils-bitmap");
		thread.setDaemon(true);
		return thread;
	});
	/** the url that each view is to show last; touched on the main thread only */
	private static final Map<ImageView, String> WANTED = new WeakHashMap<ImageView, String>();
	private final Context context;
	private int loadingImage;

	public BitmapUtils(Context context) {
		this.context = context;
	}

	public void configDefaultLoadingImage(int resId) {
		loadingImage = resId;
	}

	public void display(final ImageView view, final String url) {
		if (loadingImage != 0) {
			view.setImageDrawable(context.getResources().getDrawable(loadingImage));
		}
		WANTED.put(view, url);
		if (url == null) {
			return;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		POOL.execute(() -> {
			try (InputStream in = new URL(url).openStream()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
				final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
				main.post(() -> {
					// This stub has no memory or disk cache, unlike xUtils, so every display()
					// downloads the image again.
					if (bitmap != null && url.equals(WANTED.get(view))) {
						view.setImageBitmap(bitmap);
					}
				});
			} catch (Exception e) {
				com.lidroid.xutils.util.LogUtils.e("load failed: " + url, e);
			}
		});
	}
}
