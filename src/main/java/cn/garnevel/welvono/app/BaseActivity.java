/*
 * Base for the app's activities. Each one registers itself with AppManager when created and is
 * handed to AppManager.finishActivity when destroyed. It is locked to portrait and records its
 * latest lifecycle callback in activityState. A shared touch listener gives pressed views a
 * dimmed, shrunken look. Subclasses that want no title bar must call setAllowFullScreen(true)
 * before super.onCreate, because the flag is read there.
 */
package cn.garnevel.welvono.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.lidroid.xutils.util.LogUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity extends Activity {
	
	private static final int ACTIVITY_RESUME = 0;
	private static final int ACTIVITY_STOP = 1;
	private static final int ACTIVITY_PAUSE = 2;
	private static final int ACTIVITY_DESTROY = 3;
	/**
	 * Holds the last of onResume, onPause, onStop or onDestroy to run; before any of them runs it
	 * reads 0, which is the resume value.
	 */
	public int activityState;//0:onresume;1:onstop;2:onpause;3:ondestroy
	
	private boolean mAllowFullScreen = false;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	public void setAllowFullScreen(boolean allowFullScreen) {
		this.mAllowFullScreen = allowFullScreen;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.d(this.getClass()+"---------onCreat ");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// requestWindowFeature only works before content is set, so it runs here, ahead of any
		// setContentView in a subclass's onCreate.
		if(mAllowFullScreen) 
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		AppManager.getAppManager().addActivity(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		LogUtils.d("---------onStart ");
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityState = ACTIVITY_RESUME;
		LogUtils.d("---------onResume ");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		activityState = ACTIVITY_STOP;
		LogUtils.d("---------onStop ");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		activityState = ACTIVITY_PAUSE;
		LogUtils.d("---------onPause ");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtils.d("---------onRestart ");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		activityState = ACTIVITY_DESTROY;
		LogUtils.d("---------onDestroy ");
		AppManager.getAppManager().finishActivity(this);
	}
	
	/**
	 * when make buttons clicked, to make them transparent and scaling a little.
	 */
	protected final static View.OnTouchListener buttonOnTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
					v.setAlpha(0.6f);
					v.setScaleX(0.95f);
					v.setScaleY(0.95f);
			}
			else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setAlpha(1.0f);
					v.setScaleX(1f);
					v.setScaleY(1f);
			}
			// Returning false leaves the event unconsumed, so the view's own click handling still
			// runs after the visual change.
			return false;
		}
	};
}
