/*
 * Two-valued outcome reported for each requested permission: granted or denied.
 */
package com.britenia.libs;

/**
 * Outcome of a permission request, per permission (see PermissionRequestListener.onGrant).
 */
public enum GrantResult {
    GRANT,
    DENIED,
}
