/*
 * Holds one request's servlet request and response plus per-request settings (message locale,
 * binary flag), stored for the current thread through ThreadLocalProvider so code deeper in the
 * call can reach it with getContext(). Parameters come from a multipart body when there is one,
 * otherwise from the request's own parameter values. The multipart body is parsed on the first
 * parameter or file lookup and cached in fields and files. setRequest must come before any
 * parameter, multipart or byte lookup, and setResponse before getResponseEncoding.
 */
package bellabex.core.util;

import bellabex.core.exception.InvalidParameterException;
import bellabex.core.provider.ThreadLocalProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

/**
 * The context of the request being served, kept for its thread.
 */
public class AppContext {

    private HttpServletRequest request;
    private HttpServletResponse response;
    private String msgLocale = null;
    private boolean isBinary = false;

    // A multipart body's form fields and files, read into memory once, on first use.
    private Map<String, List<String>> fields;
    private Map<String, byte[]> files;

    /**
     * Returns null on a thread where setCurrentContext was never called, or was last called with
     * null.
     */
    public static AppContext getContext() {
        return (AppContext) ThreadLocalProvider.get(AppContext.class);
    }

    public static void setCurrentContext(AppContext context) {
        ThreadLocalProvider.set(AppContext.class, context);
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public String getParameter(String name) {
        String[] values = getParameters(name);
        // Only the first value is returned, e.g. a=x&a=y gives "x".
        return values == null ? null : values[0];
    }

    /**
     * A multipart request's form fields, then the query string.
     */
    public String[] getParameters(String name) {
        if (isMultipart()) {
            List<String> values = parse().get(name);
            // A name absent from the multipart fields falls through to request.getParameterValues,
            // so it is still looked up on the request.
            if (values != null) {
                return values.toArray(new String[values.size()]);
            }
        }
        return request.getParameterValues(name);
    }

    /**
     * The bytes of the file sent under this name, or null.
     */
    public byte[] getBytes(String name) {
        // parse() fills files as a side effect, so it must run before files is read.
        parse();
        return files.get(name);
    }

    public boolean isMultipart() {
        return ServletFileUpload.isMultipartContent(request);
    }

    private Map<String, List<String>> parse() {
        if (fields != null) {
            return fields;
        }
        // Both maps are set before reading, so later calls return the cached maps instead of
        // reading the body again.
        fields = new HashMap<String, List<String>>();
        files = new HashMap<String, byte[]>();
        try {
            FileItemIterator items = new ServletFileUpload().getItemIterator(request);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                InputStream in = item.openStream();
                // Repeated form fields accumulate in order under one name; a later file under the
                // same name replaces the earlier one.
                if (item.isFormField()) {
                    fields.computeIfAbsent(item.getFieldName(), k -> new ArrayList<String>())
                            .add(Streams.asString(in, request.getCharacterEncoding()));
                } else {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    Streams.copy(in, bytes, true);
                    files.put(item.getFieldName(), bytes.toByteArray());
                }
            }
        } catch (FileUploadException | IOException e) {
            // Upload and I/O failures surface as InvalidParameterException carrying the underlying
            // message.
            throw new InvalidParameterException(e.getMessage());
        }
        return fields;
    }

    public String getMsgLocale() {
        return msgLocale;
    }

    public void setMsgLocale(String msgLocale) {
        this.msgLocale = msgLocale;
    }

    public boolean isBinary() {
        return isBinary;
    }

    public void setIsBinary(boolean isBinary) {
        this.isBinary = isBinary;
    }

    public String getResponseEncoding() {
        return response.getCharacterEncoding();
    }
}
