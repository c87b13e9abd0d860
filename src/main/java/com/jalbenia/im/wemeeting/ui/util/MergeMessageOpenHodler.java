/*
 * Counts how many merged messages are open, as one process-wide number that callers raise and
 * lower; nothing stops it from going below zero.
 */
package com.jalbenia.im.wemeeting.ui.util;

/**
 * 记录合并消息被打开的数量
 */
public class MergeMessageOpenHodler {
    private static MergeMessageOpenHodler instance;
    private int openNum=0;
    private MergeMessageOpenHodler() {
    }


    public static synchronized MergeMessageOpenHodler getInstance() {
        if (instance == null) {
            instance = new MergeMessageOpenHodler();
        }
        return instance;
    }

    public void addOpenNum() {
        openNum++;
    }

    public void reduceOpenNum() {
        openNum--;
    }

    public int getOpenNum() {
        return openNum;
    }
}
