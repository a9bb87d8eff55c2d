/*
 * Mutable record of one APK download: what to fetch and where to save it, its state, progress and
 * length, and two download options. DownloadManager saves every field but the handler to a
 * database row keyed by id, treating id 0 as not yet inserted, and its callback updates state,
 * progress and length as request events arrive.
 */
package cn.garnevel.welvono.core;

import com.lidroid.xutils.http.HttpHandler;

import java.io.File;

/**
 * one download of an app's APK, as DownloadManager keeps it
 */
public class DownloadInfo {

	private long id;
	private int appId;
	private String downloadUrl;
	private String fileName;
	private String fileSavePath;
	private String iconPath;
	private HttpHandler.State state;
	/**
	 * progress and fileLength come from the request's current and total counts; fileLength is 0
	 * until the first loading event, which the list screen shows as 0%.
	 */
	private long progress;
	private long fileLength;
	private boolean autoResume;
	private boolean autoRename;
	private HttpHandler<File> handler;// the running request, not stored

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public int getAppId() {
		return appId;
	}
	public void setAppId(int appId) {
		this.appId = appId;
	}
	public String getDownloadUrl() {
		return downloadUrl;
	}
	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getFileSavePath() {
		return fileSavePath;
	}
	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}
	public String getIconPath() {
		return iconPath;
	}
	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}
	public HttpHandler.State getState() {
		return state;
	}
	public void setState(HttpHandler.State state) {
		this.state = state;
	}
	public long getProgress() {
		return progress;
	}
	public void setProgress(long progress) {
		this.progress = progress;
	}
	public long getFileLength() {
		return fileLength;
	}
	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}
	public boolean isAutoResume() {
		return autoResume;
	}
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}
	public boolean isAutoRename() {
		return autoRename;
	}
	public void setAutoRename(boolean autoRename) {
		this.autoRename = autoRename;
	}
	public HttpHandler<File> getHandler() {
		return handler;
	}
	public void setHandler(HttpHandler<File> handler) {
		this.handler = handler;
	}
}
