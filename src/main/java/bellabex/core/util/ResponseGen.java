/*
 * Builds ResponseXml answers from a result code, a message and an optional result; the shorter
 * overloads pass null for what they omit.
 */
package bellabex.core.util;

import bellabex.core.validator.RestParamError;
import bellabex.core.validator.RestParamErrors;
import bellabex.core.xml.ResponseXml;

/**
 * Builds the servlets' XML answers.
 */
public class ResponseGen {

    public static ResponseXml generateXML(int code, String message) {
        return generateXML(code, message, null, null);
    }

    public static ResponseXml generateXML(int code, String message, String result) {
        return generateXML(code, message, result, null);
    }

    public static ResponseXml generateXML(int code, String message, String result, RestParamErrors errors) {
        ResponseXml xml = new ResponseXml(code, message, result);
        // Each parameter error becomes one error entry with its key and message; null errors
        // leaves the answer with no errors list.
        if (errors != null) {
            for (RestParamError error : errors.getErrors()) {
                xml.addError(error.getKey(), error.getMessage());
            }
        }
        return xml;
    }
}
