/*
 * Collects the failed parameter checks of one request in the order they were added; callers test
 * isEmpty to decide whether to reject, then report through getErrors or getMessage.
 */
package bellabex.core.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * The failed parameter checks of one request.
 */
public class RestParamErrors {
	private List<RestParamError> errors = new ArrayList<RestParamError>();

	public void add(String key, String description, String resourceKey) {
		errors.add(new RestParamError(key, description, resourceKey));
	}

	public void add(String key, String description, String resourceKey, String[] params) {
		errors.add(new RestParamError(key, description, resourceKey, params));
	}

	public boolean isEmpty() {
		return errors.isEmpty();
	}

	public List<RestParamError> getErrors() {
		return errors;
	}

	/**
	 * The messages of all errors, one a line.
	 */
	public String getMessage() {
		StringBuilder message = new StringBuilder();
		for(RestParamError error : errors) {
			// The separator goes before every message but the first, so two errors give "a\nb"
			// with no trailing newline.
			if(message.length() > 0) message.append("\n");
			message.append(error.getMessage());
		}
		return message.toString();
	}
}
