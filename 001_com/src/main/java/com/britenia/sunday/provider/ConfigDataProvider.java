/*
 * Exposes two SharedPreferences files, a global one and a main one, as a key-value content
 * provider. The URI path picks the file and its last segment names the key. query returns the
 * value in a single-column cursor. insert and update write every entry of the supplied
 * ContentValues into the chosen file, and delete removes one key. The global file also answers
 * presence checks through a separate contains path.
 */
package com.britenia.sunday.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.britenia.libs.qlog.XLog;

import java.util.Map;

public class ConfigDataProvider extends ContentProvider {

    /**
     * Appended to the package name to form the authority that every URI pattern is registered
     * under.
     */
    private static final String AUTHORITY_BASE = "zlzpconfig";

    private static final String CACHE_GLOBAL = "app_cache_global";
    private static final String CACHE_MAIN = "app_cache_main";

    private Context context;

    private UriMatcher matcher;

    @Override
    public boolean onCreate() {
        context = getContext();

        matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(getBaseAuthority(), CACHE_GLOBAL, 1000);
        matcher.addURI(getBaseAuthority(), CACHE_GLOBAL + "/*", 1000);
        matcher.addURI(getBaseAuthority(), "contains/" + CACHE_GLOBAL + "/*", 1100);

        matcher.addURI(getBaseAuthority(), CACHE_MAIN, 1001);
        matcher.addURI(getBaseAuthority(), CACHE_MAIN + "/*", 1001);

        return true;
    }

    private String getBaseAuthority() {
        return context.getPackageName() + "." + AUTHORITY_BASE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        switch (matcher.match(uri)) {
            case 1100:
                return containsKey(CACHE_GLOBAL, uri);

            case 1000:
                return handleQuery(CACHE_GLOBAL, uri);

            case 1001:
                return handleQuery(CACHE_MAIN, uri);

            // Unmatched URIs get an empty cursor rather than null, so callers can always iterate
            // the result.
            default:
                return new MatrixCursor(new String[]{"value"});
        }
    }

    /**
     * Looks the key up in the chosen preferences file and returns zero or one row. For a bare file
     * URI, the last segment is the file name itself, and that name is used as the key.
     */
    private Cursor handleQuery(String type, Uri uri) {

        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});

        SharedPreferences cache = context.getSharedPreferences(type, Context.MODE_PRIVATE);

        String key = uri.getLastPathSegment();

        Map<String, ?> maps = cache.getAll();

        if (maps.containsKey(key)) {
            Object value = maps.get(key);
            // Booleans become the strings true or false; other stored types go into the cursor as
            // they are.
            if (value instanceof Boolean) {
                value = (Boolean) value ? "true" : "false";
            }
            cursor.addRow(new Object[]{value});
        }

        return cursor;
    }

    /**
     * Always returns exactly one row, the string true or false, saying whether the key exists.
     */
    private Cursor containsKey(String type, Uri uri) {

        MatrixCursor cursor = new MatrixCursor(new String[]{"value"});

        SharedPreferences cache = context.getSharedPreferences(type, Context.MODE_PRIVATE);

        String key = uri.getLastPathSegment();

        if (cache.contains(key)) {
            cursor.addRow(new Object[]{"true"});
        } else {
            cursor.addRow(new Object[]{"false"});
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // Only the file URIs are accepted; a contains URI falls to the default and stores nothing.
        switch (matcher.match(uri)) {
            case 1000:
                return handleSave(CACHE_GLOBAL, uri, values);

            case 1001:
                return handleSave(CACHE_MAIN, uri, values);

            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        switch (matcher.match(uri)) {
            case 1000:
                return handleRemove(CACHE_GLOBAL, uri);

            case 1001:
                return handleRemove(CACHE_MAIN, uri);

            default:
                return 0;
        }

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        switch (matcher.match(uri)) {
            case 1000:
                // Returns 1 whatever number of entries was written.
                handleSave(CACHE_GLOBAL, uri, values);
                return 1;

            case 1001:
                handleSave(CACHE_MAIN, uri, values);
                return 1;

            default:
                return 0;
        }

    }

    /**
     * Writes every entry of values into the chosen file; the key segment of the URI plays no part
     * here, only the ContentValues keys. Entries of other types, such as Double, byte arrays or
     * null, are logged and skipped, while the remaining entries are still saved.
     */
    private Uri handleSave(String type, Uri uri, ContentValues values) {

        SharedPreferences cache = context.getSharedPreferences(type, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = cache.edit();

        for (String key : values.keySet()) {
            Object value = values.get(key);

            if (value instanceof String) {
                editor.putString(key, (String) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else {
                XLog.Log.w(ConfigDataProvider.class.getSimpleName(), String.format("handleInsert not support，key: %s, value: %s", key, value));
            }
        }

        // commit writes synchronously, so the new values are stored before observers of the URI
        // are notified.
        editor.commit();

        context.getContentResolver().notifyChange(uri, null);

        return uri;
    }

    /**
     * Removes only the key named by the URI's last segment; an absent key leaves the file
     * unchanged.
     */
    private int handleRemove(String type, Uri uri) {

        SharedPreferences cache = context.getSharedPreferences(type, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = cache.edit();

        String key = uri.getLastPathSegment();

        editor.remove(key);
        editor.commit();

        return 0;
    }
}
