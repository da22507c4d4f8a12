package bellabex.core.xml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The servlets' XML answer: status (result code 0-9), message, result, and the failed parameter
 * checks, each with its key and message.
 */
@XmlRootElement(name = "response")
@XmlType(name = "responseType", propOrder = { "status", "message", "result", "errors" })
@XmlAccessorType(XmlAccessType.FIELD)
public class ResponseXml {

    private int status;
    private String message;
    private String result;
    // Left null while empty, so no errors element is written.
    @XmlElementWrapper(name = "errors")
    @XmlElement(name = "error")
    private List<ParamError> errors;

    @XmlType(name = "errorType", propOrder = { "key", "message" })
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ParamError {
        private String key;
        private String message;
    }

    ResponseXml() {
    }

    public ResponseXml(int status, String message, String result) {
        this.status = status;
        this.message = message;
        this.result = result;
    }

    public void addError(String key, String message) {
        ParamError error = new ParamError();
        error.key = key;
        error.message = message;
        if (errors == null) {
            errors = new ArrayList<ParamError>();
        }
        errors.add(error);
    }
}
