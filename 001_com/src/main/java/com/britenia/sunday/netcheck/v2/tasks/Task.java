/*
 * Base for steps run in order by TaskManager; each call returns an Event describing its outcome.
 */
package com.britenia.sunday.netcheck.v2.tasks;

import java.util.concurrent.Callable;

public abstract class Task implements Callable<Event> {

    private TaskManager manager;

    protected void attachManager(TaskManager manager) {
        this.manager = manager;
    }

}
