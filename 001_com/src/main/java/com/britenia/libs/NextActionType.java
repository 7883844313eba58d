/*
 * The values passed to NextAction.next to choose how to proceed.
 */
package com.britenia.libs;

public enum NextActionType {
    IGNORE,
    NEXT,
    STOP,
}
