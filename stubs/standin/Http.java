/*
 * Stand-in helper (not part of the client): request parsing and replies for the stand-in servers
 * in this folder, which use the JDK's com.sun.net.httpserver.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Http {

    /** One field of a multipart/form-data body. */
    public static class Part {
        public String filename;
        public byte[] data;
        public Charset charset;

        public String text() {
            return new String(data, charset);
        }
    }

    /** The charset a Content-Type names, else ISO-8859-1, as a servlet container reads a request. */
    public static Charset charset(String contentType) {
        int c = contentType == null ? -1 : contentType.indexOf("charset=");
        return c < 0 ? StandardCharsets.ISO_8859_1
                : Charset.forName(contentType.substring(c + 8).split(";")[0].trim().replace("\"", ""));
    }

    /** Parses "a=1&b=2" (a query string or a url-encoded form body) whose escapes are in charset; null gives an empty map. */
    public static Map<String, String> query(String raw, Charset charset) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(decode(pair.substring(0, eq), charset), decode(pair.substring(eq + 1), charset));
            }
        }
        return map;
    }

    private static String decode(String s, Charset charset) {
        try {
            return URLDecoder.decode(s, charset);
        } catch (Exception e) {
            return s; // a '%' that is not an escape stays as it is
        }
    }

    /** The query of a request (UTF-8), not decoded by the JDK, so that "%20" and "+" are read once. */
    public static Map<String, String> query(HttpExchange ex) {
        return query(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
    }

    public static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    /** Splits a multipart/form-data body by the boundary of its Content-Type; fields by name, in its charset. */
    public static Map<String, Part> multipart(byte[] body, String contentType) {
        Map<String, Part> parts = new HashMap<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Charset charset = charset(contentType);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, charset);
            int dataEnd = next - 2; // the CRLF before the next delimiter
            Part part = new Part();
            part.data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, dataEnd));
            part.charset = charset;
            part.filename = param(headers, "filename");
            String name = param(headers, "name");
            if (name != null) {
                parts.put(name, part);
            }
            pos = next;
        }
        return parts;
    }

    /** Reads name=value or name="value" from a Content-Disposition header. */
    private static String param(String headers, String name) {
        for (String token : headers.split("[;\r\n]")) {
            String t = token.trim();
            if (t.startsWith(name + "=")) {
                return t.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static void send(HttpExchange ex, int code, byte[] data, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    public static void send(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
    }

    /** A file download: the bytes with a Content-Disposition filename, as Connection reads them. */
    public static void sendFile(HttpExchange ex, String name, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
        send(ex, 200, data, "application/octet-stream");
    }
}
