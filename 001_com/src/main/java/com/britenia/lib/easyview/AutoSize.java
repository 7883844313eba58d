/*
 * Holds a design size in dp and an sp-support flag, both fixed once constructed.
 */
package com.britenia.lib.easyview;

public class AutoSize {
    public final float designSizeInDp;
    public final boolean isSupportSp;


    public AutoSize(float designSizeInDp, boolean isSupportSp) {
        // Zero or negative sizes are rejected, so the stored size is always positive.
        if (designSizeInDp <= 0.0F) {
            throw new IllegalArgumentException("designSizeInDp==0");
        }
        this.designSizeInDp = designSizeInDp;
        this.isSupportSp = isSupportSp;
    }
}
