/*
 * Adapts Bundle to the object formatter contract by delegating conversion to ObjectToStringUtil.
 */
package com.britenia.libs.qlog.formatter.message.object;

import android.os.Bundle;

/**
 * Bundle formatter
 */
public class BundleFormatter implements ObjectFormatter<Bundle> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String format(Bundle data) {
        return ObjectToStringUtil.bundleToString(data);
    }
}
