package bellabex.test.service;

import bellabex.core.annotation.RestMethod;

/** Has no @SimpleXml, so the servlets refuse it. */
public class Plain {
    @RestMethod("GET")
    public String m() {
        return "";
    }
}
