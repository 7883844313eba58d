package com.britenia.libs;

/**
 * Decides how to proceed
 */
public interface NextAction {

    /**
     * Proceed with the given action
     *
     * @param event  the event
     */
    void next(NextActionType event);
}
