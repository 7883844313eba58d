/*
 * Adapts Intent to the object formatter contract via ObjectToStringUtil.intentToString.
 */
package com.britenia.libs.qlog.formatter.message.object;

import android.content.Intent;

/**
 * Intent formatter
 */
public class IntentFormatter implements ObjectFormatter<Intent> {
    @Override
    public String format(Intent data) {

        return ObjectToStringUtil.intentToString(data);
    }
}
