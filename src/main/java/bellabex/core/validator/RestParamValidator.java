package bellabex.core.validator;

import bellabex.core.annotation.RestParam;
import bellabex.core.provider.MessageResouceLoader;
import bellabex.core.util.AppContext;
import bellabex.i18n.MessageResourceBundle;

import java.util.regex.Pattern;

/**
 * Static checks driven by the RestParam annotation. Each failure records exactly one error for the
 * parameter and stops further checks on it.
 */
public class RestParamValidator {
	
	/**
	 * 지정한 값이 비어 있는지 검사한다.
	 */
	public static boolean isEmpty(Object value) {
		return( isEmpty(value, true));
	}
	
	/**
	 * 지정한 값이 비어 있는지 검사한다.
	 * inArrayCheck 가 true 이면 값이 Array 타입인 경우 모든 요소가 비어있어야 한다.
	 */
	public static boolean isEmpty(Object value, boolean inArrayCheck) {
		// Emptiness is judged by toString(). With inArrayCheck, an array counts as empty only if
		// it has no elements or every element is null or "". For example, {null, ""} is empty and
		// {null, "a"} is not.
		if(value == null || value.toString().length() == 0) return true;
		
		if(inArrayCheck && value instanceof Object[]) {
			boolean isEmpty = true;
			Object[] vals = (Object[])value;
			if(vals.length > 0) {
				for(Object val : vals) {
					if(val != null && val.toString().length() > 0) {
						isEmpty = false;
						break;
					}
				}
			}
			return isEmpty;
		}
		
		return false;
	}
	
	/**
	 * 	지정한 파라미터를 검증한다.
	 * @param methodName 검증 메소드명
	 * @return 검증에 실패한 경우 false 리턴, 성공이면 true
	 */
	public static boolean validate(String methodName, Object value, RestParam annotation, RestParamErrors errors) {
		String description = annotation.description();
		
		AppContext appContext = AppContext.getContext();
		String msgLocale = appContext.getMsgLocale();
		
		String[] requiredAnyOne = annotation.requiredAnyOne();

		MessageResourceBundle paramResource = 
				MessageResouceLoader.getMessageResource("resources/param_resource", msgLocale);
		
		// 파라미터가 비어 있지 않은 경우
		if(isEmpty(value, !annotation.requiredInArray()) == false) {
			if( value instanceof Object[]) {
				Object[] values = (Object[])value;
				for(Object val : values) {
					// A blank element is skipped, unless requiredInArray is set; then the first
					// blank element fails the whole parameter as "required".
					if(isEmpty(val) || val.toString().length() == 0) {
						if(annotation.requiredInArray()) {
							errors.add(methodName + "." + annotation.name(), description, "required");
							return false;
						}
						continue;
					}
	
					// 최대 길이가 설정된 경우
					if(validateMaxLength(val, annotation) == false) {
						String[] params = new String[] {String.valueOf(annotation.maxLength())};
						errors.add(methodName + "." + annotation.name(), description, "max_length", params);
						return false;
					}
					
					// 최소 길이가 설정된 경우
					if(validateMinLength(val, annotation) == false) {
						String[] params = new String[] {String.valueOf(annotation.minLength())};
						errors.add(methodName + "." + annotation.name(), description, "min_length", params);
						return false;
					}
	
					// 패턴이 설정된 경우
					if(validatePattern(val, annotation) == false) {
						errors.add(methodName + "." + annotation.name(), description, "pattern");
						return false;
					}
				}

			} else {
				// 최대 길이가 설정된 경우
				if(validateMaxLength(value, annotation) == false) {
					String[] params = new String[] {String.valueOf(annotation.maxLength())};
					errors.add(methodName + "." + annotation.name(), description, "max_length", params);
					return false;
				}
				
				// 최소 길이가 설정된 경우
				if(validateMinLength(value, annotation) == false) {
					String[] params = new String[] {String.valueOf(annotation.minLength())};
					errors.add(methodName + "." + annotation.name(), description, "min_length", params);
					return false;
				}

				// 패턴이 설정된 경우
				if(validatePattern(value, annotation) == false) {
					errors.add(methodName + "." + annotation.name(), description, "pattern");
					return false;
				}
				
			}
			
			return true;
		}

		// 파라미터가 비어 있는 경우
		
		// 필수값인 경우 에러
		if(annotation.required()) {
			errors.add(methodName + "." + annotation.name(), description, "required");
			return false;
		}
		
		// 다른 파라미터 중에 하나는 반드시 있어야 하는 경우는 검색함
		if(requiredAnyOne != null && requiredAnyOne[0].length() > 0 ) {

			boolean isEmpty = true;
			String params = null;
			
			if(paramResource != null) {
				// 현재 검증중인 파라미터와 관계되어 있는 파라미터명 집합
				params = paramResource.getString(methodName + "." + annotation.name());
			}
			// Without a description the key stands for the parameter, as in RestParamError.
			if(params == null) params = methodName + "." + annotation.name();

			// 다른 파라미터가 있는지 검색
			for(String key : requiredAnyOne) {
				// Sibling values come from the current AppContext. The first non-empty sibling
				// satisfies the rule and ends the search.
				Object requiredVal = appContext.getParameter(key);
				if(! isEmpty(requiredVal)) {
					isEmpty = false;
					break;

				} else {
					String requiredParamDesc = paramResource != null ? paramResource.getString(methodName + "." + key) : null;
					if(requiredParamDesc == null) requiredParamDesc = methodName + "." + key;
					// Appends each blank sibling's description, comma separated, for use in the
					// message.
					params += "," + requiredParamDesc;
				}
			}
			
			// 다른 파라미터도 전부 없는 경우 에러 
			if(isEmpty) {
				// The joined sibling list is the single argument after the parameter name.
				errors.add(methodName + "." + annotation.name(), description, "requiredAnyOne", new String[] {params});
				return false;
			}
			
		}
			
		// An empty, optional value with no unmet any-one rule passes.
		return true;
	}
	

	/**
	 * 최대 길이를 검증한다.
	 * @return 검증이 실패되면 false 리턴, 성공이면 true
	 */
	public static boolean validateMaxLength(Object value, RestParam annotation) {
		// A maxLength of 0 or less disables the check. Length is counted on toString(), so with
		// maxLength 5, "abcdef" (6) fails.
		if(annotation.maxLength() > 0 && value.toString().length() > annotation.maxLength()) return false;
			return true;
	}

	/**
	 * 최소 길이를 검증한다.
	 * @return 검증이 실패되면 false 리턴, 성공이면 true
	 */
	public static boolean validateMinLength(Object value, RestParam annotation) {
		// A minLength of 0 or less disables the check. With minLength 3, "ab" (2) fails.
		if(annotation.minLength() > 0 && value.toString().length() < annotation.minLength()) return false;
			return true;
	}

	/**
	 * 패턴을 검증한다.
	 * @return 검증이 실패되면 false 리턴, 성공이면 true
	 */
	public static boolean validatePattern(Object value, RestParam annotation) {
		// Pattern.matches must match the whole string, so "[0-9]+" rejects "12a". An empty pattern
		// skips the check.
		if(annotation.pattern().length() > 0 && Pattern.matches(annotation.pattern(), value.toString()) == false) return false;
			return true;
	}
}
