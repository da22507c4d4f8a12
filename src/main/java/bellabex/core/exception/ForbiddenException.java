/*
 * Unchecked error that the servlet answers with result code 7, logging a warning.
 */
package bellabex.core.exception;

public class ForbiddenException extends RuntimeException {
    public ForbiddenException(String message) {
        super(message);
    }

    public ForbiddenException() {
        super();
    }
}
