/*
 * Reads a viewport from a system property written as x,y,w,h, once, at construction. The rectangle
 * is set only when there are exactly four fields and both width and height exceed 10.
 */
package com.britenia.sunday.port;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import com.britenia.common.NumberUtils;
import com.britenia.libs.qlog.XLog;
import com.britenia.sunday.version.DeviceInfo;

public class PropViewPort extends ViewPortBase {

    private static final String TAG = "PropViewPort";

    private static final String VIEWPORT_PROP = "zlzp.viewport";

    public PropViewPort(Context context) {

        String value = DeviceInfo.getPropString(VIEWPORT_PROP, null);

        //x,y,w,h
        if (!TextUtils.isEmpty(value)) {

            String[] args = value.split(",");

            // A value with any other field count is ignored without logging.
            if(args.length != 4) {
                return;
            }

            // Each field passes 0 as the fallback; for example, "0,0,1920,1080" yields Rect(0, 0,
            // 1920, 1080).
            int x = NumberUtils.tryParseInt(args[0], 0);
            int y = NumberUtils.tryParseInt(args[1], 0);
            int w = NumberUtils.tryParseInt(args[2], 0);
            int h = NumberUtils.tryParseInt(args[3], 0);

            if (w > 10 && h > 10) {
                setRect(new Rect(x, y, x + w, y + h));
            }
        } else {
            XLog.Log.d(TAG, "build prop not found.");
        }
    }

}
