/*
 * Checks whether a stream holds a decodable image by reading only its header, without allocating
 * pixels, and returns true only when both decoded dimensions are positive.
 */
package com.britenia.sunday.helper;

import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;

/**
 * bitmap 静态管理工具类
 */
public class BitmapHelper {
    private static final String TAG = "BitmapHelper";

    /**
     * 检查流是否为有效的图片流
     *
     * @param stream 流
     * @return true 在有效时，false 在无效|图片解析出现错误时
     */
    public static boolean validBitmapStream(InputStream stream) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without building a bitmap; the stream
        // is still read, so its position moves forward.
        options.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(stream, null, options);
            if (options.outHeight > 0 && options.outWidth > 0) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "valid bitmap error. " + e.getMessage());
        }
        Log.w(TAG, "排片图片解析失败 -> w x h : " + options.outWidth + " x " + options.outHeight);
        return false;
    }
}
