/*
 * Unchecked error that the servlet turns into result code 4 and logs as a warning.
 */
package bellabex.core.exception;

public class AuthorizationRequiredException extends RuntimeException {
    public AuthorizationRequiredException(String message) {
        super(message);
    }

    public AuthorizationRequiredException() {
        super();
    }
}
