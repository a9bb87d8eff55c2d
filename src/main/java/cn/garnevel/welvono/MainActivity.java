/*
 * Home screen with three action-bar tabs that each swap a fragment into the activity's content
 * view, and a menu that opens the download list or runs an update check. Tab i shows fragments[i],
 * so the titles and fragments arrays must keep the same order and length.
 */
package cn.garnevel.welvono;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import cn.garnevel.updater.YouwillUpdater;
import cn.garnevel.welvono.app.BaseActivity;
import cn.garnevel.welvono.fragment.AgeClassFragment;
import cn.garnevel.welvono.fragment.AppListFragment;
import cn.garnevel.welvono.fragment.ClassListFragment;

import com.lidroid.xutils.util.LogUtils;

public class MainActivity extends BaseActivity implements ActionBar.TabListener {

	private static final String UPDATE_KEY = "welvono";// the app's key on the update server
	private Fragment[] fragments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// New fragment instances are made on every onCreate, so a recreated activity does not
		// reuse the old ones.
		fragments = new Fragment[] { new AppListFragment(), new ClassListFragment(), new AgeClassFragment() };
		String[] titles = { "首页", "分类", "年龄" };

		ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_gradient));
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setLogo(R.drawable.actionbar_logo);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (String title : titles) {
			// The first tab added becomes the selected one, which calls onTabSelected and shows
			// fragments[0] without any tap.
			actionBar.addTab(actionBar.newTab().setText(title).setTabListener(this));
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// replace drops whatever fragment is in the content view; the framework commits ft itself,
		// so there is no commit here.
		ft.replace(android.R.id.content, fragments[tab.getPosition()]);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_downloads) {
			startActivity(new Intent(this, DownloadListActivity.class));
			return true;
		} else if (id == R.id.action_check_update) {
			// init must come before checkUpdate; a NameNotFoundException from the check is only
			// logged, and the item still counts as handled.
			YouwillUpdater.init(this, getPackageName(), UPDATE_KEY, false);
			try {
				YouwillUpdater.checkUpdate();
			} catch (NameNotFoundException e) {
				LogUtils.e(e.getMessage(), e);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
