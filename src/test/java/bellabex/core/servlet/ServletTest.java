/*
 * Sends requests through both servlet paths and checks parameter binding, answer formats, result
 * codes, validate-only requests, the redirect for a request without a method, and that restarting
 * the servlet gives new service instances.
 */
package bellabex.core.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import bellabex.test.BothServlets;
import bellabex.test.Jetty;
import bellabex.test.Jetty.Reply;

import org.junit.Test;

/** The request path, through RestServlet and through GaeRestServlet. */
public class ServletTest extends BothServlets {
    @Test
    public void bindsParametersDefaultsArraysAndSuffixes() throws Exception {
        // s= is empty so its default applies, a=x&a=y binds an array, and d_y=2026 fills the first
        // suffix while the second stays null.
        Reply r = Jetty.get(path, "method=Svc.bind&s=&i=5&a=x&a=y&d_y=2026");
        assertEquals(0, r.status());
        assertEquals("dflt:5:[x, y]:[2026, null]", r.tag("result"));
        // An empty array element is expected to arrive as 0, e.g. n=1&n= gives [1, 0].
        assertEquals("[1, 0]", Jetty.get(path, "method=Svc.ints&n=1&n=").tag("result"));
    }

    @Test
    public void answersJaxbAtomAndDomAsXmlAndHtmlRaw() throws Exception {
        Reply item = Jetty.get(path, "method=Svc.item");
        assertTrue(item.body, item.body.contains("<item><name>n</name><count>2</count></item>"));
        Reply link = Jetty.get(path, "method=Svc.link");
        // The namespace prefix is optional in the pattern, since the XML writer chooses it.
        assertTrue(link.body, link.body.matches("(?s).*<(\\w+:)?linkType [^>]*href=\"http://example.org/\"[^>]*>home</(\\w+:)?linkType>.*"));
        assertTrue(link.body, link.body.contains("\"http://www.w3.org/2005/Atom\""));
        assertTrue(Jetty.get(path, "method=Svc.doc").body.contains("<doc>d</doc>"));
        Reply html = Jetty.get(path, "method=Svc.html");
        assertEquals("<b>raw</b>", html.body);
        assertTrue(html.type, html.type.startsWith("text/html"));
    }

    @Test
    public void givesResultCodes() throws Exception {
        // Codes 1 through 7 thrown by the service come back as the status, together with the
        // service's message.
        for (int code = 1; code <= 7; code++) {
            Reply r = Jetty.get(path, "method=Svc.fail&code=" + code);
            assertEquals(code, r.status());
            assertEquals("e", r.tag("message"));
        }
        assertEquals(8, Jetty.get(path, "method=Plain.m").status());
        assertEquals(8, Jetty.get(path, "method=Svc.notRest").status());
        // A POST with no body to Svc.item is expected to answer 9, and an unknown class 1.
        assertEquals(9, Jetty.call("POST", path + "?method=Svc.item", null, null).status());
        assertEquals(1, Jetty.get(path, "method=Nope.m").status());
        // 404 here is the HTTP code, not the XML status.
        assertEquals(404, Jetty.get(path, "method=Svc.fail&code=404").code);
        assertEquals(404, Jetty.get(path, "method=Svc.missing").code);
    }

    @Test
    public void validatesWithoutCallingAndRedirectsWithoutMethod() throws Exception {
        // With validate=true only the parameters are checked: good ones give 0, a missing one
        // gives 1.
        assertEquals(0, Jetty.get(path, "method=Svc.never&p=x&validate=true").status());
        assertEquals(1, Jetty.get(path, "method=Svc.never&validate=true").status());
        Reply r = Jetty.get(path, "x=1");
        assertEquals(302, r.code);
        assertTrue(r.location, r.location.endsWith("/services/index.html"));
    }

    @Test
    public void destroyDropsServiceInstances() throws Exception {
        String before = Jetty.get(path, "method=Svc.id").tag("result");
        assertEquals(before, Jetty.get(path, "method=Svc.id").tag("result"));
        // Stopping and starting the holder destroys and re-initialises the servlet, after which
        // the id must differ.
        Jetty.rest.stop();
        Jetty.rest.start();
        assertNotEquals(before, Jetty.get(path, "method=Svc.id").tag("result"));
    }
}
