/*
 * Wraps plugin and host Resources so each lookup tries the plugin first and falls back to the host
 * only when the plugin throws NotFoundException. The superclass is built from the plugin's assets,
 * metrics and configuration, so any method not overridden here reads the plugin alone.
 * getIdentifier falls back on a zero id instead of an exception.
 */
package com.britenia.sunday.plugin.base;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * 插件资源与宿主资源的组合：先查插件资源，插件中找不到再查宿主资源。
 * 两者的资源包 id 相同（0x7f），同一个 id 以插件为准。
 */
public class MixedResource extends Resources {
    private final Resources hostResources;
    private final Resources pluginResources;

    public MixedResource(Resources hostResources, Resources pluginResources) {
        // Base-class state comes from the plugin only; hostResources is consulted solely in the
        // overrides below.
        super(pluginResources.getAssets(), pluginResources.getDisplayMetrics(), pluginResources.getConfiguration());
        this.hostResources = hostResources;
        this.pluginResources = pluginResources;
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        try {
            return pluginResources.getText(id);
        } catch (NotFoundException e) {
            // If the host also lacks the id, the host's NotFoundException reaches the caller.
            return hostResources.getText(id);
        }
    }

    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        try {
            return pluginResources.getLayout(id);
        } catch (NotFoundException e) {
            return hostResources.getLayout(id);
        }
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        try {
            // The same theme, which may be null, is passed to both lookups, so a plugin theme is
            // also applied to host drawables.
            return pluginResources.getDrawable(id, theme);
        } catch (NotFoundException e) {
            return hostResources.getDrawable(id, theme);
        }
    }

    @Override
    public int getColor(int id, Theme theme) throws NotFoundException {
        try {
            return pluginResources.getColor(id, theme);
        } catch (NotFoundException e) {
            return hostResources.getColor(id, theme);
        }
    }

    @Override
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
        try {
            return pluginResources.getColorStateList(id, theme);
        } catch (NotFoundException e) {
            return hostResources.getColorStateList(id, theme);
        }
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        try {
            return pluginResources.getDimension(id);
        } catch (NotFoundException e) {
            return hostResources.getDimension(id);
        }
    }

    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        try {
            return pluginResources.getDimensionPixelSize(id);
        } catch (NotFoundException e) {
            return hostResources.getDimensionPixelSize(id);
        }
    }

    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        try {
            return pluginResources.getDimensionPixelOffset(id);
        } catch (NotFoundException e) {
            return hostResources.getDimensionPixelOffset(id);
        }
    }

    @Override
    public void getValue(int id, TypedValue outValue, boolean resolveRefs) throws NotFoundException {
        try {
            pluginResources.getValue(id, outValue, resolveRefs);
        } catch (NotFoundException e) {
            // When the plugin lacks the id, the host fills the same outValue.
            hostResources.getValue(id, outValue, resolveRefs);
        }
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        int id = pluginResources.getIdentifier(name, defType, defPackage);
        // getIdentifier returns 0 instead of throwing when nothing matches, so 0 triggers the host
        // lookup and is also the result when neither side has the name.
        if (id == 0) {
            id = hostResources.getIdentifier(name, defType, defPackage);
        }
        return id;
    }
}
