/*
 * Checks two PalApplication methods: formatSize, which takes kilobytes, and canDownload, which
 * takes bytes and sets Constants.APK_DOWNLOAD_LOCATION to the folder it chose. With storage
 * mounted that folder is under external storage; with storage removed it is under the app's files
 * folder.
 */
package cn.garnevel.welvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.garnevel.welvono.app.PalApplication;
import cn.welvono.constants.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class PalApplicationTest {
	private final PalApplication application = (PalApplication) RuntimeEnvironment.getApplication();

	@Test
	public void formatSizeTakesKilobytes() {
		assertEquals("0 B", application.formatSize(0));
		assertEquals("120.00 KB", application.formatSize(120));
		// 2560 KB / 1024 = 2.50 MB.
		assertEquals("2.50 MB", application.formatSize(2560));
		assertEquals("3.00 GB", application.formatSize(3 << 20));
	}

	@Test
	public void canDownloadPicksTheStorageWithRoom() {
		StoreStart.storage(1 << 20);
		assertTrue(application.canDownload(1000));
		assertEquals(Environment.getExternalStorageDirectory() + "/paltest/", Constants.APK_DOWNLOAD_LOCATION);
		assertFalse(application.canDownload(2 << 20));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Internal storage gets 10 free blocks of 4096 bytes, 40960 in all: 1000 bytes fit, but
		// 100 * 1024 = 102400 do not.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 10, 10);
		assertTrue(application.canDownload(1000));
		assertEquals(application.getFilesDir() + "/paltest/", Constants.APK_DOWNLOAD_LOCATION);
		assertFalse(application.canDownload(100 * 1024));
	}
}
