package com.britenia.sunday.plugin.base;

import com.britenia.sunday.plugin.utils.CollectionUtils;

import java.util.Collection;

public class Collections {

    /**
     * null 也算空，同 CollectionUtils.isEmpty
     */
    public static boolean isEmpty(Collection collection) {
        return CollectionUtils.isEmpty(collection);
    }
}
