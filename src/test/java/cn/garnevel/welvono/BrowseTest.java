/*
 * Robolectric tests that walk the store's browsing screens against the stub server: home list,
 * carousel, category and age pages, recreation on each tab, failed loads, app detail and
 * screenshot preview. Helpers read the App a click opened, click a whole view tree, switch tabs
 * synchronously, and check that a list's installed flag follows packages added and removed between
 * pause and resume. Loading is asynchronous, so tests wait with waitFor or idle before asserting.
 */
package cn.garnevel.welvono;

import static cn.garnevel.welvono.StoreStart.boot;
import static cn.garnevel.welvono.StoreStart.server;
import static cn.garnevel.welvono.StoreStart.texts;
import static cn.garnevel.welvono.StoreStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.garnevel.welvono.app.PalApplication;
import cn.garnevel.welvono.core.App;
import cn.garnevel.welvono.fragment.AppListFragment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	private static App opened(Activity from) {
		// Reads the App serialized under SER_KEY in the next started intent; a click must have
		// started one first.
		return (App) shadowOf(from).getNextStartedActivity().getSerializableExtra(AppListFragment.SER_KEY);
	}

	/**
	 * Depth-first, parent before children, clicks every view that has a listener, so each
	 * clickable view in the carousel is clicked once.
	 */
	private static void clickAll(View view) {
		if (view.hasOnClickListeners()) {
			view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			clickAll(((ViewGroup) view).getChildAt(i));
		}
	}

	@Test
	public void homeListsEveryAppAndARowOpensItsDetail() throws Exception {
		server();
		MainActivity main = boot();
		ListView list = main.findViewById(R.id.app_list);
		waitFor("rows", () -> list.getChildCount() > 2);

		// The adapter has one item ahead of the nine apps, so child 1 is the first app.
		assertEquals(1 + 9, list.getAdapter().getCount());
		View row = list.getChildAt(1);
		// texts gives the row's strings in view order: button label, name, size, a number and the
		// summary.
		assertEquals(Arrays.asList("下载", "拼音乐园", "120.00 KB", "13", "看图学拼音，边听边读。"), texts(row));
		row.findViewById(R.id.app_card).performClick();
		assertEquals("拼音乐园", opened(main).getName());
	}

	@Test
	public void aSlideOpensItsAppOrTheBrowser() throws Exception {
		server();
		MainActivity main = boot();
		StoreStart.idle(200);
		clickAll(main.findViewById(R.id.carousel));

		List<String> opened = new ArrayList<String>();
		// Drains every start: browser intents are recorded as action plus URL, app detail intents
		// by the app's name.
		for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null;) {
			opened.add(intent.getAction() != null ? intent.getAction() + " " + intent.getData()
					: ((App) intent.getSerializableExtra(AppListFragment.SER_KEY)).getName());
		}
		assertTrue(opened.toString(), opened.contains("数字火车"));
		assertTrue(opened.toString(), opened.contains(Intent.ACTION_VIEW + " http://guide.example/parents"));
	}

	@Test
	public void aCategoryPictureListsItsAppsAndBackCloses() throws Exception {
		server();
		MainActivity main = boot();
		// Tab 1 is the category tab; the picture's intent carries the class name and is reused
		// below to build AppClassActivity.
		main.getActionBar().setSelectedNavigationItem(1);
		StoreStart.idle(50);
		main.findViewById(R.id.language_image).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals("语言学习", intent.getStringExtra("classname"));

		ActivityController<AppClassActivity> controller = Robolectric.buildActivity(AppClassActivity.class, intent).setup();
		AppClassActivity classes = controller.get();
		ListView list = classes.findViewById(R.id.app_list);
		waitFor("class apps", () -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("识字卡片", ((App) list.getAdapter().getItem(1)).getName());
		assertInstalledFollowsThePhone(controller, list);
		classes.findViewById(R.id.icon_back).performClick();
		assertTrue(classes.isFinishing());
	}

	/** installed, then removed elsewhere: back on the list, the first app's row follows */
	private static void assertInstalledFollowsThePhone(ActivityController<?> controller, ListView list) {
		// The same App object is checked after each resume, so the screen must update its apps in
		// place rather than replace them.
		App first = (App) list.getAdapter().getItem(0);
		StoreStart.install(first.getPackageName());
		controller.pause().resume();
		assertTrue(first.isInstalled());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(first.getPackageName());
		controller.pause().resume();
		assertFalse(first.isInstalled());
	}

	private static void select(MainActivity main, int tab) {
		main.getActionBar().setSelectedNavigationItem(tab);
		// Runs the tab's fragment transaction now, so its views can be found right away.
		main.getFragmentManager().executePendingTransactions();
	}

	private static ListView ages(MainActivity main) throws InterruptedException {
		select(main, 2);
		ListView ages = main.findViewById(R.id.age_list_view);
		waitFor("age rows", () -> ages.getChildCount() == 2);
		return ages;
	}

	@Test
	public void anAgeRowShowsSixAppsAndViewMoreListsThemAll() throws Exception {
		StoreServer server = server();
		MainActivity main = boot();
		ages(main); // and leave the tab while its rows' apps still load
		// Returning to the age tab after the earlier loads had time to finish must still produce
		// both rows with their app grids.
		select(main, 0);
		StoreStart.idle(300);
		ListView ages = ages(main);
		waitFor("age rows", () -> ages.getChildCount() == 2
				&& ((GridView) ages.getChildAt(0).findViewById(R.id.apps_list)).getAdapter() != null);
		View row = ages.getChildAt(0);
		GridView grid = row.findViewById(R.id.apps_list);
		assertEquals(6, grid.getAdapter().getCount());
		// performItemClick at position 1 picks the second app of the first age row.
		grid.performItemClick(null, 1, 1);
		assertEquals("数字火车", opened(main).getName());

		row.findViewById(R.id.view_more).performClick();
		ActivityController<AppAgeClassActivity> controller = Robolectric
				.buildActivity(AppAgeClassActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		AppAgeClassActivity age = controller.get();
		ListView list = age.findViewById(R.id.app_list);
		waitFor("age apps", () -> list.getAdapter() != null);
		// The full age list has seven apps, one more than the row shows.
		assertEquals(7, list.getAdapter().getCount());
		assertInstalledFollowsThePhone(controller, list);
		assertTrue(texts(age.getWindow().getDecorView()).contains("3-6岁"));
		shadowOf(age).clickMenuItem(R.id.action_downloads);
		assertEquals(DownloadListActivity.class.getName(),
				shadowOf(age).getNextStartedActivity().getComponent().getClassName());
		age.findViewById(R.id.back).performClick();
		assertTrue(age.isFinishing());

		// From here the server sends the broken answer, so reopening the age tab must leave the
		// list empty.
		server.brokenApi = "";
		select(main, 0);
		select(main, 2);
		StoreStart.idle(300);
		assertEquals(0, ((ListView) main.findViewById(R.id.age_list_view)).getChildCount());
	}

	@Test
	public void eachTabComesBackAfterARotation() throws Exception {
		server();
		boot();
		// A second MainActivity under a controller; recreate rebuilds it as a rotation would, once
		// after each of the three tab selections.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		for (int tab = 0; tab < 3; tab++) {
			main.get().getActionBar().setSelectedNavigationItem(tab);
			StoreStart.idle(50);
			main.recreate();
		}
		ListView list = main.get().findViewById(R.id.app_list);
		// The home list must still fill after the last recreation.
		waitFor("rows", () -> list.getChildCount() > 2);
	}

	private static void assertBothListsShowTextNull() throws InterruptedException {
		// Both screens read the same intent, with class and age id 1.
		Intent intent = new Intent().putExtra("classid", 1).putExtra("ageid", 1);
		AppClassActivity classes = Robolectric.buildActivity(AppClassActivity.class, intent).setup().get();
		AppAgeClassActivity age = Robolectric.buildActivity(AppAgeClassActivity.class, intent).setup().get();

		waitFor("text_null", () -> classes.findViewById(R.id.text_null).isShown()
				&& age.findViewById(R.id.text_null).isShown());
	}

	@Test
	public void failedLoadsShowTextNull() throws Exception {
		server().brokenApi = "<html>502 Bad Gateway</html>";
		assertBothListsShowTextNull();

		int closed;
		// Binding port 0 takes a free port and closing the socket frees it, so nothing listens
		// there; requests sent through a proxy on it fail at connect time instead of receiving a
		// bad body.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty("https.proxyPort", String.valueOf(closed));
		assertBothListsShowTextNull();
	}

	@Test
	public void detailShowsTheAppAndItsScreenshots() throws Exception {
		server();
		boot();
		// The first app in store order, shown as 拼音乐园 on the home list.
		App app = ((PalApplication) RuntimeEnvironment.getApplication()).getApps().get(0);
		AppDetailActivity detail = Robolectric.buildActivity(AppDetailActivity.class,
				new Intent().putExtra(AppListFragment.SER_KEY, app)).setup().get();
		// containsAll ignores order and any extra text on the page.
		assertTrue(texts(detail.getWindow().getDecorView()).containsAll(Arrays.asList("拼音乐园", "童趣工作室", "1.1",
				"2014-02-11", "120.00 KB", "看图学拼音，边听边读。", "看图学拼音，边听边读。适合3到6岁的孩子。")));

		LinearLayout shots = detail.findViewById(R.id.appScreenshotListView);
		waitFor("screenshots", () -> shots.getChildCount() == 3);
		// Tapping the second screenshot passes position 1 with the full URL list, whose third
		// entry points at the app's third shot.
		shots.getChildAt(1).performClick();
		Intent preview = shadowOf(detail).getNextStartedActivity();
		assertEquals(1, preview.getIntExtra("position", -1));
		assertEquals(Uri.parse(preview.getStringArrayExtra("urls")[2]).getPath(), "/shots/app1-3-180x320.png");
		shadowOf(detail).clickMenuItem(android.R.id.home);
		assertTrue(detail.isFinishing());

		// With the broken answer the detail page loads no screenshots.
		server().brokenApi = "";
		detail = Robolectric.buildActivity(AppDetailActivity.class,
				new Intent().putExtra(AppListFragment.SER_KEY, app)).setup().get();
		StoreStart.idle(300);
		assertEquals(0, ((LinearLayout) detail.findViewById(R.id.appScreenshotListView)).getChildCount());
	}

	@Test
	public void previewStartsAtTheTappedScreenshotAndLoadsIt() throws Exception {
		server();
		String[] urls = { "https://img.example/a-20x30.png", "https://img.example/b-20x30.png",
				"https://img.example/c-20x30.png" };
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class,
				new Intent().putExtra("urls", urls).putExtra("position", 2)).setup().get();
		ViewPager pager = preview.findViewById(R.id.preview_pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(3, pager.getAdapter().getCount());
		// At the last page the pager holds it and its neighbour, and both must have their image
		// before the wait ends.
		waitFor("the picture", () -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (((ImageView) pager.getChildAt(i)).getDrawable() == null) {
					return false;
				}
			}
			return pager.getChildCount() == 2;
		});
		pager.setCurrentItem(0);
		StoreStart.idle(50);
		// After jumping back to the first page the test expects three page views in the pager.
		assertEquals(3, pager.getChildCount());
	}
}
