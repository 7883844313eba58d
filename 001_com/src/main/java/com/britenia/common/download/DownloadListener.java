/*
 * Callbacks DownloadTask fires as it starts, resumes, pauses, reports percent progress, and ends
 * with success or a failure code.
 */
package com.britenia.common.download;

public interface DownloadListener {

    void onSuccess(DownloadTask task);

    void onFail(DownloadTask task, int errorCode);

    void onFinished(DownloadTask task);

    void onStart(DownloadTask task);

    void onResume(DownloadTask task);

    void onPause(DownloadTask task);

    void onProgress(DownloadTask task, float progress);
}
