/*
 * Unchecked error that the servlet answers with result code 3, logged as a warning.
 */
package bellabex.core.exception;

public class DataEmptyException extends RuntimeException {
    public DataEmptyException(String message) {
        super(message);
    }

    public DataEmptyException() {
        super();
    }
}
