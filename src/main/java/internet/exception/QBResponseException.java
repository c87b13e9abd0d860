package internet.exception;

/**
 * An IM API error: the code and message from the reply body, or the HTTP status when the body has
 * none.
 */
public class QBResponseException extends Exception {

    private final int errorCode;

    public QBResponseException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + getMessage();
    }
}
