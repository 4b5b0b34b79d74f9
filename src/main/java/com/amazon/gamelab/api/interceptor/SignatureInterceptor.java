/*
 * Adds two headers to each outgoing request: a UTC timestamp, and a signature that
 * SignatureBuilder computes from the key, the method, the URL path, that timestamp and the body.
 * Responses pass through untouched.
 */
package com.amazon.gamelab.api.interceptor;

import android.net.Uri;
import android.util.Log;

import com.amazon.gamelab.api.auth.SignatureBuilder;
import com.amazon.gamelab.api.auth.SignatureBuilderException;
import com.amazon.gamelab.api.util.Web;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Signs each Web request with the application's private key: the signature and the timestamp
 * that it covers go along as headers.
 */
public final class SignatureInterceptor implements Web.Interceptor {
	private static final String TAG = SignatureInterceptor.class.getSimpleName();
	final static String SIGNATURE_HEADER_NAME = "x-amzn-Signature";
	final static String TIMESTAMP_HEADER_NAME = "x-amzn-Timestamp";

	/**
	 * Volatile, so a key swapped by setPrivateKey on one thread is seen by before on the thread
	 * that sends requests.
	 */
	private volatile String privateKey;

	public SignatureInterceptor(String privateKey) {
		this.privateKey = privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	/**
	 * A request that can't be signed goes unsigned, and the service refuses it.
	 */
	@Override
	public void before(Web.Request request) {
		if (request != null) {
			// Each request gets a new formatter, since SimpleDateFormat instances are not
			// thread-safe; Locale.US keeps the digits ASCII whatever the device locale.
			SimpleDateFormat format = new SimpleDateFormat(SignatureBuilder.TIME_FORMAT, Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			String timestamp = format.format(new Date());
			try {
				// Only the path is signed, so a query string is not covered by the signature.
				String signature = new SignatureBuilder().withPrivateKey(privateKey)
						.withHttpMethod(request.getMethod()).withFullPath(Uri.parse(request.getUrl()).getPath())
						.withTimestamp(timestamp).withBody(request.getPostBody()).createSignature();
				request.addHeader(SIGNATURE_HEADER_NAME, signature);
				// Both headers are added only after the signature has been built.
				request.addHeader(TIMESTAMP_HEADER_NAME, timestamp);
			} catch (SignatureBuilderException e) {
				Log.e(TAG, "Could not sign the request", e);
			}
		}
	}

	@Override
	public void after(Web.Response response) {
	}
}
