package internet.exception;

/**
 * A session that cannot be set up or restored.
 */
public class BaseServiceException extends RuntimeException {

    public BaseServiceException(String message) {
        super(message);
    }
}
