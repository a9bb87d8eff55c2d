/*
 * Holds the update server endpoint; the app key is appended to APP_INFO_INVOKE_API to fetch
 * version information.
 */
package cn.garnevel.updater;

public class Constant {
	private static String BASE_URL = "https://update.example/";
	public static String APP_INFO_INVOKE_API = BASE_URL+"index.php/api/apps/key/"; 

}
