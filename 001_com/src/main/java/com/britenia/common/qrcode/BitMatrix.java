package com.britenia.common.qrcode;

/**
 * The two-dimensional bit matrix a Writer encodes into (return type of Writer.encode). Nothing in
 * the app uses a Writer: the QR code bitmap is made by encoder.QRCode, so no member is needed.
 */
public final class BitMatrix {
}
