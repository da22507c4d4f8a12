/*
 * Unchecked error that the servlet answers with result code 9 and the collected parameter errors.
 */
package bellabex.core.exception;

public class NotSupportedOperationException extends RuntimeException {
    public NotSupportedOperationException(String message) {
        super(message);
    }

    public NotSupportedOperationException() {
        super();
    }
}
