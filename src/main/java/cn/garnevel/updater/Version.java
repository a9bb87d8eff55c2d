/*
 * Plain holder for one release: its version code and name, plus the APK's name, path and MD5
 * checksum; only the code and name have setters.
 */
package cn.garnevel.updater;

public class Version {

	private int versionCode;
	private String versionName;
	private String apkName;
	private String apkPath;
	private String MD5;

	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getApkName() {
		return apkName;
	}
	public String getApkPath() {
		return apkPath;
	}
	public String getMD5() {
		return MD5;
	}
}
