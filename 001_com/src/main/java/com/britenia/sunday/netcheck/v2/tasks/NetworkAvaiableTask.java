/*
 * Network availability task whose call returns null, which TaskManager handles as an error because
 * it is not the SUCCESS instance.
 */
package com.britenia.sunday.netcheck.v2.tasks;

public class NetworkAvaiableTask extends Task {

    @Override
    public Event call() throws Exception {
        return null;
    }
}
