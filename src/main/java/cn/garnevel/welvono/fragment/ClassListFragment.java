/*
 * Shows eight category images and opens AppClassActivity for the one tapped. xUtils injection in
 * onCreateView binds the image fields and the @OnClick handlers. Each handler passes a fixed id
 * from 1 to 8, with its display title, to openClass.
 */
package cn.garnevel.welvono.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.garnevel.welvono.AppClassActivity;
import cn.garnevel.welvono.R;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class ClassListFragment extends Fragment {

	/**
	 * Set in onAttach. openClass builds its intent from it, so taps assume the fragment is
	 * attached.
	 */
	private Context mContext;

	@ViewInject(R.id.language_image)
	ImageView language_image;

	@ViewInject(R.id.logic_image)
	ImageView logic_image;

	@ViewInject(R.id.english_image)
	ImageView english_image;

	@ViewInject(R.id.manner_image)
	ImageView manner_image;

	@ViewInject(R.id.artcreation_image)
	ImageView artcreation_image;

	@ViewInject(R.id.smarter_image)
	ImageView smarter_image;

	@ViewInject(R.id.wiki_image)
	ImageView wiki_image;

	@ViewInject(R.id.parentapp_image)
	ImageView parentapp_image;

	public ClassListFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mContext = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_main_class_list,
				container, false);
		// Binds both the image fields and the private @OnClick methods; without this call, taps do
		// nothing.
		ViewUtils.inject(this, rootView);
		return rootView;
	}

	@OnClick(R.id.language_image)
	private void languageClick(View view) {
		// Category 1. Ids run from 1 to 8 in the order the handlers appear, each paired with a
		// fixed Chinese title.
		openClass(1, "语言学习");
		Log.i("PAL", "Clicked");
	}

	@OnClick(R.id.logic_image)
	private void logicClick(View view) {
		openClass(2, "数理逻辑");
		Log.i("PAL", "Clicked");
	}

	@OnClick(R.id.english_image)
	private void englishClick(View view) {
		openClass(3, "趣味英语");
		Log.i("PAL", "Clicked");
	}

	@OnClick(R.id.manner_image)
	private void mannerClick(View view) {
		openClass(4, "人际礼仪");
		Log.i("PAL", "Clicked");
	}

	@OnClick(R.id.artcreation_image)
	private void artcreationClick(View view) {
		openClass(5, "艺术创造");
		Log.i("PAL", "Clicked");
	}

	@OnClick(R.id.smarter_image)
	private void smarterClick(View view) {
		openClass(6, "益智思维");
		Log.i("PAL", "Clicked");
	}

	@OnClick(R.id.wiki_image)
	private void wikiClick(View view) {
		openClass(7, "认知百科");
		Log.i("PAL", "Clicked");
	}

	@OnClick(R.id.parentapp_image)
	private void parentappClick(View view) {
		openClass(8, "家长应用");
		Log.i("PAL", "Clicked");
	}

	/**
	 * The category id and title travel as the "classid" and "classname" extras, so a receiver must
	 * read those exact keys.
	 */
	private void openClass(int classid, String classname) {
		Intent intent = new Intent(mContext, AppClassActivity.class);
		intent.putExtra("classid", classid);
		intent.putExtra("classname", classname);
		startActivity(intent);
	}
}
