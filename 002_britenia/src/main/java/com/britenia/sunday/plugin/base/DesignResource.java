package com.britenia.sunday.plugin.base;

import android.content.Context;
import android.content.res.Resources;

/**
 * 按设计尺寸缩放的资源，与宿主 com.britenia.sunday.DesignResource 相同
 */
public class DesignResource extends com.britenia.sunday.DesignResource {

    public DesignResource(Context context, Resources resources, float designWidth) {
        super(context, resources, designWidth);
    }
}
