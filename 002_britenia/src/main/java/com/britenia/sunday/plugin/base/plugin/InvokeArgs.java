/*
 * Parses a JSON command of the form {"func": name, "args": {...}} into a function name and a flat
 * map of its arguments, which are read back as strings. parse returns null for malformed JSON, and
 * isValid is false when func is absent.
 */
package com.britenia.sunday.plugin.base.plugin;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*

  Encoding    : UTF-8
  Description :

          解析数据

*/

public class InvokeArgs {

    private final String func;

    private final Map<String, Object> args;

    private InvokeArgs(String func, Map<String, Object> args) {
        this.func = func;
        this.args = args;
    }

    @Nullable
    public static InvokeArgs parse(String args) {
        try {
            JSONObject obj = new JSONObject(args);
            // A missing func gives null rather than an empty string, which isValid relies on.
            String func = obj.optString("func", null);
            JSONObject args_ = obj.optJSONObject("args");
            Map<String, Object> args_map = new HashMap<>();
            if(args_!=null) {
                Iterator<String> keys = args_.keys();
                if(keys!=null) {
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // Values are stored as JSONObject returns them, so nested objects and
                        // arrays stay JSON types and a JSON null is stored as JSONObject.NULL.
                        Object value = args_.get(key);
                        args_map.put(key, value);
                    }
                }
            }
            return new InvokeArgs(func, args_map);
        } catch (JSONException e) {
           return null;
        }
    }

    public String getFunc() {
        return func;
    }

    public boolean isValid() {
        return func != null;
    }

    @Nullable
    public String getArgsString(String name) {
        if(!args.containsKey(name)) {
            return null;
        }
        Object o = args.get(name);
        if(o == null) {
            return null;
        }
        if(o instanceof String) {
            return (String) o;
        }
        // Non-strings go through toString: the number 3 becomes "3", a nested object its JSON
        // text, and JSONObject.NULL the text "null".
        return o.toString();
    }
}
