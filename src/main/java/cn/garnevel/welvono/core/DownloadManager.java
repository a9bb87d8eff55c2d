/*
 * Keeps downloads in a list mirrored row for row in a SQLite table, and starts, resumes and stops
 * their HTTP requests. The constructor creates the table on first use and loads every row in id
 * order, turning any state but SUCCESS into CANCELLED. Each request reports to a ManagerCallBack
 * that records state, progress and length and saves the row on every event before forwarding to a
 * screen callback, which can be swapped later.
 */
package cn.garnevel.welvono.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * the downloads of app APKs, kept in the app's SQLite database so that they outlive the process
 */
public class DownloadManager {

	private static final String TABLE = "download_info";
	/**
	 * Screens read downloads by index from this list; this class only appends to it, so indexes
	 * stay stable.
	 */
	private final List<DownloadInfo> downloadInfoList = new ArrayList<DownloadInfo>();
	/**
	 * Package-private so DownloadService can tell whether this manager belongs to the current
	 * application context.
	 */
	final Context mContext;
	private final SQLiteOpenHelper dbHelper;

	public DownloadManager(Context context) {
		mContext = context;
		dbHelper = new SQLiteOpenHelper(context, "downloads.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Column names must match the keys used by save and by the loading loop below;
				// AUTOINCREMENT ids start at 1, so 0 is free to mean unsaved.
				db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, appId INTEGER,"
						+ " downloadUrl TEXT, fileName TEXT, fileSavePath TEXT, iconPath TEXT, state TEXT,"
						+ " progress INTEGER, fileLength INTEGER, autoResume INTEGER, autoRename INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				DownloadInfo info = new DownloadInfo();
				info.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
				info.setAppId(cursor.getInt(cursor.getColumnIndexOrThrow("appId")));
				info.setDownloadUrl(cursor.getString(cursor.getColumnIndexOrThrow("downloadUrl")));
				info.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
				info.setFileSavePath(cursor.getString(cursor.getColumnIndexOrThrow("fileSavePath")));
				info.setIconPath(cursor.getString(cursor.getColumnIndexOrThrow("iconPath")));
				info.setProgress(cursor.getLong(cursor.getColumnIndexOrThrow("progress")));
				info.setFileLength(cursor.getLong(cursor.getColumnIndexOrThrow("fileLength")));
				// Booleans go in as 1 or 0 through ContentValues, hence the != 0.
				info.setAutoResume(cursor.getInt(cursor.getColumnIndexOrThrow("autoResume")) != 0);
				info.setAutoRename(cursor.getInt(cursor.getColumnIndexOrThrow("autoRename")) != 0);
				// State is stored by enum name; valueOf throws on a name it does not know.
				HttpHandler.State state = HttpHandler.State.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("state")));
				// a download that was running when the process ended has no request left
				info.setState(state == HttpHandler.State.SUCCESS ? state : HttpHandler.State.CANCELLED);
				downloadInfoList.add(info);
			}
		} finally {
			cursor.close();
		}
	}

	public int getDownloadInfoListCount() {
		return downloadInfoList.size();
	}

	public DownloadInfo getDownloadInfo(int index) {
		return downloadInfoList.get(index);
	}

	public void addNewDownload(int appId, String url, String fileName, String target, boolean autoResume,
			boolean autoRename, String iconPath, RequestCallBack<File> callback) throws DbException {
		DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.setAppId(appId);
		downloadInfo.setDownloadUrl(url);
		downloadInfo.setFileName(fileName);
		downloadInfo.setFileSavePath(target);
		downloadInfo.setAutoResume(autoResume);
		downloadInfo.setAutoRename(autoRename);
		downloadInfo.setIconPath(iconPath);
		// Appended before start, so the entry is already listed when start creates its request and
		// saves its new row.
		downloadInfoList.add(downloadInfo);
		start(downloadInfo, callback);
	}

	public void resumeDownload(DownloadInfo downloadInfo, RequestCallBack<File> callback) throws DbException {
		// Resuming makes a fresh request for the same URL and path, passing the stored autoResume
		// and autoRename flags again.
		start(downloadInfo, callback);
	}

	public void stopDownload(DownloadInfo downloadInfo) throws DbException {
		HttpHandler<File> handler = downloadInfo.getHandler();
		if (handler != null) {
			// Loaded entries have no handler, yet are still marked CANCELLED and saved.
			handler.cancel();
		}
		downloadInfo.setState(HttpHandler.State.CANCELLED);
		save(downloadInfo);
	}

	private void start(DownloadInfo downloadInfo, RequestCallBack<File> callback) throws DbException {
		// The request reports to a ManagerCallBack wrapping the caller's callback, which may be
		// null.
		HttpHandler<File> handler = new HttpUtils().download(downloadInfo.getDownloadUrl(),
				downloadInfo.getFileSavePath(), downloadInfo.isAutoResume(), downloadInfo.isAutoRename(),
				new ManagerCallBack(downloadInfo, callback));
		downloadInfo.setHandler(handler);
		// Set and saved as WAITING here; the wrapper moves it to STARTED, LOADING and an end state
		// as events arrive.
		downloadInfo.setState(HttpHandler.State.WAITING);
		save(downloadInfo);
	}

	private void save(DownloadInfo info) throws DbException {
		ContentValues values = new ContentValues();
		values.put("appId", info.getAppId());
		values.put("downloadUrl", info.getDownloadUrl());
		values.put("fileName", info.getFileName());
		values.put("fileSavePath", info.getFileSavePath());
		values.put("iconPath", info.getIconPath());
		// state must be non-null here; every caller in this class sets it before saving.
		values.put("state", info.getState().name());
		values.put("progress", info.getProgress());
		values.put("fileLength", info.getFileLength());
		values.put("autoResume", info.isAutoResume());
		values.put("autoRename", info.isAutoRename());
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// An id of 0 means no row yet: insertOrThrow returns the new row id, which is stored
			// so later saves update that row.
			if (info.getId() == 0) {
				info.setId(db.insertOrThrow(TABLE, null, values));
			} else {
				db.update(TABLE, values, "id = ?", new String[] { String.valueOf(info.getId()) });
			}
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/**
	 * keeps its DownloadInfo current and saved, then hands each event on to the screen's callback
	 */
	public class ManagerCallBack extends RequestCallBack<File> {
		private final DownloadInfo downloadInfo;
		private RequestCallBack<File> baseCallBack;

		private ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> baseCallBack) {
			this.downloadInfo = downloadInfo;
			this.baseCallBack = baseCallBack;
			if (baseCallBack != null) {
				// The rate setting is copied from the first callback only; one attached later
				// through setBaseCallBack does not change it.
				setRate(baseCallBack.getRate());
			}
		}

		public void setBaseCallBack(RequestCallBack<File> baseCallBack) {
			this.baseCallBack = baseCallBack;
		}

		private void update(HttpHandler.State state) {
			downloadInfo.setState(state);
			try {
				// A save failure is only logged, so the event still reaches the screen's callback.
				save(downloadInfo);
			} catch (DbException e) {
				LogUtils.e(e.getMessage(), e);
			}
		}

		@Override
		public void onStart() {
			update(HttpHandler.State.STARTED);
			if (baseCallBack != null) {
				baseCallBack.onStart();
			}
		}

		@Override
		public void onCancelled() {
			update(HttpHandler.State.CANCELLED);
			if (baseCallBack != null) {
				baseCallBack.onCancelled();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			// Set before update, so the saved row carries the latest counts.
			downloadInfo.setFileLength(total);
			downloadInfo.setProgress(current);
			update(HttpHandler.State.LOADING);
			if (baseCallBack != null) {
				baseCallBack.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			update(HttpHandler.State.SUCCESS);
			if (baseCallBack != null) {
				baseCallBack.onSuccess(responseInfo);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			update(HttpHandler.State.FAILURE);
			if (baseCallBack != null) {
				baseCallBack.onFailure(error, msg);
			}
		}
	}
}
