/*
 * Holds the GET and POST methods the tests call to exercise parameter binding, result types
 * (strings, JAXB beans, DOM documents, bytes), error codes and instance reuse. Two static fields
 * carry state across calls: made numbers each new instance, and lastText keeps the text from the
 * last upload.
 */
package bellabex.test.service;

import bellabex.core.annotation.RestMethod;
import bellabex.core.annotation.RestParam;
import bellabex.core.annotation.SimpleXml;
import bellabex.core.exception.AuthenticationErrorException;
import bellabex.core.exception.AuthorizationRequiredException;
import bellabex.core.exception.DataEmptyException;
import bellabex.core.exception.DuplicationException;
import bellabex.core.exception.ForbiddenException;
import bellabex.core.exception.InternalServerErrorException;
import bellabex.core.exception.InvalidParameterException;
import bellabex.core.exception.ResponseCodeException;
import bellabex.core.util.AppContext;
import bellabex.core.xml.atom.LinkType;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/** The tests' service. */
@SimpleXml
public class Svc {
    static int made;
    /**
     * Each new instance takes the next value of made, so the first is 1 and the second 2; id()
     * returns it.
     */
    final int id = ++made;
    public static String lastText;

    @XmlRootElement
    @XmlType
    public static class Item {
        public String name = "n";
        public int count = 2;
    }

    @RestMethod("GET")
    public String bind(@RestParam(name = "s", def = "dflt") String s, @RestParam(name = "i") Integer i,
            @RestParam(name = "a") String[] a, @RestParam(name = "d", suffix = { "_y", "_m" }) Integer[] d) {
        // Joins the four bound values with colons, printing arrays through Arrays.toString, so an
        // array that is null reads "null".
        return s + ":" + i + ":" + Arrays.toString(a) + ":" + Arrays.toString(d);
    }

    @RestMethod("GET")
    public String ints(@RestParam(name = "n") int[] n) {
        return Arrays.toString(n);
    }

    @RestMethod("GET")
    public Item item() {
        return new Item();
    }

    @RestMethod("GET")
    public LinkType link() {
        LinkType link = new LinkType();
        link.setHref("http://example.org/");
        link.setContent("home");
        return link;
    }

    @RestMethod("GET")
    public Document doc() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.appendChild(doc.createElement("doc")).setTextContent("d");
        return doc;
    }

    @RestMethod(value = "GET", contentType = "text/html")
    public String html() {
        return "<b>raw</b>";
    }

    @RestMethod("GET")
    public String fail(@RestParam(name = "code") Integer code) {
        // Codes above 7 become a ResponseCodeException carrying that code; 1 to 7 pick from the
        // array below.
        if (code > 7) {
            throw new ResponseCodeException(code);
        }
        // The index is code minus one: code 3 selects DataEmptyException and code 7
        // ForbiddenException; 0 or less falls outside the array.
        throw new RuntimeException[] { new InvalidParameterException("e"), new InternalServerErrorException("e"),
                new DataEmptyException("e"), new AuthorizationRequiredException("e"), new AuthenticationErrorException("e"),
                new DuplicationException("e"), new ForbiddenException("e") }[code - 1];
    }

    public String notRest() {
        return "";
    }

    @RestMethod("GET")
    public String never(@RestParam(name = "p", required = true) String p) {
        // Any call that reaches this body throws, so a normal response proves the method was not
        // entered.
        throw new IllegalStateException("validate=true must not call the method");
    }

    @RestMethod("GET")
    public int id() {
        return id;
    }

    @RestMethod(value = "POST", contentType = "application/octet-stream")
    public byte[] upload(@RestParam(name = "file", binary = true) byte[] file, @RestParam(name = "text") String text) {
        // Kept in a static field so the caller can read the text after the request completes; the
        // bytes go back unchanged.
        lastText = text;
        return file;
    }

    @RestMethod("GET")
    public byte[] missing() {
        // Sets the binary flag on the shared context, then returns null instead of any bytes.
        AppContext.getContext().setIsBinary(true);
        return null;
    }
}
