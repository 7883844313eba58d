/*
 * Turns text into a BitMatrix of the given format, width and height, optionally tuned by a map of
 * hints.
 */
package com.britenia.common.qrcode;

import java.util.Map;

public interface Writer {

    BitMatrix encode(String contents, BarcodeFormat format, int width, int height)
            throws WriterException;

    BitMatrix encode(String contents,
                     BarcodeFormat format,
                     int width, int height,
                     Map<EncodeHintType, ?> hints) throws WriterException;

}
