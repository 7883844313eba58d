/*
 * The barcode formats a Writer can be asked for; only QR_CODE exists.
 */
package com.britenia.common.qrcode;

public enum BarcodeFormat {

    QR_CODE,
}
