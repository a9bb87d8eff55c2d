/*
 * Checks a server for a newer build of an app, asks the user through dialogs, then downloads the
 * APK, verifies it and launches its installation. All state lives in static fields set by init,
 * which must run before checkUpdate. checkUpdate fills currentVersion from the package manager and
 * serverVersion from the JSON response. A higher server versionCode shows either the forced or the
 * optional update dialog, and the confirm button of either calls downloadApk. The APK is saved
 * under external storage by the server's file name and its MD5 is compared with the server value;
 * only a match opens the installer, and a mismatch deletes the file.
 */
package cn.garnevel.updater;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.IOException;

public final class YouwillUpdater {
	/**
	 * Filled by checkUpdate from the installed package; only the code and name are set.
	 */
	static Version currentVersion;
	/**
	 * Parsed from the server response and null or stale until a check succeeds; downloadApk and
	 * installNewApk read its APK name, path and MD5.
	 */
	static Version serverVersion;
	private static Context mContext;
	static ProgressDialog checkVersionDialog;

	/**
	 * When true, a newer server version shows a dialog whose cancel button exits the process, and
	 * no "already latest" dialog is ever shown.
	 */
	static boolean forceUpdate = false;

	private static ProgressDialog downloadDialog;

	private static String appPackageName;
	private static String appKey;

	/**
	 * Must run before any other method, because they all read the Context and package name stored
	 * here; calling it again replaces them and resets currentVersion.
	 */
	public static void init(Context mContext, String packageName,
			String appkey, boolean forceUpdate) {
		YouwillUpdater.mContext = mContext;
		appPackageName = packageName;
		appKey = appkey;
		currentVersion = new Version();
		YouwillUpdater.forceUpdate = forceUpdate;
	}

	/**
	 * Any lookup error, such as an unknown package name, is logged and 0 is returned, so a server
	 * versionCode of 1 or more then counts as newer.
	 */
	public static int getCurrentVerCode() throws NameNotFoundException {
		int currentVerCode = 0;
		try {

			currentVerCode = mContext.getPackageManager().getPackageInfo(
					appPackageName, 0).versionCode;
			Log.i("update", "currentVerCode " + currentVerCode);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("update", "getCurrentVerCode Fail: " + e.getMessage());
		}
		return currentVerCode;
	}

	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public static String getCurrentVerName() {
		String currentVerName = "";
		try {
			currentVerName = mContext.getPackageManager().getPackageInfo(
					appPackageName, 0).versionName;
			Log.i("update", "currentVerName " + currentVerName);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("update", "getCurrentVerName Fail: " + e.getMessage());
		}
		return currentVerName;
	}

