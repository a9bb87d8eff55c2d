// Stand-in for xUtils 2 (not served by any registry): an HTTP request that failed; the message starts with the status code when there was one.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(int exceptionCode, String message) {
		// xUtils keeps the code for getExceptionCode(); this stub only puts it in front of the
		// message.
		super(exceptionCode + " " + message);
	}

	public HttpException(Throwable cause) {
		super(cause.toString(), cause);
	}
}
