/*
 * Null-safe emptiness check: a null collection counts as empty, as does one of size 0.
 */
package com.britenia.sunday.plugin.utils;

import java.util.Collection;

public class CollectionUtils {


    public static boolean isEmpty(Collection collection) {

        return collection == null || collection.size() == 0;
    }
}
