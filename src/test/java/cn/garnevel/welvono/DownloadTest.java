/*
 * Robolectric tests of the store's downloads, run against StoreServer through StoreStart's
 * helpers. server() routes the app's HTTPS to it, storage() sets the free space, boot() opens
 * MainActivity, and waitFor pumps the main looper while the download threads run. The tests press
 * functional buttons to download, pause, resume and install. They then check the button texts, the
 * saved file against StoreServer.apk, the Range headers the server saw and what a second
 * DownloadManager restores.
 */
package cn.garnevel.welvono;

import static cn.garnevel.welvono.StoreStart.boot;
import static cn.garnevel.welvono.StoreStart.install;
import static cn.garnevel.welvono.StoreStart.server;
import static cn.garnevel.welvono.StoreStart.storage;
import static cn.garnevel.welvono.StoreStart.texts;
import static cn.garnevel.welvono.StoreStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;

import cn.garnevel.welvono.app.PalApplication;
import cn.garnevel.welvono.core.App;
import cn.garnevel.welvono.core.DownloadInfo;
import cn.garnevel.welvono.core.DownloadManager;
import cn.garnevel.welvono.core.DownloadService;
import cn.garnevel.welvono.fragment.AppListFragment;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.gson.Gson;
import com.lidroid.xutils.http.HttpHandler.State;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	private final Application application = RuntimeEnvironment.getApplication();

	/**
	 * Waits until more than two rows are laid out, because the tests reach rows 1 and 2; before
	 * the list fills from the server, getChildAt(2) would give null.
	 */
	private static ListView homeList(MainActivity main) throws InterruptedException {
		ListView list = main.findViewById(R.id.app_list);
		waitFor("rows", () -> list.getChildCount() > 2);
		return list;
	}

	/**
	 * Takes the next started activity from the application's shadow, which must be the install
	 * intent: the APK MIME type, with the saved file's path as its data.
	 */
	private void assertInstallIntentFor(DownloadInfo info) {
		Intent install = shadowOf(application).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(info.getFileSavePath(), install.getData().getPath());
	}

	/**
	 * Reads the app list through StoreServer and returns the app at position id, counting from 1.
	 * An IOException becomes an AssertionError so the method can run inside a waitFor condition,
	 * which cannot throw checked exceptions.
	 */
	private static App served(int id) {
		try (Reader in = new InputStreamReader(new URL("https://store.example/index.php/api/apps").openStream(), "UTF-8")) {
			return new Gson().fromJson(in, App[].class)[id - 1];
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h740dp-xhdpi")
	public void aRowOpensDownloadsPausesResumesAndInstalls() throws Exception {
		StoreServer server = server();
		storage(64L << 20);
		// The first app is installed, and the package manager shadow answers a launcher query for
		// its package with this activity. So its row's button opens it: the click below must start
		// com.example.kids.app1.Main.
		install("com.example.kids.app1");
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.kids.app1";
		launcher.activityInfo.name = "com.example.kids.app1.Main";
		shadowOf(application.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.kids.app1"),
				launcher);
		ListView list = homeList(boot());
		Supplier<Button> button = () -> list.getChildAt(2).findViewById(R.id.functional_btn);

		list.getChildAt(1).findViewById(R.id.functional_btn).performClick();
		assertEquals(new ComponentName("com.example.kids.app1", "com.example.kids.app1.Main"),
				shadowOf(application).getNextStartedActivity().getComponent());

		assertTrue("a row below the pressed one is shown", list.getChildCount() > 3);
		button.get().performClick();
		DownloadInfo info = DownloadService.getDownloadManager(application).getDownloadInfo(0);
		// Waiting for progress makes the pause below land mid-file. StoreServer sends 8192 bytes
		// every 20 ms, so the 200 KB APK takes 25 chunks, about half a second.
		waitFor("the row's progress", () -> ((NumberProgressBar) list.getChildAt(2).findViewById(R.id.download_progress))
				.getProgress() > 0);
		assertTrue(info.getFileSavePath().startsWith(Environment.getExternalStorageDirectory() + "/paltest/"));
		assertEquals("暂停", button.get().getText());
		assertTrue(texts(list.getChildAt(2)).contains("24"));
		// The row shows 24 straight away; waiting on the server's own count proves the download
		// was also reported to the API.
		waitFor("the count", () -> served(2).getDownloadTimes() == 24);

		button.get().performClick();
		// The download's state turns CANCELLED at once, but the handler thread stops later;
		// waiting for the handler keeps the file length stable before it is read.
		assertEquals(State.CANCELLED, info.getState());
		waitFor("the pause", () -> info.getHandler().getState() == State.CANCELLED);
		File apk = new File(info.getFileSavePath());
		long partial = apk.length();
		assertTrue(partial > 0 && partial < 200 * 1024);
		assertEquals("继续", button.get().getText());

		button.get().performClick();
		waitFor("安装", () -> button.get().getText().equals("安装"));
		// The resume must ask from the byte where the pause left off: for example, a 40960-byte
		// partial file gives bytes=40960-. The finished file must also equal the whole generated
		// APK, so the second part was appended to the first.
		assertTrue(server.apkRanges.contains("bytes=" + partial + "-"));
		assertArrayEquals(StoreServer.apk("/apk/app2.apk", 200 * 1024), Files.readAllBytes(apk.toPath()));
		button.get().performClick();
		assertInstallIntentFor(info);
	}

	@Test
	public void withTooLittleRoomNoDownloadStarts() throws Exception {
		server();
		// 100 KB free is 25 blocks of 4096 bytes, too little for the app in row 1, so the press
		// only shows the toast and adds no download.
		storage(100 * 1024);
		ListView list = homeList(boot());

		list.getChildAt(1).findViewById(R.id.functional_btn).performClick();
		assertEquals("下载空间不足，请清理空间后再试", ShadowToast.getTextOfLatestToast());
		assertEquals(0, DownloadService.getDownloadManager(application).getDownloadInfoListCount());
	}

	@Test
	public void theDetailDownloadsAndTheListPausesResumesAndInstalls() throws Exception {
		server();
		storage(64L << 20);
		MainActivity main = boot();
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class, new Intent().putExtra(
				AppListFragment.SER_KEY, ((PalApplication) application).getApps().get(4))).setup().get();
		detail.findViewById(R.id.functional_btn).performClick();
		DownloadInfo info = DownloadService.getDownloadManager(application).getDownloadInfo(0);

		shadowOf(main).clickMenuItem(R.id.action_downloads);
		// Robolectric records the menu's intent without starting the activity, so
		// DownloadListActivity is built from it here.
		DownloadListActivity downloads = Robolectric
				.buildActivity(DownloadListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = downloads.findViewById(R.id.download_list);
		waitFor("the row", () -> list.getChildCount() == 1 && info.getProgress() > 0);
		Button button = list.getChildAt(0).findViewById(R.id.functional_btn);
		assertEquals("涂鸦画板", texts(list.getChildAt(0)).get(1));

		button.performClick();
		assertEquals(State.CANCELLED, info.getState());
		// No condition marks the pause reaching the button, so the looper runs for 50 ms before
		// the button's text is read.
		StoreStart.idle(50);
		assertEquals("继续", button.getText());
		button.performClick();
		waitFor("the download", () -> button.getText().equals("安装"));
		button.performClick();
		assertInstallIntentFor(info);
	}

	@Test
	public void downloadsSurviveARestartAndAnUnfinishedOneComesBackPaused() throws Exception {
		server();
		DownloadManager manager = new DownloadManager(application);
		File folder = application.getExternalFilesDir(null);
		manager.addNewDownload(6, "https://apk.example/apk/app6.apk", "七巧板", folder + "/6.apk", true, false, null, null);
		waitFor("the first", () -> manager.getDownloadInfo(0).getState() == State.SUCCESS);
		manager.addNewDownload(5, "https://apk.example/apk/app5.apk", "涂鸦画板", folder + "/5.apk", true, false, null, null);
		waitFor("progress", () -> manager.getDownloadInfo(1).getProgress() > 0);

		// The second manager is made while the second download still runs and before it is
		// stopped, so its paused state comes from what was stored, not from the stop. 80 * 1024 is
		// the first APK's full size in bytes.
		DownloadManager restarted = new DownloadManager(application);
		manager.stopDownload(manager.getDownloadInfo(1));
		assertEquals(2, restarted.getDownloadInfoListCount());
		assertEquals(State.SUCCESS, restarted.getDownloadInfo(0).getState());
		assertEquals(80 * 1024, restarted.getDownloadInfo(0).getProgress());
		assertEquals("涂鸦画板", restarted.getDownloadInfo(1).getFileName());
		assertEquals(State.CANCELLED, restarted.getDownloadInfo(1).getState());
	}
}
