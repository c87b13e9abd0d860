package com.jalbenia.im.videochat.webrtc;

/**
 * Process-wide call settings.
 */
public final class QBRTCConfig {

    private static int maxOpponentsCount = 10;
    /**
     * Seconds a caller waits for an opponent to accept before reporting "not answered".
     */
    private static long answerTimeInterval = 60L;

    private QBRTCConfig() {
    }

    public static void setMaxOpponentsCount(int count) {
        maxOpponentsCount = count;
    }

    public static int getMaxOpponentsCount() {
        return maxOpponentsCount;
    }

    public static long getAnswerTimeInterval() {
        return answerTimeInterval;
    }

    public static void setAnswerTimeInterval(long seconds) {
        answerTimeInterval = seconds;
    }
}
