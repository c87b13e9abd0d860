package com.jalbenia.im.chat.utils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A 12-byte id in the MongoDB ObjectId layout, written as 24 hex digits: 4 bytes of seconds since
 * the epoch, 5 random bytes fixed for the process, and a 3-byte counter. Ids made later sort
 * after earlier ones.
 */
public class MongoDBObjectId {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] PROCESS_BYTES = new byte[5];
    private static final AtomicInteger COUNTER = new AtomicInteger(RANDOM.nextInt());

    static {
        RANDOM.nextBytes(PROCESS_BYTES);
    }

    private final byte[] bytes = new byte[12];

    private MongoDBObjectId() {
        int seconds = (int) (System.currentTimeMillis() / 1000);
        int count = COUNTER.getAndIncrement() & 0xffffff;
        bytes[0] = (byte) (seconds >> 24);
        bytes[1] = (byte) (seconds >> 16);
        bytes[2] = (byte) (seconds >> 8);
        bytes[3] = (byte) seconds;
        System.arraycopy(PROCESS_BYTES, 0, bytes, 4, 5);
        bytes[9] = (byte) (count >> 16);
        bytes[10] = (byte) (count >> 8);
        bytes[11] = (byte) count;
    }

    /**
     * A new id.
     */
    public static MongoDBObjectId get() {
        return new MongoDBObjectId();
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder(24);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
