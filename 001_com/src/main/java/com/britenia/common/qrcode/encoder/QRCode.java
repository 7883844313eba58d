/*
 * Turns text into a QR code Bitmap. ZXing's QRCodeWriter builds a BitMatrix using the UTF-8 and
 * margin hints, each bit becomes a black or white ARGB pixel, and the pixels are copied into the
 * bitmap in one call.
 */
package com.britenia.common.qrcode.encoder;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * QR code images. The encoding itself is done by ZXing (com.google.zxing:core).
 */
public final class QRCode {

    private QRCode() {
    }

    /**
     * Encodes the text (UTF-8) as a black on white QR code bitmap of sizePx x sizePx pixels.
     * margin is the white border (quiet zone) in QR modules, not in pixels.
     *
     * @throws IllegalArgumentException when the text can't be encoded (e.g. too long)
     */
    public static Bitmap encodeAsBitmap(String text, int sizePx, int margin) {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, margin);
        BitMatrix matrix;
        try {
            // ZXing scales the module grid up to fit the requested size. The matrix is therefore
            // at least sizePx square, and larger when the code needs more modules than there are
            // pixels.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
        } catch (WriterException e) {
            throw new IllegalArgumentException("can't encode QR code: " + text, e);
        }
        // The bitmap is sized from the matrix, not from sizePx, because the two can differ.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Rows are stored one after another, so pixel (x, y) sits at y * width + x; e.g. (3,
            // 2) in a 300-wide image is at 603.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width because the array has no padding between rows.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
