/*
 * Declares one GET method whose six parameters each carry a single validation rule from RestParam,
 * and returns "ok " plus req, so a request that passes every rule gets its req value back.
 */
package bellabex.test.service;

import bellabex.core.annotation.RestMethod;
import bellabex.core.annotation.RestParam;
import bellabex.core.annotation.SimpleXml;

/** A service with one rule on each parameter. */
@SimpleXml
public class Form {
    @RestMethod("GET")
    public String check(@RestParam(name = "req", required = true) String req,
            @RestParam(name = "max", maxLength = 3) String max,
            @RestParam(name = "min", minLength = 2) String min,
            @RestParam(name = "num", pattern = "[0-9]+") String num,
            @RestParam(name = "arr", requiredInArray = true) String[] arr,
            @RestParam(name = "any", requiredAnyOne = { "other" }) String any) {
        return "ok " + req;
    }
}
