/*
 * Keys for the optional hints map passed to Writer.encode.
 */
package com.britenia.common.qrcode;

public enum EncodeHintType {


  ERROR_CORRECTION,

  CHARACTER_SET,

  MARGIN,

  QR_VERSION,

  QR_MASK_PATTERN,

  QR_COMPACT,

  GS1_FORMAT,
}
