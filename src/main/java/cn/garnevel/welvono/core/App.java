/*
 * Serializable record for one store application. It holds server-supplied details such as name,
 * descriptions, icon and APK paths, size, version and package name. It also holds three fields of
 * local state that PalApplication.reloadApps fills in: whether the app is installed, whether a
 * download record exists, and that record's position.
 */
package cn.garnevel.welvono.core;

import java.io.Serializable;

public class App implements Serializable{
	
	/**
	 * Fixed so that serialized Apps stay readable after fields of the class change.
	 */
	private static final long serialVersionUID = -8277060322006736033L;
	/**
	 * Matched against DownloadInfo.getAppId in reloadApps to find this app's download record.
	 */
	private int Id;
	private String Name;
	private String Class_Name;
	private String Range_Name;
	private String Description;
	private String BreifDescription;
	private String Icon_Path;
	private String Developer;
	private String Promotion_Image_Path;
	private String Apk_Path;
	private int Apk_Size;
	private int TagId;
	private String LastUpdateTime;
	private int DownloadTimes;
	private int Sort;
	/**
	 * Reset to false and recomputed on each reloadApps by comparing PackageName with the installed
	 * packages.
	 */
	private boolean isInstalled = false;
	private String VersionName;
	private int VersionCode;
	/**
	 * A null value can never match an installed package.
	 */
	private String PackageName;
	/**
	 * Set to true by reloadApps when a download record with this app's id exists.
	 */
	private boolean hasDownloadInfo = false;
	/**
	 * Position of that record in the download manager's list; read it only when hasDownloadInfo is
	 * true, since it defaults to 0.
	 */
	private int downloadInfoIndex;
	
	public int getId() {
		return Id;
	}
	public void setId(int id) {
		Id = id;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
	public String getBreifDescription() {
		return BreifDescription;
	}
	public void setBreifDescription(String breifDescription) {
		BreifDescription = breifDescription;
	}
	public String getIcon_Path() {
		return Icon_Path;
	}
	public void setIcon_Path(String icon_Path) {
		Icon_Path = icon_Path;
	}
	public String getDeveloper() {
		return Developer;
	}
	public void setDeveloper(String developer) {
		Developer = developer;
	}
	public String getPromotion_Image_Path() {
		return Promotion_Image_Path;
	}
	public void setPromotion_Image_Path(String promotion_Image_Path) {
		Promotion_Image_Path = promotion_Image_Path;
	}
	public String getApk_Path() {
		return Apk_Path;
	}
	public void setApk_Path(String apk_Path) {
		Apk_Path = apk_Path;
	}
	public int getApk_Size() {
		return Apk_Size;
	}
	public void setApk_Size(int apk_Size) {
		Apk_Size = apk_Size;
	}
	public int getTagId() {
		return TagId;
	}
	public void setTagId(int tagId) {
		TagId = tagId;
	}
	public String getLastUpdateTime() {
		return LastUpdateTime;
	}
	public void setLastUpdateTime(String lastUpdateTime) {
		LastUpdateTime = lastUpdateTime;
	}
	public int getDownloadTimes() {
		return DownloadTimes;
	}
	public void setDownloadTimes(int downloadTimes) {
		DownloadTimes = downloadTimes;
	}
	public int getSort() {
		return Sort;
	}
	public void setSort(int sort) {
		Sort = sort;
	}
	public boolean isInstalled() {
		return isInstalled;
	}
	public void setInstalled(boolean isInstalled) {
		this.isInstalled = isInstalled;
	}
	public String getVersionName() {
		return VersionName;
	}
	public void setVersionName(String versionName) {
		VersionName = versionName;
	}
	public int getVersionCode() {
		return VersionCode;
	}
	public void setVersionCode(int versionCode) {
		VersionCode = versionCode;
	}
	public String getPackageName() {
		return PackageName;
	}
	public void setPackageName(String packageName) {
		PackageName = packageName;
	}
	public boolean isHasDownloadInfo() {
		return hasDownloadInfo;
	}
	public void setHasDownloadInfo(boolean hasDownloadInfo) {
		this.hasDownloadInfo = hasDownloadInfo;
	}
	public int getDownloadInfoIndex() {
		return downloadInfoIndex;
	}
	public void setDownloadInfoIndex(int downloadInfoIndex) {
		this.downloadInfoIndex = downloadInfoIndex;
	}
	public String getClass_Name() {
		return Class_Name;
	}
	public void setClass_Name(String class_Name) {
		Class_Name = class_Name;
	}
	public String getRange_Name() {
		return Range_Name;
	}
	public void setRange_Name(String range_Name) {
		Range_Name = range_Name;
	}
}
