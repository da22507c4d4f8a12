/*
 * Unchecked error that the servlet turns into result code 5 and logs as a warning.
 */
package bellabex.core.exception;

public class AuthenticationErrorException extends RuntimeException {
    public AuthenticationErrorException(String message) {
        super(message);
    }

    public AuthenticationErrorException() {
        super();
    }
}
