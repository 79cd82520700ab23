// Stand-in for xUtils 2's ResponseInfo: the reply of a request.
package com.lidroid.xutils.http;

/**
 * Only result is kept here, unlike xUtils, which also gives the status code.
 */
public class ResponseInfo<T> {
	public final T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
