package com.jalbenia.im.chat.utils;

import java.util.concurrent.ExecutorService;

/**
 * A piece of work that hands itself to its executor as soon as it is created: a subclass only
 * says in execute() what to do.
 */
public abstract class ThreadTask implements Runnable {

    /**
     * @param owner    what the task works for (may be null); the task itself does not use it
     * @param executor the executor that runs execute()
     */
    public ThreadTask(Object owner, ExecutorService executor) {
        executor.submit(this);
    }

    public abstract void execute();

    @Override
    public void run() {
        execute();
    }
}
