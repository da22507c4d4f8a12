/*
 * Starts one embedded server lazily on the first call, on a free loopback port, and sends each
 * test request through HttpURLConnection. Each answer's code, content type, Location header and
 * body bytes are collected into a Reply. The server is never stopped and is shared by all tests in
 * the JVM; rest exposes RestServlet's holder so a test can restart it.
 */
package bellabex.test;

import bellabex.core.servlet.GaeRestServlet;
import bellabex.core.servlet.RestServlet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Both servlets in one Jetty on 127.0.0.1, RestServlet at /rest and GaeRestServlet at /gae. */
public class Jetty {
    public static ServletHolder rest;
    private static String base;

    /** What the server answered. */
    public static class Reply {
        public int code;
        public String type;
        public String location;
        public byte[] bytes;
        public String body;

        /** The XML answer's status. */
        public int status() {
            return Integer.parseInt(tag("status"));
        }

        public String tag(String name) {
            // Returns the text of the first <name> element that holds only text, or null if there
            // is none, e.g. tag("status") on <status>0</status> gives "0".
            Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
            return m.find() ? m.group(1) : null;
        }
    }

    private static synchronized String base() throws Exception {
        if (base == null) {
            // Port 0 lets the OS pick a free port, which is read back below.
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            ServletContextHandler context = new ServletContextHandler();
            rest = context.addServlet(RestServlet.class, "/rest");
            rest.setInitParameter("docgen", "false");
            rest.setInitParameter("package", "bellabex.test.service");
            context.addServlet(GaeRestServlet.class, "/gae").setInitParameter("package", "bellabex.test.service");
            server.setHandler(context);
            server.start();
            base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return base;
    }

    public static Reply get(String path, String query) throws Exception {
        return call("GET", path + "?" + query, null, null);
    }

    public static Reply call(String verb, String pathAndQuery, String contentType, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base() + pathAndQuery).openConnection();
        c.setRequestMethod(verb);
        // Redirects are returned as they are, so tests can check the 302 and its Location.
        c.setInstanceFollowRedirects(false);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        Reply reply = new Reply();
        reply.code = c.getResponseCode();
        reply.type = c.getContentType();
        reply.location = c.getHeaderField("Location");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // getInputStream throws on error codes, so codes of 400 and above read the error stream,
        // which may be null.
        try (InputStream in = reply.code < 400 ? c.getInputStream() : c.getErrorStream()) {
            for (int b; in != null && (b = in.read()) >= 0;) {
                bytes.write(b);
            }
        }
        reply.bytes = bytes.toByteArray();
        // The body is always decoded as UTF-8, whatever charset the answer declares.
        reply.body = new String(reply.bytes, StandardCharsets.UTF_8);
        return reply;
    }
}
