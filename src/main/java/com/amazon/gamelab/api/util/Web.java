/*
 * Runs one blocking HTTP exchange per execute call. Every interceptor's before sees the Request
 * and may add headers, and the request goes out through HttpURLConnection with a JSON content
 * type. The code, body text and header fields are then copied into a Response, which every
 * interceptor's after sees. Request and Response are plain holders whose headers are name-value
 * pairs kept in order, duplicates included.
 */
package com.amazon.gamelab.api.util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends JSON requests over HTTP. Each interceptor sees every request before it is sent and every
 * response after it arrives.
 */
public class Web {

  public interface Interceptor {
    void before(Request request);

    void after(Response response);
  }

  public enum HttpMethod {
    GET, POST, PUT, DELETE
  }

  private final List<Interceptor> interceptors = new ArrayList<Interceptor>();

  public void addInterceptor(Interceptor interceptor) {
    interceptors.add(interceptor);
  }

  /**
   * @return the response, whatever its code, or null when the service could not be reached
   */
  public Response execute(Request request) {
    // Interceptors run in the order they were added and before the connection opens, so the
    // headers they add are among those copied below.
    for (Interceptor interceptor : interceptors) {
      interceptor.before(request);
    }
    Response response = new Response();
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
      try {
        connection.setRequestMethod(request.getMethod().toString());
        // This is set first, so a request header named Content-Type replaces it, since
        // setRequestProperty overwrites an earlier value of the same name.
        connection.setRequestProperty("Content-Type", "application/json");
        for (NameValuePair header : request.getHeaders()) {
          connection.setRequestProperty(header.getName(), header.getValue());
        }
        // Only a non-null body turns on output; a GET with no body sends none.
        if (request.getPostBody() != null) {
          connection.setDoOutput(true);
          try (OutputStream out = connection.getOutputStream()) {
            out.write(request.getPostBody().getBytes(StandardCharsets.UTF_8));
          }
        }
        response.code = connection.getResponseCode();
        // Codes of 400 and up are read from the error stream, for example the body of a 401
        // refusal; a missing stream gives an empty body.
        InputStream in = response.code < 400 ? connection.getInputStream() : connection.getErrorStream();
        response.response = in == null ? "" : read(in);
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
          // HttpURLConnection stores the status line under a null key, which is skipped here.
          if (field.getKey() != null) {
            for (String value : field.getValue()) {
              response.headers.add(new BasicNameValuePair(field.getKey(), value));
            }
          }
        }
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      // A connection or read failure returns null and the after hooks never run; an HTTP error
      // code still returns a Response.
      return null;
    }
    for (Interceptor interceptor : interceptors) {
      interceptor.after(response);
    }
    return response;
  }

  private static String read(InputStream in) throws IOException {
    // Closes the stream it is given. The collected bytes are decoded as UTF-8 only at the end, so
    // multibyte characters split across reads stay whole.
    try (InputStream stream = in) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int count = stream.read(buffer); count != -1; count = stream.read(buffer)) {
        bytes.write(buffer, 0, count);
      }
      return bytes.toString("UTF-8");
    }
  }

  public static class Request {
    private String url;
    private HttpMethod method = HttpMethod.GET;
    private String postBody;
    /**
     * Duplicates are kept; at send time a later header with the same name overwrites the earlier
     * one.
     */
    private final List<NameValuePair> headers = new ArrayList<NameValuePair>();

    public Request setUrl(String url) {
      this.url = url;
      return this;
    }

    public String getUrl() {
      return url;
    }

    public Request setMethod(HttpMethod method) {
      this.method = method;
      return this;
    }

    public HttpMethod getMethod() {
      return method;
    }

    public void setPostBody(String postBody) {
      this.postBody = postBody;
    }

    public String getPostBody() {
      return postBody;
    }

    public void addHeader(String name, String value) {
      headers.add(new BasicNameValuePair(name, value));
    }

    public List<NameValuePair> getHeaders() {
      return headers;
    }

    @Override
    public String toString() {
      return "Request " + method + " " + url + " " + headers + " " + postBody;
    }
  }

  public static class Response {
    private int code;
    private String response;
    private final List<NameValuePair> headers = new ArrayList<NameValuePair>();

    public int getCode() {
      return code;
    }

    /**
     * @return the body text
     */
    public String getResponse() {
      return response;
    }

    public List<NameValuePair> getHeaders() {
      return headers;
    }

    @Override
    public String toString() {
      return "Response " + code + " " + headers + " " + response;
    }
  }
}
