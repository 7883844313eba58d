/*
 * Pretty-prints JSON with four-space indentation, parsing as object or array by the first
 * character; unparseable input is logged as a warning and returned unchanged.
 */
package com.britenia.libs.qlog.formatter.message.json;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Json format impl
 */
public class DefaultJsonFormatter implements JsonFormatter {
    /* default indent for formate json */
    private static final int JSON_INDENT = 4;

    /**
     * {@inheritDoc}
     */
    @Override
    public String format(String json) {
        try {
            // Null or whitespace-only input yields an empty string instead of an exception.
            if (json == null || json.trim().length() == 0) {
                return "";
            }

            // The check runs on the untrimmed string, so input like " {" reaches the warning
            // branch.
            if (json.startsWith("{")) {
                JSONObject jsonObject = new JSONObject(json);
                return jsonObject.toString(JSON_INDENT);
            } else if (json.startsWith("[")) {
                JSONArray jsonArray = new JSONArray(json);
                return jsonArray.toString(JSON_INDENT);
            } else {
                Log.w("X-LOG", "JSON should start with { or [");
                return json;
            }
        } catch (Exception e) {
            Log.w("X-LOG", e.getMessage());
            return json;
        }
    }
}