	/**
	 * The HTTP request runs asynchronously, so this returns before the result is known; outcomes
	 * reach the user only through dialogs shown from the callbacks.
	 */
	public static void checkUpdate() throws NameNotFoundException {
		if (!isNetworkAvailable()) {
			showNoNetworkDialog();
		} else {
			Log.i("update", "Start Check Update");
			currentVersion.setVersionCode(getCurrentVerCode());
			currentVersion.setVersionName(getCurrentVerName());
			Log.i("update", "Fetch Current App Info");
			checkVersionDialog = new ProgressDialog(mContext);
			checkVersionDialog.setMessage("检查版本中");
			HttpUtils http = new HttpUtils();
			http.configRequestRetryCount(10); // 重复请求次数
			http.send(
					HttpRequest.HttpMethod.GET,
					Constant.APP_INFO_INVOKE_API + appKey,
					new RequestCallBack<String>() {

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							String jsonString = responseInfo.result;
							Gson gson = new Gson();
							try {
								// A body that is not valid JSON throws JsonParseException, while
								// an empty body makes Gson return null; both cases fall through to
								// the failure path below.
								serverVersion = gson.fromJson(jsonString,
										new TypeToken<Version>() {
										}.getType());
							} catch (JsonParseException e) {
								serverVersion = null;
							}
							if (serverVersion == null) {
								// Calls the failure callback directly to reuse its
								// dismiss-and-report path; that path never reads the
								// HttpException, so null is passed.
								onFailure(null, jsonString);
								return;
							}
							// Only versionCode decides: a server code of 12 against an installed
							// 11 offers an update, while an equal or lower code does not, whatever
							// the version names say.
							if (serverVersion.getVersionCode() > currentVersion
									.getVersionCode()) {
								try {
									if (forceUpdate) {
										showForceUpdateDialog();
									} else {
										showUpdateDialog();
									}
								} catch (NameNotFoundException e) {
									e.printStackTrace();
								}

							} else {
								try {
									if (!forceUpdate) {
										showNoNeedUpdateDialog();
									}
								} catch (NameNotFoundException e) {
									e.printStackTrace();
								}
							}
							Log.i("update", "Got Json: " + jsonString);

							// Dismissed only after the result dialog has been shown.
							checkVersionDialog.dismiss();
						}

						@Override
						public void onStart() {
							checkVersionDialog.show();
							Log.i("update", "Start Fetch Data From Server");
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							checkVersionDialog.dismiss();
							Log.i("update", "Fetch Data Failed");
							try {
								showFailUpdateDialog();
							} catch (NameNotFoundException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	private static void downloadApk() {
		// Saved at the root of external storage under the server-provided APK name; installNewApk
		// rebuilds the same path, so both must use the same name.
		final String filename = new File(Environment.getExternalStorageDirectory(),
				serverVersion.getApkName()).getPath();
		HttpUtils http = new HttpUtils();
		http.download(serverVersion.getApkPath(), filename, true, true,
				new RequestCallBack<File>() {

					@Override
					public void onStart() {
						downloadDialog = new ProgressDialog(mContext);
						downloadDialog.setTitle("下载更新包中。。。");
						downloadDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 设置水平进度条

						downloadDialog.setCancelable(false);// 设置进度条是否可以按退回键取消
						downloadDialog.show();
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
						// Guards against a zero or unknown total; for example, 512 of 2048 bytes
						// sets the progress to 25.
						if (total > 0) {
							downloadDialog.setProgress((int) (current * 100 / total)); // 设置主进度条当前状态
						}
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						downloadDialog.dismiss();
						try {
							// Logs both checksums for diagnosis; an IOException here is only
							// logged and does not stop the check below.
							Log.i("update", "File Name:" + filename);
							Log.i("update",
									"Server MD5:"
											+ serverVersion.getMD5()
											+ " Local MD5:"
											+ MD5.getFileMD5String(filename));
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						try {
							// On a mismatch the file is deleted, so a later download attempt does
							// not find the bad file.
							if (isMD5Correct(filename, serverVersion.getMD5())) {
								installNewApk();
							} else {
								deleteFile(filename);
								echo("下载不完整，请重新检查更新并下载");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A failure message containing "completely" is taken to mean the file is
						// already fully present from an earlier download, so it goes through the
						// same MD5 check and install as onSuccess.
						if (msg.contains("completely")) {
							try {
								Log.i("update",
										"ALREADY DOWNLOADED ! Server MD5:"
												+ serverVersion.getMD5()
												+ " Local MD5:"
												+ MD5.getFileMD5String(filename));
							} catch (IOException e1) {
								e1.printStackTrace();
							}

							try {
								if (isMD5Correct(filename,
										serverVersion.getMD5())) {
									installNewApk();
								} else {
									deleteFile(filename);
									echo("下载不完整，请重新检查更新并下载");
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							echo("下载失败");
						}
						// Runs after both branches, so the progress dialog closes whether the
						// install started or not.
						downloadDialog.dismiss();
					}
				});
	}

	/**
	 * Deletes a file, or deletes a directory by first recursing into each child so the contents
	 * are removed before the directory itself; a missing path shows a toast instead.
	 */
	public static void deleteFile(String filename) {
		File file = new File(filename);
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File files[] = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFile(files[i].getPath());
				}
			}
			file.delete();
		} else {
			YouwillUpdater.echo("文件不存在");
		}
	}

	private static boolean isMD5Correct(String filename, String expectedMD5)
			throws IOException {
		// The comparison is exact and case-sensitive, so the server MD5 must use the same format
		// that MD5.getFileMD5String produces; a null expected value gives false.
		if (MD5.getFileMD5String(filename).equals(expectedMD5)) {
			return true;
		} else {
			return false;
		}
	}

	private static void installNewApk() {
		Intent intent = new Intent();
		// A VIEW intent with the package-archive MIME type hands the APK to the system installer;
		// the toast is shown first because the installer takes over the screen.
		intent.setAction("android.intent.action.VIEW");
		Uri uri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), serverVersion.getApkName()));
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		echo("安装完成后重新打开应用");
		mContext.startActivity(intent);
	}

	// 强制更新
	static void showForceUpdateDialog() throws NameNotFoundException {
		// The message is built from both version names, so serverVersion must already be set by
		// checkUpdate.
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本 ");
		sb.append(currentVersion.getVersionName());
		sb.append("\n");
		sb.append("发现新版本 ");
		sb.append(serverVersion.getVersionName());
		sb.append("\n");
		sb.append("\n");
		sb.append("注意：更新后才可正常使用App，请选择更新");
		sb.append("\n");
		sb.append("\n");
		sb.append("是否更新?");
		Dialog dialog = new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("更新",// 设置确定按钮
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								downloadApk();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// 点击"取消"按钮之后退出程序
								dialog.dismiss();
								// Declining a forced update ends the whole process, so the old
								// version cannot keep running.
								System.exit(0);
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	// 带忽略按钮
	static void showUpdateDialog() throws NameNotFoundException {
		// Same as the forced dialog but without the warning line, and cancel only closes the
		// dialog.
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本 ");
		sb.append(currentVersion.getVersionName());
		sb.append("\n");
		sb.append("发现新版本 ");
		sb.append(serverVersion.getVersionName());
		sb.append("\n");
		sb.append("\n");
		sb.append("是否更新?");
		Dialog dialog = new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("更新",// 设置确定按钮
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								downloadApk();
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * Shown both for HTTP failures and for responses that could not be parsed into a Version.
	 */
	static void showFailUpdateDialog() throws NameNotFoundException {
		StringBuffer sb = new StringBuffer();
		sb.append("检查失败，无法从服务器获取正确的版本信息");
		Dialog dialog = new AlertDialog.Builder(mContext).setTitle("软件版本更新")
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("好的",// 设置确定按钮
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * Reached only when forceUpdate is false and the server code is not higher than the installed
	 * one.
	 */
	static void showNoNeedUpdateDialog() throws NameNotFoundException {
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本是最新版本，无需更新");
		Dialog dialog = new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("好的",// 设置确定按钮
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * Shown by checkUpdate in place of any request when isNetworkAvailable returns false.
	 */
	private static void showNoNetworkDialog() throws NameNotFoundException {
		StringBuffer sb = new StringBuffer();
		sb.append("没有网络链接，请检查您的网络情况");
		Dialog dialog = new AlertDialog.Builder(mContext)
				.setTitle("软件更新")
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("关闭",// 设置确定按钮
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	/**
	 * Returns false when there is no active network, when that network reports itself unavailable,
	 * or when the lookup throws.
	 */
	private static boolean isNetworkAvailable() {
		try {
			ConnectivityManager mgr = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netWorkInfo = mgr.getActiveNetworkInfo();
			if (netWorkInfo != null && netWorkInfo.isAvailable()) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Short toast on the Context from init, used for download, install and file messages.
	 */
	private static void echo(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
	}
}
