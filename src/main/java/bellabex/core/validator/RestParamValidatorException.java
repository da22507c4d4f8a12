/*
 * Unchecked exception that carries a RestParamErrors and takes its message from it, or null
 * without one.
 */
package bellabex.core.validator;

public class RestParamValidatorException extends RuntimeException {
	
	private static final long serialVersionUID = 4948238593630629289L;


	private RestParamErrors errors = null;
	
	public RestParamValidatorException(RestParamErrors errors) {
		this.errors = errors;
	}
	
	@Override
	public String getMessage() {
		return (errors == null ? null : errors.getMessage());
	}

}
