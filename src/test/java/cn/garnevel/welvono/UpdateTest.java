/*
 * Tests of the check-update menu item against StoreServer. check() presses the item and waits for
 * the AlertDialog that follows the ProgressDialog. That dialog's positive button downloads
 * welvono-1.1.apk to external storage, and updateAndWaitForInstall waits for the install intent
 * the app then starts. The tests cover the offer and its download, what an earlier file at that
 * path becomes by its MD5, and the dialogs for an up-to-date app, a broken answer, a refused
 * connection and no network.
 */
package cn.garnevel.welvono;

import static cn.garnevel.welvono.StoreStart.boot;
import static cn.garnevel.welvono.StoreStart.server;
import static cn.garnevel.welvono.StoreStart.storage;
import static cn.garnevel.welvono.StoreStart.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * The path the update is saved to; one test writes it first to see what the app does with an
	 * earlier file.
	 */
	private final File apk = new File(Environment.getExternalStorageDirectory(), "welvono-1.1.apk");

	/** chooses the check-update menu item and returns the dialog that answers it */
	private static AlertDialog check(MainActivity main) throws InterruptedException {
		// Noting the dialog shown before the click lets the wait accept only a newer, showing one
		// that is not a ProgressDialog.
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(main).clickMenuItem(R.id.action_check_update);
		waitFor("the answer", () -> ShadowDialog.getLatestDialog() != before
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static void updateAndWaitForInstall(MainActivity main) throws InterruptedException {
		check(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Peeking leaves the intent for the caller's getNextStartedActivity.
		waitFor("the install", () -> shadowOf(main).peekNextStartedActivity() != null);
	}

	@Test
	public void aNewerVersionIsDownloadedCheckedAndInstalled() throws Exception {
		server();
		storage(64L << 20);
		MainActivity main = boot();
		AlertDialog dialog = check(main);
		assertEquals("当前版本 1.0\n发现新版本 1.1\n\n是否更新?", message(dialog));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Dismissing goes through the main looper, so the looper runs briefly before isShowing is
		// checked.
		StoreStart.idle(10);
		assertFalse(dialog.isShowing());

		updateAndWaitForInstall(main);
		assertEquals(Uri.fromFile(apk), shadowOf(main).getNextStartedActivity().getData());
		assertArrayEquals(StoreServer.apk("/apk/welvono-1.1.apk", 48 * 1024), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void theMd5DecidesWhatAnEarlierFileBecomes() throws Exception {
		server();
		storage(64L << 20);
		MainActivity main = boot();
		// complete and right: the server has nothing more to send, and it is installed
		Files.write(apk.toPath(), StoreServer.apk("/apk/welvono-1.1.apk", 48 * 1024));
		updateAndWaitForInstall(main);
		assertEquals(Uri.fromFile(apk), shadowOf(main).getNextStartedActivity().getData());

		// damaged and partial: the rest is resumed, the sum differs, and the file goes
		Files.write(apk.toPath(), new byte[1000]);
		check(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the toast", () -> "下载不完整，请重新检查更新并下载".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(apk.exists());
	}

	@Test
	public void theOtherAnswersHaveTheirDialogs() throws Exception {
		server();
		MainActivity main = boot();
		// Raising the installed versionCode to 2 makes the check answer that no update is needed.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
		assertEquals("当前版本是最新版本，无需更新", message(check(main)));
		// server() clears brokenApi, so it is set on the returned server; every API route then
		// answers 200 with an empty body.
		server().brokenApi = "";
		assertEquals("检查失败，无法从服务器获取正确的版本信息", message(check(main)));

		// Binding port 0 picks a free port, which is closed again at once, so the proxy port now
		// points where nothing listens and the request cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
		}
		assertEquals("检查失败，无法从服务器获取正确的版本信息", message(check(main)));

		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("没有网络链接，请检查您的网络情况", message(check(main)));
	}
}
