/*
 * Loads the catalogue of switchable settings from the bundled prefrences.json asset into a map
 * keyed by each item's key, lazily on the first lookup. Each array element supplies index, name,
 * subTitle, key, defaultValue and reload; a missing field defaults to 0, an empty string or false.
 * The default of the exoplayer feature key is replaced by whether Build.PRODUCT appears in the
 * products list.
 */
package com.britenia.sunday.helper;

import android.os.Build;

import com.britenia.common.ObjectUtil;
import com.britenia.sunday.App;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefrencesConfigHelper {

    /**
     * HashMap order is unspecified, so getPrefrences returns items in no fixed order; callers can
     * sort them by index.
     */
    private final static Map<String, PrefrencesItem> prefrences = new HashMap<>();

    private static boolean initialed = false;

    private static void initIfNeed() {
        if (initialed) {
            return;
        }

        // The flag is set before parsing, so a missing or malformed asset is tried only once and
        // leaves the map empty or partly filled for the rest of the process.
        initialed = true;

        try {
            prefrences.clear();

            String prefrencesJson = ObjectUtil.stream2String(App.i().getAssets().open("prefrences.json"));

            JSONArray jsonArray = new JSONArray(prefrencesJson);

            int length = jsonArray.length();
            if (length == 0) {
                return;
            }

            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                int index = jsonObject.optInt("index");
                String name = jsonObject.optString("name");
                String subTitle = jsonObject.optString("subTitle");
                // If several elements share a key, the last one wins.
                String key = jsonObject.optString("key");
                boolean defaultValue = jsonObject.optBoolean("defaultValue");
                boolean reload = jsonObject.optBoolean("reload");

                // The key is matched ignoring case, and the JSON defaultValue is replaced rather
                // than combined.
                if ("app.feature.exoplayer".equalsIgnoreCase(key)) {
                    defaultValue = (products.contains(Build.PRODUCT));
                }

                prefrences.put(key, new PrefrencesItem(index, name, subTitle, key, defaultValue, reload));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Although declared after initIfNeed, this list is filled during class initialization, before
     * any static method can run.
     */
    private static List<String> products = new ArrayList<>();

    static {
        products.clear();
        products.add("LiuLink_V310");
    }


    public static List<PrefrencesItem> getPrefrences() {
        initIfNeed();

        // Returns a new list, so changes to it do not touch the map; the items themselves are
        // shared.
        return new ArrayList<>(prefrences.values());
    }


    public static PrefrencesItem getPrefrencesItem(String key) {
        initIfNeed();

        return prefrences.get(key);
    }

    /**
     * The setters change the instance held in the map, so they affect later lookups of the same
     * key.
     */
    public static class PrefrencesItem {
        private String name;
        private String subTitle;
        private String key;
        private boolean defaultValue;
        private boolean reload;
        private int index;

        public PrefrencesItem(int index, String name, String subTitle, String key, boolean defaultValue, boolean reload) {
            this.name = name;
            this.subTitle = subTitle;
            this.key = key;
            this.defaultValue = defaultValue;
            this.reload = reload;
            this.index = index;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public void setSubTitle(String subTitle) {
            this.subTitle = subTitle;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public boolean getDefaultValue() {
            return defaultValue;
        }

        public void setDefaultValue(boolean defaultValue) {
            this.defaultValue = defaultValue;
        }

        public boolean getReload() {
            return reload;
        }

        public void setReload(boolean reload) {
            this.reload = reload;
        }

        public int getIndex() {
            return index;
        }
    }
}
