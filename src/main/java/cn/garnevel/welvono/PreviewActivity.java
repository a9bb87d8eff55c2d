/*
 * Pages through the image URLs from the "urls" extra, starting at the "position" extra or 0. The
 * pager asks the adapter for pages as they near the screen: each is a new ImageView filled by the
 * inherited imageLoader and removed from the container when dropped.
 */
package cn.garnevel.welvono;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.garnevel.welvono.app.BaseActivity;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * the screenshots full size, swiping between them
 */
public class PreviewActivity extends BaseActivity {

	@ViewInject(R.id.preview_pager)
	ViewPager previewPager;

	private String[] urls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview);
		ViewUtils.inject(this);
		// urls must be set before setAdapter, because getCount reads its length; the intent has to
		// carry the "urls" array.
		urls = getIntent().getStringArrayExtra("urls");
		previewPager.setAdapter(new PreviewAdapter());
		previewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
	}

	private class PreviewAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its ImageView itself.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(PreviewActivity.this);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			imageLoader.displayImage(urls[position], imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
