package com.amazon.gamelab.api.interceptor;

import android.content.Context;
import android.os.Build;

import com.amazon.gamelab.api.util.Web;

/**
 * Adds a header that tells the service which client sends: the device, the OS version and the
 * app's package.
 */
public final class ClientInfoInterceptor implements Web.Interceptor {
	@SuppressWarnings("unused")
	private static final String TAG = ClientInfoInterceptor.class.getSimpleName();
	final static String CLIENT_INFO_HEADER_NAME = "x-amzn-ClientInfo";

	private final String clientInfo;

	public ClientInfoInterceptor(Context context) {
		clientInfo = Build.MANUFACTURER + " " + Build.MODEL + ";Android " + Build.VERSION.RELEASE + ";"
				+ context.getPackageName();
	}

	@Override
	public void before(Web.Request request) {
		if (request != null) {
			request.addHeader(CLIENT_INFO_HEADER_NAME, clientInfo);
		}
	}

	@Override
	public void after(Web.Response response) {
	}
}
