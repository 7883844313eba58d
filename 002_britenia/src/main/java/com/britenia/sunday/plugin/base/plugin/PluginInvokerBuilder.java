/*
 * Builds JSON command strings in the {"func", "args"} shape that InvokeArgs.parse reads, from a
 * name alone, from name-value pairs, or from a map. Each string builder catches JSONException and
 * returns an empty string instead. The boolean variant builds a func-only object and passes it
 * straight to a plugin's invoke.
 */
package com.britenia.sunday.plugin.base.plugin;

import android.util.Pair;

import androidx.annotation.Nullable;

import com.britenia.plugin.core.IPlugin;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginInvokerBuilder {

    public static String buildInvokeArgs(String func) {
        JSONObject args = new JSONObject();
        try {
            args.put("func", func);
            // With org.json a null value removes the key, so the output holds only func and parses
            // back to an empty argument map.
            args.put("args", null);
            return args.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String buildInvokeArgs(String func, @Nullable Pair<String, Object>... pairs) {
        JSONObject args = new JSONObject();
        try {
            args.put("func", func);
            if(pairs == null) {
                args.put("args", null);
            } else {
                JSONObject argsObj = new JSONObject();
                args.put("args", argsObj);
                // A later pair with the same name overwrites an earlier one, and an empty array
                // yields an empty args object.
                for(int i=0 ; i<pairs.length ; i++) {
                    Pair<String, Object> pair = pairs[i];
                    argsObj.put(pair.first, pair.second);
                }
            }
            return args.toString();
        } catch (JSONException e) {
            // Reached e.g. when a pair holds a NaN or infinite Double, which JSONObject refuses.
            e.printStackTrace();
            return "";
        }
    }

    public static String buildInvokeArgs(String func, @Nullable Map<String, Object> map) {
        JSONObject args = new JSONObject();
        try {
            args.put("func", func);
            if(map==null) {
                args.put("args", null);
            } else {
                JSONObject argsObj = new JSONObject();
                Set<String> strings = map.keySet();
                args.put("args", argsObj);
                // Map values go in as they are, so a null value drops that key from the args
                // object.
                for(String key : strings) {
                    Object obj = map.get(key);
                    argsObj.put(key, obj);
                }
            }
            return args.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean buildInvokeArgs(IPlugin plugin, String funcValue) {
        if(plugin!=null) {
            JSONObject object = new JSONObject();
            try {
                object.put("func", funcValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Sends the func-only JSON as the third argument with the first two null; returns true
            // whenever a plugin is given, whatever invoke does with the call.
            plugin.invoke(null, null, object.toString());
            return true;
        }
        return false;
    }
}
