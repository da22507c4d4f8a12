/*
 * Unchecked error carrying an HTTP status, for example "response code: 404". The servlet sends
 * that status with sendError and writes no XML body.
 */
package bellabex.core.exception;

public class ResponseCodeException extends RuntimeException {
    private int responseCode = 200;

    public ResponseCodeException(int responseCode) {
        super("response code: " + responseCode);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
