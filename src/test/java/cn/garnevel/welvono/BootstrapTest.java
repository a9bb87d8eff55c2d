/*
 * Robolectric tests of the start screen against the stub store server. The first checks that boot
 * opens MainActivity once and finishes, loads nine apps and two carousel slides, and marks
 * installed only the app whose package is on the device, then that reloadApps follows later
 * changes. The others check the messages shown when the API answers with HTML and when no network
 * is active, and that nothing further is started.
 */
package cn.garnevel.welvono;

import static cn.garnevel.welvono.StoreStart.install;
import static cn.garnevel.welvono.StoreStart.server;
import static cn.garnevel.welvono.StoreStart.texts;
import static cn.garnevel.welvono.StoreStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.garnevel.welvono.app.PalApplication;
import cn.garnevel.welvono.core.App;

import com.github.johnpersano.supertoasts.SuperActivityToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {

	@Test
	public void bootLoadsTheStoreMarksInstalledAppsAndOpensMain() throws Exception {
		server();
		install("com.example.kids.app3");
		BootstrapActivity bootstrap = Robolectric.setupActivity(BootstrapActivity.class);
		PalApplication application = (PalApplication) RuntimeEnvironment.getApplication();
		// Loading runs in the background, so the test polls until an activity start appears.
		waitFor("boot", () -> shadowOf(application).peekNextStartedActivity() != null);

		Intent next = shadowOf(application).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(bootstrap.isFinishing());
		// After another 100 ms no second start may appear, so MainActivity is opened once.
		StoreStart.idle(100);
		assertNull(shadowOf(application).getNextStartedActivity());
		assertEquals(9, application.getApps().size());
		assertEquals(2, application.getCarousels().size());
		for (App app : application.getApps()) {
			// The app name is the failure message; only id 3 is expected installed, matching the
			// package installed above.
			assertEquals(app.getName(), app.getId() == 3, app.isInstalled());
		}

		shadowOf(application.getPackageManager()).deletePackage("com.example.kids.app3");
		install("com.example.kids.app5");
		// reloadApps must reread the package manager: after swapping installs, only id 5 counts as
		// installed.
		for (App app : application.reloadApps()) {
			assertEquals(app.getName(), app.getId() == 5, app.isInstalled());
		}
	}

	@Test
	public void aBrokenAnswerIsShownAsAFailedLoad() throws Exception {
		server().brokenApi = "<html>502 Bad Gateway</html>";
		BootstrapActivity bootstrap = Robolectric.setupActivity(BootstrapActivity.class);
		StoreStart.idle(300);

		assertTrue(texts(bootstrap.getWindow().getDecorView()).contains("读取失败，请检查您的网络设置"));
		assertFalse(bootstrap.findViewById(R.id.loading_progress).isShown());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// Clears the toasts the failure message left showing.
		SuperActivityToast.cancelAllSuperActivityToasts();
	}

	@Test
	public void withoutNetworkItSaysSoAndLoadsNothing() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// With no active network the screen must not load at all, so getApps stays null.
		shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		BootstrapActivity bootstrap = Robolectric.setupActivity(BootstrapActivity.class);
		StoreStart.idle(300);

		assertTrue(texts(bootstrap.getWindow().getDecorView()).contains("网络不可用，请检查您的网络设置"));
		assertNull(shadowOf(application).getNextStartedActivity());
		assertNull(((PalApplication) application).getApps());
	}
}
