/*
 * Unchecked exception whose message joins a code and a text, e.g. "code: 404, msg: not found".
 */
package com.britenia.sunday.helper;

public class JSException extends RuntimeException {
    public JSException(String code, String msg) {
        super(String.format("code: %s, msg: %s", code, msg));
    }
}
