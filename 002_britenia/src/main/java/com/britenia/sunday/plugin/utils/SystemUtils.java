/*
 * Scans the app's own dex entries for class names, then loads them without initialization to find
 * implementations of a given type. getClassInPackage collects top-level class names, optionally
 * filtered by a package prefix; getAllClassesByInterface runs it over every class, skips some
 * platform and library prefixes, and keeps classes assignable to the requested type.
 */
package com.britenia.sunday.plugin.utils;

import android.content.Context;
import android.text.TextUtils;

import com.britenia.sunday.plugin.base.Log;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SystemUtils {

    private final static String TAG = "SystemUtils";


    public static Set<String> getClassInPackage(Context context, String packageName) {

        Set<String> classSet = new HashSet<>();

        DexFile dx = null;
        try {
            // An IOException while opening or reading the dex is logged and yields whatever was
            // collected so far, possibly an empty set.
            dx = new DexFile(context.getPackageResourcePath());
            Enumeration<String> classes = dx.entries();
            while (classes.hasMoreElements()) {
                String className = classes.nextElement();
                // 加快搜索速度，减少不必要的类加载
                if (TextUtils.isEmpty(packageName)) {
                    // Splitting at "$" folds nested and anonymous classes into their outer class,
                    // e.g. "a.b.C$1" becomes "a.b.C"; the set drops duplicates.
                    classSet.add(className.split("\\$")[0]);
                    continue;
                }

                // A plain prefix match, so "a.b" also matches "a.bc.D".
                if (className.startsWith(packageName)) {
                    classSet.add(className.split("\\$")[0]);
                }
            }
        } catch (IOException ex) {
            Log.w(TAG, "Parse dex file failed!", ex);
        } finally {
            if (dx != null) {
                try {
                    dx.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return classSet;
    }

    public static List<Class> getAllClassesByInterface(Context context, Class clazz) {

        Set<String> classes = SystemUtils.getClassInPackage(context, null);
        if (classes.size() == 0) {
            // Returns null, not an empty list, when the scan found nothing.
            return null;
        }


        List<Class> results = new ArrayList<>();
        for (String item : classes) {

            // org.conscrypt is matched anywhere in the name, the other exclusions only as
            // prefixes.
            if (!item.contains("org.conscrypt") && !item.startsWith("android.app")

                    && !item.startsWith("org.apache.harmony")
                    && !item.startsWith("androidx.core")
                    && !item.startsWith("androidx.actual")) {
                try {

                    // initialize=false loads the class without running static initializers; any
                    // class that fails to load is skipped.
                    Class curClass = Class.forName(item, false, context.getClassLoader());
                    // Keeps subclasses and implementers but not the requested type itself.
                    if (clazz.isAssignableFrom(curClass) && !curClass.equals(clazz)) {
                        results.add(curClass);
                        Log.w(TAG, "detected Plugin -> " + item);
                    }

                } catch (Throwable throwable) {
                }
            }
        }
        return results;
    }
}
