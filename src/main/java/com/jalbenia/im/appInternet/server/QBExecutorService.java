package com.jalbenia.im.appInternet.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool for ordinary queries, apart from the file pool.
 */
public class QBExecutorService {

    private static ExecutorService executorService;

    public synchronized static ExecutorService getInstance() {
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
        }
        return executorService;
    }
}
