package com.britenia.libs;

import java.util.Map;

/**
 * Callback for a permission request
 */
public abstract class PermissionRequestListener {


    /**
     * Cancel the event
     * @param permission permission
     */
    public abstract void onCancel(String permission);

    /**
     * Event granted
     *
     * @param result result
     */
    public abstract void onGrant(Map<String, GrantResult> result);

}
