/*
 * Holds one failed parameter check and builds its localized message. Each constructor first adds a
 * label for the parameter to params: the given description, else the param_resource entry for the
 * key in the context's message locale, else the key itself. Values from the constructor's array or
 * from addParams follow that label. getMessage looks up resourceKey in validator_resource for the
 * same locale and fills it with getParams.
 */
package bellabex.core.validator;

import bellabex.core.provider.MessageResouceLoader;
import bellabex.core.util.AppContext;
import bellabex.i18n.MessageResourceBundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RestParamError {
	private String key = null;
	private String keyDescription = null;
	private List<String> params = new ArrayList(); // 메시지에 포함된 매개변수 값들의 배열 [ 0 : "name", 1 : "john" ]
	private String resourceKey;

	public RestParamError(String key, String keyDescription, String resourceKey) {
		this.key = key;
		this.keyDescription = keyDescription;
		this.resourceKey = resourceKey;
		
		// An empty description counts as missing, so "" falls through to the resource lookup just
		// as null does.
		if(keyDescription != null && keyDescription.length() > 0) {
			this.params.add(keyDescription);
		} else {
			AppContext appContext = AppContext.getContext();
			String msgLocale = appContext.getMsgLocale();

			MessageResourceBundle paramResource = 
					MessageResouceLoader.getMessageResource("resources/param_resource", msgLocale);

			if(paramResource != null) {
				String newKeyDescription = paramResource.getString(key);
				// When the bundle has no entry, the raw key becomes the label, so key "getUser.id"
				// without an entry gives params ["getUser.id"].
				this.params.add(newKeyDescription != null ? newKeyDescription : key);
			} else {
				this.params.add(key);
			}
			
		}
	}
	
	public RestParamError(String key, String keyDescription, String resourceKey, String[] params) {
		this.key = key;
		this.keyDescription = keyDescription;
		this.resourceKey = resourceKey;
		
		if(keyDescription != null && keyDescription.length() > 0) {
			this.params.add(keyDescription);
			
		} else {
			AppContext appContext = AppContext.getContext();
			String msgLocale = appContext.getMsgLocale();

			MessageResourceBundle paramResource = 
					MessageResouceLoader.getMessageResource("resources/param_resource", msgLocale);
			
			if(paramResource != null) {
				String newKeyDescription = paramResource.getString(key);
				this.params.add(newKeyDescription != null ? newKeyDescription : key);
			} else {
				this.params.add(key);
			}
		}
		// Extra values go after the label, so params {"10"} gives [label, "10"]; a null array adds
		// nothing.
		if(params != null) {
			this.params.addAll(Arrays.asList(params));
		}
	}

	public void addParams(String val) {
		this.params.add(val);
	}

	public String getKey() {
		return key;
	}

	public String getKeyDescription() {
		return keyDescription;
	}

	public String[] getParams() {
		// Returns null rather than an empty array when the list holds nothing.
		if(params.isEmpty()) return null;
		
		String[] paramArray = new String[params.size()];
		return params.toArray(paramArray);
	}

	public String getResourceKey() {
		return resourceKey;
	}

	/**
	 * 	오류 정보를 이용하여 메시지를 생성해 리턴한다.
	 * @return message
	 */
	public String getMessage() {
		AppContext appContext = AppContext.getContext();
		String msgLocale = appContext.getMsgLocale();
		
		MessageResourceBundle messageResource = MessageResouceLoader.getMessageResource("resources/validator_resource", msgLocale);
		// resourceKey picks the template, such as "max_length", and the params list supplies its
		// arguments in order.
		return messageResource.getString(resourceKey, getParams());
		
	}
}
