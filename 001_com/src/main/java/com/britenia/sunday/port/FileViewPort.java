/*
 * Reads a viewport rectangle from a JSON file on external storage once, at construction. The
 * rectangle is set only when the file exists, parses, and gives a usable size; otherwise this port
 * never matches.
 */
package com.britenia.sunday.port;

import android.content.Context;
import android.graphics.Rect;

import com.britenia.common.FileUtil;
import com.britenia.libs.qlog.XLog;

import java.io.File;

import org.json.JSONObject;

public class FileViewPort extends ViewPortBase {

    private static final String TAG = "FileViewPort";

    private static final String VIEWPORT_FILE_PATH = "/sdcard/.zlzpconfig/viewport";

    public FileViewPort(Context context) {
        File file = new File(VIEWPORT_FILE_PATH);
        try {
            if(file.exists() && file.isFile()) {
                String content = FileUtil.readContent(file);

                JSONObject json = new JSONObject(content);

                // Missing keys read as 0, so a file without w or h is rejected below. For example,
                // x=10, y=20, w=100, h=50 gives Rect(10, 20, 110, 70).
                int x = json.optInt("x", 0);
                int y = json.optInt("y", 0);
                int w = json.optInt("w", 0);
                int h = json.optInt("h", 0);
                if (w > 10 && h > 10) {
                    setRect(new Rect(x, y, x + w, y + h));
                }

            } else {
                XLog.Log.d(TAG, VIEWPORT_FILE_PATH + " file not found or not a FILE");
            }
        } catch (Exception e) {
            XLog.Log.d(TAG, VIEWPORT_FILE_PATH + " file format error", e);
        }
    }

}
