/*
 * Downloads one URL to a file on the thread that calls run. It opens an HTTP(S) connection with
 * the caller's headers and streams the body, decompressed when the server says gzip, into a
 * sibling file with a .download suffix. It then renames that file to the target. State changes go
 * through changeState, which maps each transition to DownloadListener calls: success reports
 * onSuccess then onFinished, and each failure reports onFail with an ErrorDef code then
 * onFinished. Instances come from Builder, and equality uses the URL only, which is how
 * FileDownloader's lists match tasks.
 */
package com.britenia.common.download;

import android.text.TextUtils;

import com.britenia.common.Logger;
import com.britenia.common.NumberUtils;
import com.britenia.common.ObjectUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class DownloadTask implements Runnable {
    /**
     * Suffix appended to the target path to name the partial file written during the download.
     */
    public static final String DOWNLOAD_TAG = ".download";
    private static final String TAG = "DownloadTask";
    /**
     * Lifecycle values held in state; doRun proceeds only from PENDING or PAUSE, so a task that
     * has started, succeeded or failed does not download again.
     */
    private static final int STATE_PENDING = 0;
    private static final int STATE_START = 1;
    private static final int STATE_PAUSE = 2;
    private static final int STATE_ERROR = 3;
    private static final int STATE_SUCCESS = 10;
    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;
    private final String taskId;
    private final String url;
    private final File tempFile;
    private final File targetFile;
    private long startTime;
    private long endTime;
    /**
     * Timeouts in milliseconds, cast to int when applied to the connection.
     */
    private long readTimeout = TimeUnit.SECONDS.toMillis(20);
    private long connectTimeout = TimeUnit.SECONDS.toMillis(10);
    private long contentLength;
    /**
     * Time of the last progress callback; starting at 0 means the first call is not throttled.
     */
    private long notifyTimestamp;
    private DownloadListener listener;
    private int state = STATE_PENDING;
    /**
     * Extra request headers copied from Builder; each value is sent as String.valueOf text, so a
     * null value goes out as the word null.
     */
    private Map<String, Object> headers = new HashMap<>();
    private boolean paused = false;

    /**
     * A null file throws NullPointerException here, before any state change or listener call,
     * because the temp path is derived from it.
     */
    public DownloadTask(String taskId, String url, File file) {
        this.taskId = taskId;
        this.url = url;
        this.targetFile = file;
        this.tempFile = new File(file.getAbsolutePath() + DOWNLOAD_TAG);
    }

    /**
     * 任务执行器入口。
     */
    @Override
    public void run() {
        // Any exception escaping doRun, runtime ones included, is reported as ERROR_UNKNOWN
        // through onFail and onFinished.
        try {
            doRun();
        } catch (Exception e) {
            changeState(STATE_ERROR, ErrorDef.ERROR_UNKNOWN);
        }
    }

    /**
     * 开始运行下载任务。
     */
    private void doRun() {
        startTime = System.currentTimeMillis();
        // Only a pending or paused task runs; the START transition fires onStart or onResume
        // depending on which of the two it came from.
        if (state != STATE_PENDING && state != STATE_PAUSE) {
            Logger.d(TAG, "状态错误，不下载。");
            return;
        } else {
            // Listeners see onStart before the parameters are checked, so an invalid task still
            // reports a start, then a failure and a finish.
            changeState(STATE_START, -1);
        }

        // 检查当前任务参数。
        if (!checkTaskValid()) {
            return;
        }

        // 创建临时文件
        if (!tempFile.exists()) {
            try {
                // An existing temp file is kept; a new one is only created when none exists.
                tempFile.createNewFile();
            } catch (IOException e) {
                changeState(STATE_ERROR, ErrorDef.ERROR_CREATE_FILE);
                return;
            }
        }

        RandomAccessFile rsf = null;
        try {
            // RandomAccessFile in rw mode starts writing at offset 0, so the new body overwrites
            // any existing temp file from its start.
            rsf = new RandomAccessFile(tempFile, "rw");
        } catch (IOException e) {
            changeState(STATE_ERROR, ErrorDef.ERROR_FILE_NOT_FOUND);
            return;
        }

        // From here on each early return closes rsf itself, because no finally covers this
        // stretch.
        HttpURLConnection urlConnection = null;
        try {
            URL u = new URL(url);
            // openConnection does not contact the server yet; a URL of a non-HTTP scheme fails
            // this cast with ClassCastException, which run reports as ERROR_UNKNOWN.
            urlConnection = (HttpURLConnection)u.openConnection();
            if (!headers.isEmpty()) {
                Set<Map.Entry<String, Object>> entrySet = headers.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    urlConnection.setRequestProperty(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        } catch (MalformedURLException e) {
            ObjectUtil.close(rsf);
            changeState(STATE_ERROR, ErrorDef.INVALID_URL);
            return;
        } catch (IOException e) {
            ObjectUtil.close(rsf);
            changeState(STATE_ERROR, ErrorDef.CONNECTION_EXCEPTION);
            return;
        }

        urlConnection.setReadTimeout((int)readTimeout);
        urlConnection.setConnectTimeout((int)connectTimeout);
        // This is set after the caller's headers, so the gzip value replaces any Accept-Encoding
        // the caller passed.
        urlConnection.setRequestProperty("Accept-Encoding", "gzip");
        urlConnection.setInstanceFollowRedirects(true);

        // A true result means HTTPS setup failed; plain HTTP connections always return false.
        if (checkHttpsConnection(urlConnection)) {
            ObjectUtil.close(rsf);
            changeState(STATE_ERROR, ErrorDef.HTTPS_EXCEPTION);
            return;
        }

        // Reading a header field makes the connection send the request, so every request property
        // must be set above this line; a zero length turns progress callbacks off.
        contentLength = NumberUtils.tryParseLong(urlConnection.getHeaderField("Content-Length"), 0);
        printResponseHeader(urlConnection);
        InputStream is = null;
        try {
            // The status code is only logged; for 4xx and 5xx codes HttpURLConnection throws from
            // getInputStream, which ends in ERROR_UNKNOWN below.
            int responseCode = urlConnection.getResponseCode();
            Logger.d(TAG, "ResponseCode: " + responseCode);
            is = urlConnection.getInputStream();
            String encoding = urlConnection.getHeaderField("Content-Encoding");
            // Content-Encoding decides decompression, so the bytes written and counted are the
            // decoded body.
            if ("gzip".equalsIgnoreCase(encoding)) {
                is = new GZIPInputStream(is);
            }

            byte[] buffer = new byte[64 * 1024];
            int readSize;
            long totalSize = 0;
            // The running total passed to notifyProgress is taken before the current chunk is
            // added, and the callback is throttled inside notifyProgress.
            while ((readSize = is.read(buffer, 0, buffer.length)) > 0) {
                notifyProgress(contentLength, totalSize);
                totalSize += readSize;
                rsf.write(buffer, 0, readSize);
            }
            endTime = System.currentTimeMillis();

            // The rename happens before the success callbacks fire; rsf is still open here and is
            // closed in finally.
            tempFile.renameTo(targetFile);
            changeState(STATE_SUCCESS, -1);
        } catch (IOException e) {
            Logger.e(TAG, e.getLocalizedMessage());
            changeState(STATE_ERROR, ErrorDef.ERROR_UNKNOWN);
        } finally {
            ObjectUtil.close(is);
            ObjectUtil.close(rsf);
        }
    }

    /**
     * Calls onProgress at most once per second with a 0 to 100 value; for example, 500000 of
     * 2000000 bytes gives 25.0. The timestamp is updated before the listener and length checks, so
     * a skipped call still starts a new one-second window, and a zero length sends nothing.
     */
    private void notifyProgress(long contentLength, long downloadedSize) {
        long elapsed = System.currentTimeMillis() - this.notifyTimestamp;
        if (elapsed < TimeUnit.SECONDS.toMillis(1)) {
            return;
        }
        this.notifyTimestamp = System.currentTimeMillis();
        if (this.listener == null) {
            return;
        }
        if (contentLength == 0) {
            return;
        }
        float progress = (float)downloadedSize * 100 / contentLength;
        this.listener.onProgress(this, progress);
    }

    /**
     * Logs each header name with its list of values.
     */
    private void printResponseHeader(URLConnection connection) {
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        Set<String> keys = headerFields.keySet();
        for (String key : keys) {
            List<String> list = headerFields.get(key);
            Logger.d(TAG, key + ": " + list);
        }
    }

    /**
     * 检查当前任务参数的有效性。
     *
     * @return 当且仅当所有参数都有效时返回<code>true</code>，否则<code>false</code>
     */
    private boolean checkTaskValid() {
        // Each failed check moves the task to STATE_ERROR with its own code, and the first failing
        // check wins.
        if (TextUtils.isEmpty(taskId)) {
            changeState(STATE_ERROR, ErrorDef.INVALID_TASK_ID);
            return false;
        }
        if (TextUtils.isEmpty(url)) {
            changeState(STATE_ERROR, ErrorDef.INVALID_URL);
            return false;
        }
        if (tempFile == null) {
            changeState(STATE_ERROR, ErrorDef.INVALID_FILE);
            return false;
        }
        return true;
    }

    /**
     * 配置HTTPS
     *
     * @param urlConnection 当前请求的连接对象
     * @return 当正在进行HTTPS请求且初始化失败时返回<code>true</code>，否则<code>false</code>
     */
    private boolean checkHttpsConnection(HttpURLConnection urlConnection) {
        // SSLContext.init with null key and trust managers uses the platform defaults, so this
        // installs a fresh socket factory without changing certificate checks; any exception
        // during setup counts as failure.
        if (urlConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection)urlConnection;
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("SSL");
                // 使用系统默认的证书校验
                sslContext.init(null, null, new SecureRandom());
                httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            } catch (Exception e) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Records the new state first, then fires callbacks by target state. START reports onStart
     * from PENDING, onResume from PAUSE and nothing otherwise. SUCCESS and ERROR each end with
     * onFinished. errorCode is only used for ERROR, so callers pass -1 otherwise.
     */
    private void changeState(int newState, int errorCode) {
        int oldState = state;
        state = newState;
        switch (state) {
            case STATE_START:
                if (oldState == STATE_PENDING) {
                    onStart();
                } else if (oldState == STATE_PAUSE) {
                    onResume();
                }
                break;
            case STATE_PAUSE:
                onPause();
                break;
            case STATE_SUCCESS:
                onSuccess();
                onFinished();
                break;
            case STATE_ERROR:
                onError(errorCode);
                onFinished();
                break;
            default:
                break;
        }
    }

    /**
     * Each callback helper checks for null, so a task with no listener runs without notifications.
     */
    public void setDownloadListener(DownloadListener listener) {
        this.listener = listener;
    }

    private void onPause() {
        if (this.listener != null) {
            this.listener.onPause(this);
        }
    }

    private void onStart() {
        if (this.listener != null) {
            this.listener.onStart(this);
        }
    }

    private void onResume() {
        if (this.listener != null) {
            this.listener.onResume(this);
        }
    }

    private void onSuccess() {
        if (this.listener != null) {
            this.listener.onSuccess(this);
        }
    }

    private void onError(int errorCode) {
        if (this.listener != null) {
            this.listener.onFail(this, errorCode);
        }
    }

    private void onFinished() {
        if (this.listener != null) {
            this.listener.onFinished(this);
        }
    }

    public String getTaskId() {
        return taskId;
    }

    public static Builder newTask() {
        return new Builder();
    }

    private void setHeaders(Map<String, Object> headers) {
        if (headers == null) {
            return;
        }
        this.headers.putAll(headers);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    @Override
    public String toString() {
        // Builds an indented block, starting with a newline, listing id, URL and target path.
        return new StringBuilder()
            .append("\n")
            .append("\t\t\tDownloadTask").append("\n")
            .append("\t\t\t    taskId: ").append(taskId).append("\n")
            .append("\t\t\t       url: ").append(url).append("\n")
            .append("\t\t\ttargetFile: ").append(targetFile.getAbsolutePath())
            .toString();
    }

    public File getTargetFile() {
        return targetFile;
    }

    @SuppressWarnings("all")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadTask task = (DownloadTask)o;

        return ObjectUtil.equals(url, task.url);
    }

    @SuppressWarnings("all")
    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    /**
     * Failure codes passed to onFail, all negative and distinct from the -1 that changeState
     * receives for non-error states.
     */
    public static class ErrorDef {
        public static final int ERROR_UNKNOWN = -9999;
        public static final int INVALID_TASK_ID = -1001;
        public static final int INVALID_URL = -1002;
        public static final int INVALID_FILE = -1003;
        public static final int ERROR_CREATE_FILE = -1004;
        public static final int ERROR_FILE_NOT_FOUND = -1005;
        public static final int CONNECTION_EXCEPTION = -1006;
        public static final int HTTPS_EXCEPTION = -1007;
    }

    /**
     * Collects fields in any order; build copies the header entries into the task's own map, so
     * later changes to the given map are not seen by the task.
     */
    public static class Builder {
        private String taskId;
        private String url;
        private File file;
        private DownloadListener listener;
        private Map<String, Object> headers;

        public Builder setTaskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setTargetFile(File file) {
            this.file = file;
            return this;
        }

        public Builder setListener(DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setHeaders(Map<String, Object> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * A null target file makes build throw from the constructor; null headers or a null
         * listener are allowed.
         */
        public DownloadTask build() {
            DownloadTask downloadTask = new DownloadTask(taskId, url, file);
            downloadTask.setHeaders(headers);
            downloadTask.setDownloadListener(listener);
            return downloadTask;
        }

    }

}
