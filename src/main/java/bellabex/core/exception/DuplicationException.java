/*
 * Unchecked error that the servlet answers with result code 6, logging a warning.
 */
package bellabex.core.exception;

public class DuplicationException extends RuntimeException {
    public DuplicationException(String message) {
        super(message);
    }

    public DuplicationException() {
        super();
    }
}
