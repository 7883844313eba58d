/*
 * Maps environment names to their URL triples of index, message and preload URL, and tells which
 * environment the current index URL belongs to. The names come from string resources, so they are
 * resolved in the locale active when the class first loads, and they serve as map keys. Matching
 * uses exact string equality, so an index URL that differs in any character, such as a trailing
 * slash, matches no environment.
 */
package com.britenia.sunday.helper;

import com.britenia.sunday.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlatformHelper {
    /**
     * LinkedHashMap keeps insertion order, so getAllPlatform lists development, test,
     * pre-production and production in that order.
     */
    private static Map<String, Triple<String, String, String>> envs = new LinkedHashMap<>();

    /**
     * These static fields are initialized before the static block below, so the keys exist when
     * the map is filled; two equal resource strings would make the later put replace the earlier
     * one.
     */
    public static final String DEVELOP_ENV = LanguageHelper.getString(R.string.env_development);
    public static final String BETA_ENV = LanguageHelper.getString(R.string.env_test);
    public static final String PRE_RELEASE_ENV = LanguageHelper.getString(R.string.env_preprod);
    public static final String RELEASE_ENV = LanguageHelper.getString(R.string.env_prod);
    static {
        envs.clear();
        envs.put(DEVELOP_ENV,
                new Triple<>("http://test.service.example:31245/ott/main", "msg://test.service.example:6508",
                        "http://test.service.example:31245/terminal/miniapp/v2/preload/configs/terminal"));
        envs.put(BETA_ENV,
                new Triple<>("https://betaapp.service.example/ott/main", "msg://test.service.example:41265",
                        "https://betaapp.service.example/terminal/miniapp/v2/preload/configs/terminal"));
        envs.put(PRE_RELEASE_ENV,
                new Triple<>("https://preapp.service.example/ott/main", "msg://msg.service.example:12365",
                        "https://preapp.service.example/terminal/miniapp/v2/preload/configs/terminal"));
        envs.put(RELEASE_ENV,
                new Triple<>("https://app.service.example/ott/main", "msg://msg.service.example:12365",
                        "https://app.service.example/terminal/miniapp/v2/preload/configs/terminal"));

    }

    private PlatformHelper() {
    }

    /**
     * Compares only against each triple's first element, the index URL; returns null when nothing
     * matches and throws NullPointerException when entranceUrl is null.
     */
    public static String getPlatformName(String entranceUrl) {
        for (Map.Entry<String, Triple<String, String, String>> entry : envs.entrySet()) {
            if (entranceUrl.equals(entry.getValue().first)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the same result as envs.get for a non-null name.
     */
    public static Triple<String, String, String> getUrlsByKey(String platformName) {
        for (Map.Entry<String, Triple<String, String, String>> entry : envs.entrySet()) {
            if (platformName.equals(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public static List<String> getAllPlatform() {
        return new ArrayList<>(envs.keySet());
    }

    /**
     * An index URL that matches none of the four entries makes all three checks return false.
     */
    public static boolean isReleasePlatform() {
        final String platformName = getPlatformName(IndexUrlHelper.getIndexUrl());
        return RELEASE_ENV.equals(platformName);
    }

    public static boolean isBetaPlatform() {
        final String platformName = getPlatformName(IndexUrlHelper.getIndexUrl());
        return BETA_ENV.equals(platformName);
    }

    public static boolean isPreReleasePlatform() {
        final String platformName = getPlatformName(IndexUrlHelper.getIndexUrl());
        return PRE_RELEASE_ENV.equals(platformName);
    }

    /**
     * Immutable holder; in this class first is the index URL, second the message URL and third the
     * preload URL.
     */
    public static class Triple<A, B, C> {
        final public A first;
        final public B second;
        final public C third;

        public Triple(A first, B second, C third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }
}
