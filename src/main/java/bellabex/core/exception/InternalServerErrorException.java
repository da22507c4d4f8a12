/*
 * Unchecked error that the servlet answers with result code 2 and logs at error level.
 */
package bellabex.core.exception;

public class InternalServerErrorException extends RuntimeException {
    public InternalServerErrorException(String message) {
        super(message);
    }

    public InternalServerErrorException() {
        super();
    }
}
