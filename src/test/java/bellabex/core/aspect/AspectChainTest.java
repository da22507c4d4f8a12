/*
 * Sends requests to the shared Jetty server once for each servlet path that BothServlets supplies.
 * Each test checks its results only through the HTTP answer and the static fields of the test
 * services.
 */
package bellabex.core.aspect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bellabex.test.BothServlets;
import bellabex.test.Jetty;
import bellabex.test.Jetty.Reply;
import bellabex.test.service.Guarded;
import bellabex.test.service.Svc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Aspects, binary uploads and downloads, and response_type=vars, through both servlets. */
public class AspectChainTest extends BothServlets {
    @Test
    public void runsClassThenMethodAdviceAroundTheMethod() throws Exception {
        assertEquals("class(method(body))", Jetty.get(path, "method=Guarded.wrapped").tag("result"));
        // Snapshot of the service's call count; an unchanged count after the denied request shows
        // that the advice stopped the call before the method ran.
        int calls = Guarded.calls;
        Reply denied = Jetty.get(path, "method=Guarded.denied");
        assertEquals(7, denied.status());
        assertEquals("denied", denied.tag("message"));
        assertEquals(calls, Guarded.calls);
    }

    @Test
    public void letsServiceExceptionsThroughAsThemselves() throws Exception {
        Reply r = Jetty.get(path, "method=Guarded.empty");
        // Expects status 3 and message "none" from the service's own exception, which comes
        // through because AspectChain rethrows the cause instead of the reflection wrapper.
        assertEquals(3, r.status());
        assertEquals("none", r.tag("message"));
    }

    @Test
    public void echoesAnUploadedFileByteForByte() throws Exception {
        // All 256 byte values, 0 to 255, so any lossy text decoding of the file would change the
        // echoed bytes.
        byte[] file = new byte[256];
        for (int i = 0; i < file.length; i++) {
            file[i] = (byte) i;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Hand-built multipart body with boundary B: the method field and a UTF-8 text field, then
        // the file part, closed by --B-- after the raw bytes.
        body.write(("--B\r\nContent-Disposition: form-data; name=\"method\"\r\n\r\nSvc.upload\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"text\"\r\n\r\nテキスト\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"f.bin\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        body.write("\r\n--B--\r\n".getBytes(StandardCharsets.UTF_8));
        Reply r = Jetty.call("POST", path, "multipart/form-data; boundary=B", body.toByteArray());
        assertArrayEquals(file, r.bytes);
        assertTrue(r.type, r.type.startsWith("application/octet-stream"));
        assertEquals("テキスト", Svc.lastText);
    }

    @Test
    public void answersVarsOrXmlByResponseType() throws Exception {
        Reply vars = Jetty.get(path, "method=Svc.bind&i=5&response_type=vars");
        assertEquals("status=0&result=dflt:5:null:[null, null]", vars.body);
        assertTrue(vars.type, vars.type.startsWith("text/plain"));
        assertEquals(0, Jetty.get(path, "method=Svc.bind&response_type=xml").status());
    }
}
