/*
 * Tests parameter validation over HTTP and through RestParamValidator's static checks, using the
 * RestParam annotations read from Form.check. GOOD passes every rule, and the HTTP tests break it
 * in chosen ways. The last test validates with no servlet, using a stub request and a class loader
 * that hides param_resource.
 */
package bellabex.core.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bellabex.core.annotation.RestParam;
import bellabex.core.util.AppContext;
import bellabex.test.Jetty;
import bellabex.test.Jetty.Reply;
import bellabex.test.service.Form;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class RestParamValidatorTest {
    /**
     * Each value sits just inside its rule: max at 3 characters, min at 2, num matching the
     * pattern, one arr element, and any given.
     */
    private static final String GOOD = "method=Form.check&req=r&max=abc&min=ab&num=12&arr=a&any=x";

    @Test
    public void reportsEveryFailedRuleInOneResponse() throws Exception {
        // req is left out, max is one character too long, min one too short, num carries a letter,
        // arr has a blank element, and neither any nor other is sent; all six errors must appear
        // at once.
        Reply r = Jetty.get("/rest", "method=Form.check&max=abcd&min=a&num=12a&arr=a&arr=");
        assertEquals(1, r.status());
        assertTrue(r.body, r.body.contains("<error><key>Form.check.req</key><message>Requirement is required.</message></error>"));
        assertTrue(r.body, r.body.contains("<key>Form.check.max</key><message>Form.check.max must be at most 3 characters."));
        assertTrue(r.body, r.body.contains("<key>Form.check.min</key><message>Form.check.min must be at least 2 characters."));
        assertTrue(r.body, r.body.contains("<key>Form.check.num</key><message>Form.check.num is not in a valid format."));
        assertTrue(r.body, r.body.contains("<key>Form.check.arr</key><message>Form.check.arr is required."));
        assertTrue(r.body, r.body.contains("<key>Form.check.any</key><message>Any: one of Any,Other is required."));
    }

    @Test
    public void givesJapaneseMessagesForMsgLocJa() throws Exception {
        // Only req is blanked, so its Japanese text is expected as the answer's message; tag()
        // finds the top-level message first because it comes before the errors.
        Reply r = Jetty.get("/gae", GOOD.replace("req=r", "req=") + "&msg_loc=ja");
        assertEquals(1, r.status());
        assertEquals("Requirementは必須です。", r.tag("message"));
    }

    @Test
    public void passesGoodValuesToTheMethod() throws Exception {
        // Sending other instead of any shows that one of the requiredAnyOne siblings is enough.
        Reply r = Jetty.get("/rest", GOOD.replace("any=x", "other=y"));
        assertEquals(0, r.status());
        assertEquals("ok r", r.tag("result"));
    }

    private static RestParam param(int index) throws Exception {
        // Index follows check's parameter order: 1 has the max-length rule, 2 min-length, 3 the
        // pattern, and 0 none of these.
        Method check = Form.class.getMethod("check", String.class, String.class, String.class, String.class,
                String[].class, String.class);
        return (RestParam) check.getParameterAnnotations()[index][0];
    }

    @Test
    public void rulesEdges() throws Exception {
        // Empty arrays, and arrays of blanks only, are empty; one value makes them not.
        assertTrue(RestParamValidator.isEmpty(new String[0]));
        assertTrue(RestParamValidator.isEmpty(new String[] { null, "" }));
        assertFalse(RestParamValidator.isEmpty(new String[] { null, "a" }));
        assertFalse(RestParamValidator.isEmpty(new String[] { null, "" }, false));
        // Lengths are inclusive, and 0 disables the check.
        assertTrue(RestParamValidator.validateMaxLength("abc", param(1)));
        assertFalse(RestParamValidator.validateMaxLength("abcd", param(1)));
        assertTrue(RestParamValidator.validateMaxLength("abcdefghijk", param(0)));
        assertTrue(RestParamValidator.validateMinLength("ab", param(2)));
        assertFalse(RestParamValidator.validateMinLength("a", param(2)));
        assertTrue(RestParamValidator.validateMinLength("", param(0)));
        // The pattern must match the whole value; none skips it.
        assertTrue(RestParamValidator.validatePattern("12", param(3)));
        assertFalse(RestParamValidator.validatePattern("12a", param(3)));
        assertTrue(RestParamValidator.validatePattern("12a", param(0)));
    }

    @Test
    public void namesTheKeysWhenTheAppHasNoParamResource() throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // Hides every resource starting with resources/param_resource, so messages fall back to
        // the parameter keys.
        Thread.currentThread().setContextClassLoader(new ClassLoader(loader) {
            @Override
            public URL getResource(String name) {
                return name.startsWith("resources/param_resource") ? null : super.getResource(name);
            }
        });
        AppContext context = new AppContext();
        // Every method of this proxy request returns null, so no parameter is found.
        context.setRequest((HttpServletRequest) Proxy.newProxyInstance(loader,
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null));
        AppContext.setCurrentContext(context);
        try {
            RestParamErrors errors = new RestParamErrors();
            // A null value fails when no sibling is present, and the message names both keys.
            assertFalse(RestParamValidator.validate("Form.check", null, param(5), errors));
            assertEquals("Form.check.any: one of Form.check.any,Form.check.other is required.", errors.getMessage());
        } finally {
            // Restores the thread's context and class loader so later tests on this thread see
            // neither.
            AppContext.setCurrentContext(null);
            Thread.currentThread().setContextClassLoader(loader);
        }
    }
}
