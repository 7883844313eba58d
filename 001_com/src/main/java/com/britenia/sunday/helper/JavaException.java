/*
 * Unchecked exception whose message embeds an error code and its text; the ErrorDef constructor
 * copies both from a predefined definition.
 */
package com.britenia.sunday.helper;

import com.britenia.sunday.ErrorDef;

public class JavaException extends RuntimeException {

    public JavaException(int code, String message) {
        super(String.format("code: %s, msg: %s", code, message));
    }

    public JavaException(ErrorDef errorDef) {
        this(errorDef.getCode(), errorDef.getMsg());
    }
}
