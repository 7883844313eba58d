package com.britenia.libs;

/**
 * Description: Permission pop-up prompt
 */
public interface RequestPermissionRationalListener {

    /**
     * Trigger request permission
     *
     * @param permission Request permission
     * @param isFirstGet Is it the first time to apply
     * @param nextAction the nextAction
     */
    void onRequestPermissionRational(String permission, boolean isFirstGet, NextAction nextAction);


}
