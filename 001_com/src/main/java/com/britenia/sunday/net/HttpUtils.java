/*
 * Builds and runs blocking HttpURLConnection requests. HttpTask gathers the URL, query parameters,
 * headers and timeouts. Its exec appends the parameters as a query string, copies the settings
 * into an HttpRequest, and submits that request to a two-thread pool. There HttpRequest.exec
 * connects, optionally uploads a body, reads the response into a String and reports to the
 * callback. The queued wrapper calls onFinished after each onResult or onError.
 */
package com.britenia.sunday.net;

import com.britenia.common.lib.IOUtils;
import com.britenia.libs.qlog.XLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

    private static final boolean DEBUG = true;

    public static final String TAG = "HttpUtils";

    /**
     * With two threads, at most two requests are in flight and the rest wait in the queue. Threads
     * are named "App.Http 0", "App.Http 1", and so on.
     */
    private static ExecutorService service = Executors.newFixedThreadPool(2, new ThreadFactory() {
        int index = 0;
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "App.Http " + index++);
        }
    });

    /**
     * One blocking request. Its constructor is package-private and its defaults are GET with 5000
     * ms connect and read timeouts.
     */
    public static class HttpRequest {

        private final String url;
        private int connectTimeoutMillis = 5000;
        private int readTimeoutMillis = 5000;
        private String method = "GET";
        private Map<String, String> headers;
        private InputStream body;

        HttpRequest(String url) {
            this.url = url;
        }

        public void setConnectTimeoutMillis(int connectTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
        }

        public void setReadTimeoutMillis(int readTimeoutMillis) {
            this.readTimeoutMillis = readTimeoutMillis;
        }

        public void setRequestMethod(String method) {
            this.method = method;
        }

        /** 上传流类型数据 */
        public void setBody(InputStream body) {
            this.body = body;
        }

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }

        /**
         * Blocks the calling thread. It reports 200 as onResult, any other status as
         * onError(status, null), a bad URL as -100 and other I/O failures as -101. Runtime
         * exceptions are not caught here.
         */
        public void exec(HttpCallback<String> callback) {
            InputStream is = null;
            BufferedReader br = null;
            HttpURLConnection conn = null;
            try {
                URL ultimateURL = new URL(url);
                if (DEBUG) {
                    XLog.Log.i(TAG, "exec GET: " + url);
                }
                conn = (HttpURLConnection) ultimateURL.openConnection();
                conn.setConnectTimeout(connectTimeoutMillis);
                conn.setRequestMethod(method);
                conn.setReadTimeout(readTimeoutMillis);
                if (headers != null) {
                    for (String key : headers.keySet()) {
                        conn.setRequestProperty(key, String.valueOf(headers.get(key)));
                    }
                }

                // Output must be enabled before connect; otherwise getOutputStream below would
                // fail.
                if (body != null) {
                    // 上传文件流
                    conn.setDoOutput(true);
                }

                conn.connect();

                // Copies the caller's stream in 4 KB chunks until read returns -1. The body stream
                // belongs to the caller and is not closed here.
                if (body != null) {
                    OutputStream os = conn.getOutputStream();
                    byte[] buffer = new byte[1024 * 4]; /* 4k */
                    int c;
                    while ((c = body.read(buffer)) >= 0) {
                        os.write(buffer, 0, c);
                    }
                }

                // Only exactly 200 counts as success; for example, 204 goes to onError with code
                // 204.
                if (conn.getResponseCode() == 200) {
                    is = conn.getInputStream();
                    br = new BufferedReader(new InputStreamReader(is));
                    String s;
                    StringBuilder sb = new StringBuilder();
                    // readLine drops line terminators, so a two-line body "a\nb" arrives as "ab".
                    // The text is decoded with the platform default charset.
                    while ((s = br.readLine()) != null) {
                        sb.append(s);
                    }
                    String result = sb.toString();
                    conn.disconnect();
                    callback.onResult(result);
                } else {
                    conn.disconnect();
                    callback.onError(conn.getResponseCode(), null);
                }
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                callback.onError(-100, ex);
            } catch (IOException ex) {
                ex.printStackTrace();
                callback.onError(-101, ex);
            } finally {
                // Runs on every path, so the stream and connection are released even when a
                // callback or the upload throws.
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(br);
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }

    public static HttpTask newTask() {
        return new HttpTask();
    }

    /**
     * Fluent builder created through newTask. Each setter returns the same task so calls can be
     * chained.
     */
    public static class HttpTask {

        private final static String METHOD_GET = "GET";
        private final static String METHOD_POST = "POST";

        private HttpTask() {}

        private String method = METHOD_GET;

        private String url;

        /**
         * Handed to HttpRequest by reference rather than copied.
         */
        private Map<String, String> headers = new HashMap<>();

        private Map<String, Object> params = new HashMap<>();

        private Integer connectTimeout = null;

        private Integer readTimeout = null;

        public HttpTask header(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public HttpTask param(String key, Object value) {
            params.put(key, value);
            return this;
        }

        public HttpTask url(String url) {
            this.url = url;
            return this;
        }

        public HttpTask get() {
            return this;
        }

        public HttpTask connectTimeout(int millis) {
            // Raises values below the 3000 ms floor: 1000 becomes 3000 and 8000 stays 8000. Left
            // unset, the request keeps its 5000 ms default.
            connectTimeout = new Integer(Math.max(3000, millis));
            return this;
        }

        public HttpTask readTimeout(int millis) {
            readTimeout = new Integer(Math.max(3000, millis));
            return this;
        }

        /**
         * Returns immediately and runs the callback on a pool thread. If building the request
         * throws, for example url is null while params is set, the callback gets ERR_CODE_UNKNOWN
         * on that path, without onFinished.
         */
        public HttpTask exec(final HttpCallback<String> callback) {
            try {
                // 生成基本的Request
                HttpRequest request = new HttpRequest(buildUrl());

                // 填充请求参数
                inflateRequest(request);

                // 入列
                enqueue(request, callback);
            } catch (Exception ex) {
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(HttpCallback.ERR_CODE_UNKNOWN, ex);
                    }
                });
            }
            return this;
        }

        private String buildUrl() throws UnsupportedEncodingException {
            if (params.isEmpty()) {
                return url;
            }
            String parameters;
            {
                StringBuilder sb = new StringBuilder();
                for (String name : params.keySet()) {
                    sb.append("&").append(name).append("=").append(URLEncoder.encode(String.valueOf(params.get(name)), "UTF-8"));
                }
                if (url.contains("?")) {
                    parameters = url + sb.toString();
                } else {
                    // substring(1) removes the leading "&" when the query string is being started
                    // here.
                    parameters = url + "?" + sb.substring(1);
                }
            }
            return parameters;
        }

        private void inflateRequest(HttpRequest request) {
            // Any method other than GET or POST is ignored and the request keeps GET.
            if (METHOD_GET.equals(method)) {
                request.setRequestMethod(METHOD_GET);
            } else if (METHOD_POST.equals(method)) {
                request.setRequestMethod(METHOD_POST);
            }
            if (connectTimeout != null) {
                request.setConnectTimeoutMillis(connectTimeout.intValue());
            }
            if (readTimeout != null) {
                request.setReadTimeoutMillis(readTimeout.intValue());
            }
            // When there are no headers, the request's header map stays null and exec skips it.
            if (headers.size() > 0) {
                request.setHeaders(headers);
            }
        }

        private <T> void enqueue(final HttpRequest request, final HttpCallback<String> callback) {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    // The inner callback adds onFinished after the caller's onResult or onError,
                    // on the same pool thread.
                    request.exec(new HttpCallback<String>() {
                        @Override
                        protected void onResult(String result) {
                            callback.onResult(result);
                            callback.onFinished();
                        }

                        @Override
                        protected void onError(int code, Exception ex) {
                            callback.onError(code, ex);
                            callback.onFinished();
                        }
                    });
                }
            });
        }
    }
}
