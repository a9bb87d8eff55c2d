// Stand-in for xUtils 2 (not served by any registry): what a finished request returned.
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {
	/**
	 * xUtils also carries the status code and headers; this stub keeps only the result.
	 */
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
