// Stand-in for xUtils 2 (not served by any registry): runs one request on a worker thread through HttpURLConnection
// (so the JVM's proxy settings apply), retries on I/O errors, resumes downloads with a Range request, and reports
// each event to its callback on the main looper. Events that arrive after cancel() are dropped, but onCancelled.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHandler<T> implements Runnable {

	public enum State {
		WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final HttpRequest.HttpMethod method;
	private final String url;
	private final RequestParams params;
	private final File target;
	private final boolean autoResume;
	private final boolean autoRename;
	private final int retryCount;
	private final RequestCallBack<T> callBack;
	private volatile State state = State.WAITING;
	private volatile boolean cancelled;
	private long lastLoading;

	public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params, String target, boolean autoResume,
			boolean autoRename, int retryCount, RequestCallBack<T> callBack) {
		this.method = method;
		this.url = url;
		this.params = params;
		this.target = target == null ? null : new File(target);
		this.autoResume = autoResume;
		this.autoRename = autoRename;
		this.retryCount = retryCount;
		this.callBack = callBack;
	}

	public State getState() {
		return state;
	}

	public RequestCallBack<T> getRequestCallBack() {
		return callBack;
	}

	/** stops the request; a download keeps what it has written */
	public void cancel() {
		cancelled = true;
	}

	@Override
	public void run() {
		if (!cancelled) {
			state = State.STARTED;
			post(() -> callBack.onStart());
		}
		for (int attempt = 0; !cancelled; attempt++) {
			try {
				final T result = request();
				if (result != null) {
					state = State.SUCCESS;
					post(() -> callBack.onSuccess(new ResponseInfo<T>(result)));
				}
				break;
			} catch (HttpException e) {
				fail(e);
				return;
			} catch (IOException e) {
				if (attempt >= retryCount) {
					fail(new HttpException(e));
					return;
				}
			}
		}
		if (cancelled) {
			state = State.CANCELLED;
			main.post(() -> callBack.onCancelled());
		}
	}

	private void fail(final HttpException e) {
		state = State.FAILURE;
		post(() -> callBack.onFailure(e, e.getMessage()));
	}

	private void post(final Runnable event) {
		main.post(() -> {
			if (!cancelled) {
				event.run();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private T request() throws IOException, HttpException {
		// Real xUtils 2 sends its requests through an Apache HttpClient that HttpUtils sets up.
		// This stub opens a new HttpURLConnection on each attempt, so none of that client's
		// settings apply, apart from the retry count passed in.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method.name());
		long have = target != null && autoResume && target.exists() ? target.length() : 0;
		if (have > 0) {
			conn.setRequestProperty("Range", "bytes=" + have + "-");
		}
		if (params != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(params.getBody().getBytes("UTF-8"));
			}
		}
		int code = conn.getResponseCode();
		if (code == 416) {
			throw new HttpException(code, "maybe the file has downloaded completely");
		}
		if (code >= 300) {
			throw new HttpException(code, conn.getResponseMessage());
		}
		try (InputStream in = conn.getInputStream()) {
			if (target == null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				copy(in, body, 0, conn.getContentLengthLong());
				return cancelled ? null : (T) body.toString("UTF-8");
			}
			boolean append = code == 206;
			target.getAbsoluteFile().getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(target, append)) {
				long from = append ? have : 0;
				copy(in, out, from, from + conn.getContentLengthLong());
			}
		}
		if (cancelled) {
			return null;
		}
		File file = target;
		String disposition = conn.getHeaderField("Content-Disposition");
		if (autoRename && disposition != null && disposition.contains("filename=")) {
			file = new File(target.getParentFile(), disposition.replaceAll(".*filename=\"?([^\";]+).*", "$1"));
			if (!target.renameTo(file)) {
				file = target;
			}
		}
		return (T) file;
	}

	private void copy(InputStream in, OutputStream out, long current, final long total) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; !cancelled && (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
			current += n;
			state = State.LOADING;
			loading(total, current, false);
		}
		if (!cancelled) {
			loading(total, current, true);
		}
	}

	private void loading(final long total, final long current, boolean force) {
		long now = System.currentTimeMillis();
		if (force || now - lastLoading >= callBack.getRate()) {
			lastLoading = now;
			post(() -> callBack.onLoading(total, current, false));
		}
	}
}
