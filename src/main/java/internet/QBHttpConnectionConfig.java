package internet;

public final class QBHttpConnectionConfig {
    /**
     * 600000 ms is ten minutes. Both timeouts are static, so a change affects every connection
     * that reads them afterwards. Values are stored unchecked, including zero or negatives.
     */
    private static int connectTimeout = 600000;
    private static int readTimeout = 600000;

    /**
     * Sets the connect timeout value.
     * 
     * @param timeoutInMillis an <code>int</code> that specifies a timeout value
     * to be used in milliseconds
     */
    public static void setConnectTimeout(int timeoutInMillis) {
        QBHttpConnectionConfig.connectTimeout = timeoutInMillis;
    }

    /**
     * Returns the connect timeout value.
     * 
     * @return an <code>int</code> that indicates the connect timeout value
     */
    public static int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Sets the read timeout value.
     * 
     * @param timeoutInMillis an <code>int</code> that specifies
     * the timeout to be used in milliseconds
     */
    public static void setReadTimeout(int timeoutInMillis) {
        QBHttpConnectionConfig.readTimeout = timeoutInMillis;
    }

    /**
     * Returns the read timeout value.
     * 
     * @return an <code>int</code> that indicates the read timeout value
     */
    public static int getReadTimeout() {
        return readTimeout;
    }

}
