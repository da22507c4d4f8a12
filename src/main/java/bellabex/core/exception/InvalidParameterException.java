/*
 * Unchecked error the servlet reports as result code 1 with its own message, logging a warning; no
 * validation error list is attached.
 */
package bellabex.core.exception;

/**
 * クライアントからの送信データ不正を通知する
 * 
 */
public class InvalidParameterException extends RuntimeException {

    private static final long serialVersionUID = -5803068946558018258L;

    public InvalidParameterException(String message) {
        super(message);
    }

    public InvalidParameterException() {
        super();
    }
}
