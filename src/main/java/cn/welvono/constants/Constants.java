/*
 * Holds the web API endpoints, the APK download folder and location, the progress refresh rate and
 * a set of integer button states. The endpoint constants are BASE_URL plus a path, and several end
 * in a slash so that an id can be appended.
 */
package cn.welvono.constants;

public class Constants{
	private static final String BASE_URL = "https://store.palapps.example/index.php/api/";
	public static final String CAROUSEL_LIST_INVOKER_API = BASE_URL + "carousels";
	public static final String APP_LIST_INVOKER_API = BASE_URL + "apps";//获取所有应用列表
	public static final String APP_LIST_INVOKER_API_WITH_CLASS = BASE_URL + "apps/classid/";//根据分类获取应用列表
	/**
	 * Callers append the age id, e.g. AppAgeClassActivity builds ".../apps/ageid/3".
	 */
	public static final String APP_LIST_INVOKER_API_WITH_AGE = BASE_URL + "apps/ageid/";//根据年龄段获取应用列表
	public static final String APP_LIST_INVOKER_API_WITH_AGE_ALL = BASE_URL + "ages/";//获取所有的年龄段
	public static final String APP_SCREENSHOT_INVOKER_API = BASE_URL + "screenshots/appid/";//获取app app/id下的截屏
	
	public static final String APP_DOWNLOAD_INCREAMENTAL_URL = BASE_URL + "apps_downloads_add/";//获取加上 +id 后得到
	public static final String APK_DOWNLOAD_FOLDER = "/paltest/";
	/**
	 * Not final and not initialised here, so it holds null until code assigns the download
	 * directory at runtime.
	 */
	public static String APK_DOWNLOAD_LOCATION;
	/**
	 * Passed to setRate on download callbacks as the progress refresh interval.
	 */
	public static final int DOWLOAD_PROGRESS_REFRESH_RATE = 0;
	
	//按钮显示界面应该显示的状态
	public static final int STATE_ON_DOWNLOAD = 1;//下载暂停时显示为停止
	public static final int STATE_ON_PAUSE = 2;//暂停时显示为重启
	public static final int STATE_ON_DOWNLOAD_COMPLETED = 3;//下载结束时显示为安装
	public static final int STATE_ON_IDLE = 0;//默认的显示状态
	public static final int STATE_ON_INSTALLED = -1;//已经被安装之后
}
