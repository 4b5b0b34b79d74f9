/*
 * Logs every request before it is sent and every response afterwards at verbose level, using their
 * toString forms.
 */
package com.amazon.gamelab.api.interceptor;

import android.util.Log;

import com.amazon.gamelab.api.util.Web;

public final class LogInterceptor implements Web.Interceptor {

  @SuppressWarnings("unused")
  private static final String TAG = LogInterceptor.class.getSimpleName();

  @Override
  public void before(Web.Request request) {
    Log.v(TAG, request.toString());
  }

  @Override
  public void after(Web.Response response) {
    Log.v(TAG, response.toString());
  }

}
