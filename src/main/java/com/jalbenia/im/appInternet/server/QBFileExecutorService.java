/*
 * Lazily creates, then keeps returning, one shared fixed pool of two threads; the synchronized
 * getter stops concurrent first calls from creating two pools.
 */
package com.jalbenia.im.appInternet.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class QBFileExecutorService {

    private static byte POOL_SIZE = 2;
    private static ExecutorService fileExecutorService;

    public synchronized static ExecutorService getInstance(){
        if (fileExecutorService == null){
            fileExecutorService = Executors.newFixedThreadPool(POOL_SIZE);
        }
        return fileExecutorService;

    }
}
