/*
 * The checked exception that both Writer.encode methods declare, with or without a message.
 */
package com.britenia.common.qrcode;

public final class WriterException extends Exception {

  public WriterException() {

  }

  public WriterException(String message) {
    super(message);
  }
}
