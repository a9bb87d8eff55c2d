package cn.garnevel.welvono.app;

import android.app.Activity;

import java.util.Stack;

/**
 * keeps the stack of open activities
 */
public class AppManager {

	private static AppManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppManager getAppManager() {
		// created on first use with no locking
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * drops the activity from the stack and finishes it
	 */
	public void finishActivity(Activity activity) {
		// removes the first matching entry; an activity not on the stack is still finished
		activityStack.remove(activity);
		activity.finish();
	}
}
