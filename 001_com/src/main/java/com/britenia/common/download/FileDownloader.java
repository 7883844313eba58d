/*
 * Runs DownloadTasks at most two at a time through a process-wide singleton. Callers queue tasks
 * with addTask. A single dispatcher thread polls every 50 ms, takes the oldest pending task when
 * fewer than two are running, moves it to runningTasks and hands it to a two-thread pool, which
 * removes it again when run returns. Changes to pendingTasks and runningTasks lock on the list
 * being changed.
 */
package com.britenia.common.download;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public enum FileDownloader {
    INSTANCE;

    private ExecutorService service;
    private ExecutorService worker;
    private List<DownloadTask> pendingTasks = new ArrayList<>();
    private List<DownloadTask> runningTasks = new ArrayList<>();
    private static final int MAX_THREAD = 2;

    /**
     * The constructor starts the dispatcher loop, which has no exit, so its thread keeps running
     * for the life of the process.
     */
    FileDownloader() {
        this.service = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "FileDownloader Task Dispatcher");
            }
        });

        this.worker = Executors.newFixedThreadPool(MAX_THREAD, new ThreadFactory() {
            // Numbers worker threads in creation order, starting at 0.
            int index = 0;

            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "FileDownloader " + index++);
            }
        });

        this.service.submit(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Only this thread adds to runningTasks, and the size check and the add happen
                    // in sequence here, so at most MAX_THREAD tasks run at once even while workers
                    // remove finished ones.
                    if (runningTasks.size() >= MAX_THREAD) {
                        continue;
                    }
                    final DownloadTask task = getTask();
                    if (task == null) {
                        continue;
                    }
                    // The task is marked running before it is submitted, so its slot counts before
                    // the worker starts it.
                    addRunningTask(task);
                    worker.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                task.run();
                            } catch (Exception e) {
                            } finally {
                                // A task leaves runningTasks however run ends, so its slot frees.
                                removeRunningTask(task);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Appends without checking for an equal task, so the same URL can be queued twice.
     */
    public void addTask(DownloadTask task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /**
     * Only drops a task that is still pending, matched by URL through DownloadTask.equals; a
     * running task is not stopped.
     */
    public void removeTask(DownloadTask task) {
        synchronized (pendingTasks) {
            pendingTasks.remove(task);
        }
    }

    /**
     * Takes the oldest pending task first, or returns null when none is waiting.
     */
    private DownloadTask getTask() {
        synchronized (pendingTasks) {
            if (pendingTasks.isEmpty()) {
                return null;
            }
            return pendingTasks.remove(0);
        }
    }

    private void addRunningTask(DownloadTask task) {
        synchronized (runningTasks) {
            runningTasks.add(task);
        }
    }

    private void removeRunningTask(DownloadTask task) {
        synchronized (runningTasks) {
            runningTasks.remove(task);
        }
    }

    /**
     * Looks in the running list and then the pending list, each under its own lock, matching by
     * URL.
     */
    public boolean contains(DownloadTask task) {
        synchronized (runningTasks) {
            if (runningTasks.contains(task)) {
                return true;
            }
        }
        synchronized (pendingTasks) {
            if (pendingTasks.contains(task)) {
                return true;
            }
        }
        return false;
    }

}
