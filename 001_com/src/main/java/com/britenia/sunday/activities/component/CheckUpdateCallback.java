/*
 * Callback contract through which an update check reports no update, downloading, an available
 * update or a user skip.
 */
package com.britenia.sunday.activities.component;

import com.britenia.sunday.version.UpdateHelper;

public interface CheckUpdateCallback {
    void noUpdate();

    void onDownloading();

    void onUpdate(UpdateHelper.UpdateInfo updateInfo);

    void userSkipUpdate();
}
