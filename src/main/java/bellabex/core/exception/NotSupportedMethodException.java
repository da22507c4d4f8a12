/*
 * Unchecked error that the servlet answers with result code 8 and the collected parameter errors.
 */
package bellabex.core.exception;

public class NotSupportedMethodException extends RuntimeException {
    public NotSupportedMethodException(String message) {
        super(message);
    }

    public NotSupportedMethodException() {
        super();
    }
}
