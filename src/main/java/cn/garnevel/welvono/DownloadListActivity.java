/*
 * Lists every DownloadInfo the shared DownloadManager holds, one row each with a name, a percent
 * bar and a button driven by the download's state. onCreate hooks this screen's callback into each
 * request already running, and resumed downloads get the same callback; every event just calls
 * notifyDataSetChanged, so rows rebind from the objects the manager keeps current.
 */
package cn.garnevel.welvono;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.garnevel.welvono.app.BaseActivity;
import cn.garnevel.welvono.app.PalApplication;
import cn.garnevel.welvono.core.DownloadInfo;
import cn.garnevel.welvono.core.DownloadManager;
import cn.garnevel.welvono.core.DownloadService;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import info.hoang8f.widget.FButton;

import java.io.File;

/**
 * every download, with its progress and a button that pauses, resumes or installs it
 */
public class DownloadListActivity extends BaseActivity {

	@ViewInject(R.id.download_list)
	ListView downloadList;

	private DownloadManager downloadManager;
	private PalApplication application;
	private DownloadListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_list);
		// Injection looks views up in the content view, so it must follow setContentView; before
		// it, downloadList would stay null.
		ViewUtils.inject(this);
		application = (PalApplication) getApplicationContext();
		// The manager is held statically for the process, and its list already holds the downloads
		// loaded from the database.
		downloadManager = DownloadService.getDownloadManager(this);
		adapter = new DownloadListAdapter();
		downloadList.setAdapter(adapter);
		// follow the downloads that are running now
		for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
			HttpHandler<File> handler = downloadManager.getDownloadInfo(i).getHandler();
			// Only requests started in this process have a handler, since loaded entries never get
			// one; setBaseCallBack replaces whatever screen callback was forwarded to before, so
			// events now refresh this list.
			if (handler != null && handler.getRequestCallBack() instanceof DownloadManager.ManagerCallBack) {
				((DownloadManager.ManagerCallBack) handler.getRequestCallBack())
						.setBaseCallBack(new DownloadListRequestCallBack());
			}
		}
	}

	private class DownloadListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return downloadManager.getDownloadInfoListCount();
		}

		@Override
		public DownloadInfo getItem(int position) {
			return downloadManager.getDownloadInfo(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DownloadItemViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(DownloadListActivity.this).inflate(R.layout.download_item, null);
				holder = new DownloadItemViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (DownloadItemViewHolder) convertView.getTag();
			}
			holder.update(getItem(position));
			return convertView;
		}
	}

	public class DownloadItemViewHolder {

		@ViewInject(R.id.app_name)
		TextView app_name;

		@ViewInject(R.id.download_progress)
		NumberProgressBar download_progress;

		@ViewInject(R.id.functional_btn)
		FButton functional_btn;

		private DownloadInfo downloadInfo;

		public void update(DownloadInfo downloadInfo) {
			this.downloadInfo = downloadInfo;
			app_name.setText(downloadInfo.getFileName());
			if (downloadInfo.getFileLength() > 0) {
				// The multiply is done in long before the int cast, so 3,000,000 of 12,000,000
				// bytes gives 300,000,000 / 12,000,000 = 25; a length of 0, as before the first
				// loading event, takes the else branch instead of dividing by zero.
				download_progress.setProgress((int) (downloadInfo.getProgress() * 100 / downloadInfo.getFileLength()));
			} else {
				download_progress.setProgress(0);
			}
			// WAITING, STARTED and LOADING count as running and offer pause; SUCCESS offers
			// install; every other state, such as CANCELLED or FAILURE, offers resume.
			switch (downloadInfo.getState()) {
			case WAITING:
			case STARTED:
			case LOADING:
				functional_btn.setText("暂停");
				functional_btn.setButtonColor(getResources().getColor(R.color.fbutton_color_pause_grey));
				break;
			case SUCCESS:
				functional_btn.setText("安装");
				functional_btn.setButtonColor(getResources().getColor(R.color.fbutton_color_install_green));
				break;
			default:
				functional_btn.setText("继续");
				functional_btn.setButtonColor(getResources().getColor(R.color.fbutton_color_resume_grey));
				break;
			}
		}

		@OnClick(R.id.functional_btn)
		private void click(View view) {
			try {
				// Acts on the state bound by the last update, grouped as for the label: running
				// downloads are stopped, finished ones installed from their save path, and the
				// rest restarted with this screen's callback.
				switch (downloadInfo.getState()) {
				case WAITING:
				case STARTED:
				case LOADING:
					downloadManager.stopDownload(downloadInfo);
					break;
				case SUCCESS:
					application.installNewApk(downloadInfo.getFileSavePath());
					break;
				default:
					downloadManager.resumeDownload(downloadInfo, new DownloadListRequestCallBack());
					break;
				}
			} catch (DbException e) {
				// A failed database save is only logged; the list is refreshed either way.
				LogUtils.e(e.getMessage(), e);
			}
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Every event only triggers a rebind, because the manager's callback has already written
	 * state, progress and length into the DownloadInfo before forwarding.
	 */
	private class DownloadListRequestCallBack extends RequestCallBack<File> {

		@Override
		public void onStart() {
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onCancelled() {
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			adapter.notifyDataSetChanged();
		}
	}
}
