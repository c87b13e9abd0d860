package com.jalbenia.im.appInternet;

/**
 * QBHttpConnectionConfig holds the read timeout and connect timeout to be used for http client connections
 */
public final class QBHttpConnectionConfig {
    /**
     * Static, so a setter changes the timeout for every later connection in the process.
     */
    private static int connectTimeout = 10 * 60 * 1000;               // 10 minutes(600,000 milliseconds)
    private static int readTimeout = 10 * 60 * 1000;                  // 10 minutes(600,000 milliseconds)
    private static final int DEFAULT_CONNECT_READ_TIMEOUT = 30 * 1000;// 30 seconds

    /**
     * @param connectTimeoutMillis - timeout in milliseconds for opening a connection.
     */
    public static void setConnectTimeout(int connectTimeoutMillis) {
        // Stored as given; no range check is applied.
        connectTimeout = connectTimeoutMillis;
    }

    public static int getConnectTimeout() {
        return connectTimeout;
    }


    /**
     * @param readTimeoutMillis timeout in milliseconds to use when reading from an actively open connection.
     */
    public static void setReadTimeout(int readTimeoutMillis) {
        // Stored as given, like the connect timeout.
        readTimeout = readTimeoutMillis;
    }

    public static int getReadTimeout() {
        return readTimeout;
    }

}
