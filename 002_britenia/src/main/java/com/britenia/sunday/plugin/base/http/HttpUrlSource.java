/*
 * Wraps one HttpURLConnection request: the constructor fixes the URL, the method and a
 * browser-like User-Agent, setters queue headers, body and timeouts, and open() connects and
 * exposes the response stream through getInputStream() or read(). Headers, body, method and
 * timeouts are read only inside openConnection, so they must be set before open() or length() to
 * take effect. openConnection follows up to five 301/302/303 redirects. The response size is kept
 * in the nested SourceInfo: open() stores Content-Length for a 200 response, and length() runs a
 * separate throwaway request while the size is still unknown.
 */
package com.britenia.sunday.plugin.base.http;

import android.os.Build;
import android.text.TextUtils;

import com.britenia.sunday.plugin.base.IOUtil;
import com.britenia.sunday.plugin.base.Numbers;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpUrlSource implements Closeable {
    private static final int CONNECT_TIMEOUT = 10000;
    static final int DEFAULT_BUFFER_SIZE = 64*1024;
    private static final int MAX_REDIRECTS = 5; // 最大重定向次数
    private static final int READ_TIMEOUT = 120000;
    private static final String[] methods = new String[]{"GET", "POST", "HEAD", "OPTIONS", "PUT", "DELETE", "TRACE"};
    private byte[] body;
    private HttpURLConnection connection;
    private InputStream inputStream;
    /**
     * Kept as long but cast to int when handed to openConnection; zero or negative values leave
     * the connection's own default timeouts in place.
     */
    private long readTimeout = READ_TIMEOUT;
    private long connectTimeout = CONNECT_TIMEOUT;
    /**
     * Values are turned into text with String.valueOf only when a connection is opened, so a null
     * value is sent as the text "null"; a later setHeader with the same key replaces the earlier
     * value.
     */
    private Map<String, Object> headers = new HashMap<>();
    /**
     * Refers to the nested SourceInfo at the end of this class, whose length starts as
     * SOURCE_LENGTH_UNKNOWN until open() or length() stores a size.
     */
    private final SourceInfo sourceInfo;

    public HttpUrlSource(String url, String method) {
        sourceInfo = new SourceInfo(url, method);
        //  默认设置 UA 伪装成浏览器请求
        String useragent = String.format("Mozilla/5.0 (Linux; Android %s; %s) QsyHttp/1.0.0",
                        Build.VERSION.RELEASE, Build.MODEL);
        // Put in first so a caller can replace it with setHeader("User-Agent", ...) before open().
        headers.put("User-Agent", useragent);
    }

    public HttpUrlSource(String url) {
        this(url, "GET");
    }

    //  设置超时时间
    public void setTimeout(long connectTimeout, long readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    public String getUrl() {
        return sourceInfo.url;
    }

    /**
     * Synchronized so two callers cannot probe at the same time; once any value has been stored,
     * including -1 from missing size headers, no further request is made. If the probe throws
     * IOException the length stays unknown, so this returns Integer.MIN_VALUE and the next call
     * probes again.
     */
    public synchronized long length() {
        if (sourceInfo.length == SourceInfo.SOURCE_LENGTH_UNKNOWN) {
            fetchContentInfo();
        }
        return sourceInfo.length;
    }

    //  设置自定义的HTTP Header
    public void setHeader(String key, Object value) {
        headers.put(key, value);
    }

    public void open() throws IOException {
        //  如果连接超时、或是读取超时时间都小于等于零，就不设置超时时间
        connection = openConnection((int) connectTimeout, (int) readTimeout);
        int responseCode = connection.getResponseCode();
        // Any code outside 200..299 reads the error stream instead, so a 404 or 500 body can still
        // be read through getInputStream(); 301, 302 and 303 never reach here because
        // openConnection follows them.
        if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
            inputStream = new BufferedInputStream(connection.getErrorStream(), DEFAULT_BUFFER_SIZE);
        } else {
            //  如果连接返回的状态码是成功的，就读取数据流，响应数据主要是包含其中
            inputStream = new BufferedInputStream(connection.getInputStream(), DEFAULT_BUFFER_SIZE);
        }
        // For 200 the total comes from the headers; for any other code, e.g. 206, the previously
        // stored length is kept, which is still unknown unless length() already probed it.
        long length = readSourceAvailableBytes(connection, connection.getResponseCode());
        sourceInfo.setLength(length);
    }

    //  获取响应状态码
    public int getResponseCode() {
        // Returns -1 before open(), after close(), and when the connection throws.
        if(connection!=null) {
            try {
                return connection.getResponseCode();
            } catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }

    //  获取响应中的 Header 信息
    public Map<String, List<String>> getResponseHeaders() {
        return connection != null ? connection.getHeaderFields() : null;
    }

    // 获取响应消息
    public String getResponseMessage() {
        if(connection != null) {
            try {
                return connection.getResponseMessage();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void close() {
        // Disconnect errors are ignored and both fields are nulled, so close() may be called
        // again, and later getInputStream() or read() calls throw the 'connection is absent'
        // IOException.
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
            }
            connection = null;
        }
        IOUtil.close(inputStream);
        inputStream = null;
    }

    //  获取连接的数据流
    public InputStream getInputStream() throws IOException {
        if(inputStream == null) {
            throw new IOException("Error reading data from " + sourceInfo.url + ": connection is absent!");
        }
        return inputStream;
    }

    //  从数据流中读取数据
    public int read(byte[] bytes) throws IOException {
        if(this.inputStream == null) {
            throw new IOException("Error reading data from " + sourceInfo.url + ": connection is absent!");
        } else {
            try {
                // Returns the number of bytes read, or -1 at end of stream, as InputStream.read
                // does.
                return inputStream.read(bytes, 0, bytes.length);
            } catch (IOException e) {
                throw e;
            }
        }
    }

    //  从响应中读取可用数据数量
    private long readSourceAvailableBytes(HttpURLConnection connection, int responseCode) throws IOException {
        long contentLength = getContentLength(connection);
        //  如果响应码为 200 时，总的可以读取的字节数将直接从 Response 响应中拉取
        // if response code is 200 then all content is sent by server
        return responseCode == HttpURLConnection.HTTP_OK ? contentLength : sourceInfo.length;
    }

    //  获取链接的信息
    private void fetchContentInfo() {
        // Opens a second connection with the same method, headers and body only to read its size
        // headers; the response body is never read, and the connection is disconnected in finally.
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            //  如果连接超时、或是读取超时时间都小于等于零，就不设置超时时间
            urlConnection = openConnection((int) connectTimeout, (int) readTimeout);
            long length = getContentLength(urlConnection);
            sourceInfo.setLength(length);
        } catch (IOException e) {
        } finally {
            IOUtil.close(inputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    //  获取响应中定义的正文大小列表
    private long getContentLength(HttpURLConnection connection) {
        long result;

        //  利用 Stirng 类型，获取最原始的 Content-Length 字段值
        String contentLengthValue = connection.getHeaderField("Content-Length");
        if (contentLengthValue == null || contentLengthValue.length() == 0) {
            //  Range: bytes=0-/1024 -> Content-Range: bytes 0-1023/1024
            //  Range: bytes=400-/1024 -> Content-Range: bytes 400-1023/1024
            String contentRangeValue = connection.getHeaderField("Content-Range");
            // example: bytes 1024-1024/1024, the total size follows the '/'
            if (contentRangeValue != null) {
                contentRangeValue = contentRangeValue.substring(contentRangeValue.lastIndexOf('/') + 1);
            }
            // A missing Content-Range leaves null here, and Numbers.parseLong is given -1 as its
            // fallback.
            result = Numbers.parseLong(contentRangeValue, -1);
        } else {
            result = Numbers.parseLong(contentLengthValue, -1);
        }
        return result;
    }

    //  打开 URL 连接
    private HttpURLConnection openConnection(int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection;
        boolean redirected;
        int redirectCount = 0;
        // Each loop pass builds a new connection, so method, timeouts, every header and the body
        // are sent again to each redirect target.
        String url = getUrl();

        do {
            //  根据 URL 信息，得到连接实例
            connection = (HttpURLConnection) new URL(url).openConnection();

            //  兼容 SSL / TLS 时导致的一些失败请求
            CompatSSLFactory.ensureHttps(connection);


            //  设置请求的方式
            String method = sourceInfo.getMethod();
            connection.setRequestMethod(method);

            //  如果连接超时的时间值大于零，就设置连接超时
            if (connectTimeout > 0) {
                connection.setConnectTimeout(connectTimeout);
            }

            //  如果读取超时的时间值大于零，就设置读取超时
            if (readTimeout > 0) {
                connection.setReadTimeout(readTimeout);
            }

            //  如果当前有需要设置的 HTTP HEADER 值，那就设置进请求中
            if (!headers.isEmpty()) {
                Set<String> set = headers.keySet();
                for (String key : set) {
                    String value = String.valueOf(headers.get(key));
                    connection.setRequestProperty(key, value);
                }
            }

            //  如果设置了 body 值，就写入请求
            if (body != null) {
                //  设置开启输出
                connection.setDoOutput(true);

                //  把 body 内容，写入请求数据流中
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.flush();
                IOUtil.close(out);
            }

            //  判断返回的请求是不是重定向
            int code = connection.getResponseCode();
            // Only 301, 302 and 303 are followed; other 3xx codes such as 307 are returned to the
            // caller as they are.
            redirected = code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER;
            if (redirected) {
                // The next pass opens the Location value as given, keeping the original method and
                // body.
                url = connection.getHeaderField("Location");
                redirectCount++;
                //  关闭连接重新打开
                connection.disconnect();
            }

            // The check runs after counting, so five redirects are followed and a sixth throws:
            // redirectCount reaches 6, which exceeds MAX_REDIRECTS.
            if (redirectCount > MAX_REDIRECTS) {
                throw new IOException("Too many redirects: " + redirectCount);
            }
        } while (redirected);
        // The returned connection has already sent its request and received a response code.
        return connection;
    }

    //  判断当前网络请求类型是不是存在的
    private static boolean isValidRequestMethod(String method) {
        // Exact, case-sensitive match against the methods table, so "get" returns false.
        if (TextUtils.isEmpty(method)) {
            return false;
        }
        for (int i = 0; i < methods.length; i++) {
            if(methods[i].equals(method)) {
                return true;
            }
        }
        return false;
    }

    //  设置请求的正文信息
    public void setBody(byte[] body) {
        this.body = body;
    }

    //  获取响应正文中描述的大小值
    public long getContentLength() {
        // Maps the internal unknown marker to -1; unlike length(), this never starts a request, so
        // before open() it returns -1.
        return SourceInfo.SOURCE_LENGTH_UNKNOWN == sourceInfo.length ? -1 : sourceInfo.length;
    }

    private class SourceInfo {

        /**
         * Integer.MIN_VALUE keeps 'not yet fetched' apart from the -1 that
         * getContentLength(connection) yields when no size header parses.
         */
        final static long SOURCE_LENGTH_UNKNOWN = Integer.MIN_VALUE;

        public final String url;
        public final String method;
        public long length = SOURCE_LENGTH_UNKNOWN;

        public SourceInfo(String url, String method) {
            this.url = url;
            this.method = method;
        }

        public void setLength(long length) {
            this.length = length;
        }

        public long getLength() {
            return length;
        }

        public String getMethod() {
            return method;
        }
    }

}
