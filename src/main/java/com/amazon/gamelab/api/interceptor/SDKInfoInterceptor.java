/*
 * Adds a fixed client SDK version header to every non-null outgoing request and leaves responses
 * untouched.
 */
package com.amazon.gamelab.api.interceptor;

import com.amazon.gamelab.api.util.Web;

/**
 * Utility class to add SDK headers to a Web request.
 */
public final class SDKInfoInterceptor implements Web.Interceptor {
	@SuppressWarnings("unused")
	private static final String TAG = SDKInfoInterceptor.class.getSimpleName();
	/**
	 * The header name and value are sent exactly as written, so editing either changes what the
	 * service receives.
	 */
	final static String CLIENT_SDK_VERSION_HEADER_NAME = "x-amzn-ClientSDKVersion";
	final static String NAME_VERSION = "AppLabSDKAndroidClient-1.0";
	
	@Override
	public void before(Web.Request request) {
		// A null request is skipped instead of causing a failure.
		if (request != null) {
			request.addHeader(CLIENT_SDK_VERSION_HEADER_NAME, NAME_VERSION);
		}
	}
	
	/**
	 * Intentionally empty, because this interceptor only modifies requests.
	 */
	@Override
	public void after(Web.Response response) {
	}
}
