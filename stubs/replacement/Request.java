/*
 * Part of the replacement server (stands in for the app's own server, which can't be had): one HTTP
 * request as the handlers read it: method, path, the values the route pattern took from the path,
 * the query, the form (application/x-www-form-urlencoded, decoded leniently because several senders
 * in the app don't URL-encode their values) or the multipart parts (the app's PUT with boundary
 * "*****"), the headers, the raw body, and the logged-in user found through the session cookie.
 */
package replacement;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.Headers;

public final class Request {

    /** The cookie that carries the session, set at login. */
    public static final String SESSION_COOKIE = "_tracker_session";

    public final String method;
    /** The path as sent, still URL-encoded, starting with "/". */
    public final String path;
    public final Map<String, String> pathParams = new HashMap<String, String>();
    public final Map<String, String> query;
    /** Form fields, or the text parts of a multipart body. */
    public final Map<String, String> form;
    /** The parts of a multipart body, by field name. */
    public final Map<String, Part> parts = new LinkedHashMap<String, Part>();
    public final Headers headers;
    public final byte[] body;
    public final Store store;

    Request(String method, String path, String rawQuery, Headers headers, byte[] body, Store store) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body;
        this.store = store;
        this.query = parseForm(rawQuery == null ? "" : rawQuery);

        String contentType = headers.getFirst("Content-Type");
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            this.form = new LinkedHashMap<String, String>();
            parseMultipart(contentType);
        } else if (contentType == null || contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            this.form = parseForm(new String(body, StandardCharsets.UTF_8));
        } else {
            this.form = new LinkedHashMap<String, String>();
        }
    }

    /** A form field, or else a query value, or null. */
    public String param(String name) {
        String value = form.get(name);
        return value != null ? value : query.get(name);
    }

    /** The fields "prefix[name]=value" as name to value, e.g. fields("user") for user[email]. */
    public Map<String, String> fields(String prefix) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(prefix + "[") && key.endsWith("]")) {
                fields.put(key.substring(prefix.length() + 1, key.length() - 1), entry.getValue());
            }
        }
        return fields;
    }

    public String header(String name) {
        return headers.getFirst(name);
    }

    public String cookie(String name) {
        List<String> lines = headers.get("Cookie");
        if (lines != null) {
            for (String line : lines) {
                for (String pair : line.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                        return pair.substring(eq + 1).trim();
                    }
                }
            }
        }
        return null;
    }

    /** The base URL the client reached this server at, ending in "/". */
    public String baseUrl() {
        String host = headers.getFirst("Host");
        return "http://" + (host != null ? host : "localhost") + "/";
    }

    /** The user whose session cookie came with the request, or null. */
    public Store.User user() {
        return store.sessionUser(cookie(SESSION_COOKIE));
    }

    /** The logged-in user; without one the request is answered 401. */
    public Store.User requireUser() {
        Store.User user = user();
        if (user == null) {
            throw new Reply.Halt(Reply.json(401, Json.obj("error", Json.obj("code", 401, "message", "Please log in"))));
        }
        return user;
    }

    /**
     * Splits "a=1&b=2". Values are decoded leniently: "+" is a space and "%XY" a byte when XY is hex,
     * but a "%" that starts no escape, and any other character, stays as it was sent.
     */
    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            map.put(decode(key), decode(value));
        }
        return map;
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else {
                byte[] bytes = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate(c) && i + 1 < s.length()) {
                    bytes = s.substring(i, i + 2).getBytes(StandardCharsets.UTF_8);
                    i++;
                }
                out.write(bytes, 0, bytes.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Reads the parts between the "--boundary" lines: each has its headers, an empty line, and its
     * data up to the line break before the next boundary. Text parts go into the form too.
     */
    private void parseMultipart(String contentType) {
        String boundary = null;
        for (String item : contentType.split(";")) {
            item = item.trim();
            if (item.startsWith("boundary=")) {
                boundary = item.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            headersStart += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) {
                break;
            }
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String partHeaders = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int dataEnd = next - 2 >= headersEnd + 4 ? next - 2 : headersEnd + 4;
            byte[] data = new byte[dataEnd - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);

            Part part = new Part();
            part.data = data;
            for (String line : partHeaders.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.filename = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring("content-type:".length()).trim();
                }
            }
            if (part.name != null) {
                parts.put(part.name, part);
                if (part.filename == null) {
                    form.put(part.name, new String(data, StandardCharsets.UTF_8));
                }
            }
            start = next;
        }
    }

    private static String attribute(String line, String name) {
        for (String item : line.split(";")) {
            item = item.trim();
            if (item.startsWith(name + "=")) {
                return item.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** One part of a multipart body. */
    public static final class Part {
        public String name;
        public String filename;
        public String contentType;
        public byte[] data;
    }
}
