/*
 * Part of the replacement server in stubs/ (not the real service): one HTTP request of the
 * stand-in, with its parameters gathered from the query string, a url-encoded form body (GBK or
 * UTF-8) or a JSON body, and the ways to answer it. Every text answer is pure ASCII: non-ASCII is
 * written as \\uXXXX, so the client's GBK or UTF-8 reading never matters.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class HttpReq {

    /** bodies other than uploads are small; a larger one is cut off here */
    static final int MAX_FORM_BODY = 4 << 20;

    final HttpExchange ex;
    final String method;
    final String path;
    final String contentType;
    final Map<String, String> params = new LinkedHashMap<String, String>();

    HttpReq(HttpExchange ex) throws IOException {
        this.ex = ex;
        this.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        this.path = ex.getRequestURI().getPath();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        this.contentType = ct == null ? "" : ct;
        parseForm(ex.getRequestURI().getRawQuery(), null);
        // a multipart body (upload) is left unread for its own handler
        if (!"GET".equals(method) && !isMultipart()) {
            byte[] body = readBody(ex.getRequestBody(), MAX_FORM_BODY);
            Charset declared = declaredCharset(contentType);
            String lower = contentType.toLowerCase(Locale.ROOT);
            String asText = decodeBytes(body, declared).trim();
            if (lower.contains("json") || asText.startsWith("{")) {
                if (asText.length() > 0) {
                    JSONObject o = new JSONObject(asText);
                    Iterator<String> keys = o.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        Object v = o.get(k);
                        if (v != JSONObject.NULL && !params.containsKey(k)) {
                            params.put(k, String.valueOf(v));
                        }
                    }
                }
            } else {
                parseForm(new String(body, StandardCharsets.ISO_8859_1), declared);
            }
        }
    }

    boolean isMultipart() {
        return contentType.toLowerCase(Locale.ROOT).startsWith("multipart/");
    }

    /** The parameter, or "" when it is absent. */
    String p(String name) {
        String v = params.get(name);
        return v == null ? "" : v;
    }

    boolean has(String name) {
        return params.containsKey(name);
    }

    // ---------------------------------------------------------------- answers

    void json(int status, JSONObject o) throws IOException {
        json(status, o.toString());
    }

    void json(int status, String json) throws IOException {
        bytes(status, "application/json;charset=UTF-8", ascii(json).getBytes(StandardCharsets.US_ASCII));
    }

    /** A JSONP answer cb(json); the client reads what is inside the parentheses. */
    void jsonp(JSONObject o) throws IOException {
        String body = "cb(" + ascii(o.toString()) + ")";
        bytes(200, "application/javascript;charset=UTF-8", body.getBytes(StandardCharsets.US_ASCII));
    }

    void text(int status, String text) throws IOException {
        bytes(status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void bytes(int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        try {
            out.write(body);
        } finally {
            out.close();
        }
    }

    /** A JSON error answer {"code":0,"msg":…}. */
    void fail(int status, String msg) throws IOException {
        JSONObject o = new JSONObject();
        o.put("code", 0);
        o.put("msg", msg);
        json(status, o);
    }

    // ---------------------------------------------------------------- helpers

    /** Writes every character outside printable ASCII as \\uXXXX (valid inside JSON strings). */
    static String ascii(String s) {
        StringBuilder sb = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c > 0x7e) {
                if (sb == null) {
                    sb = new StringBuilder(s.length() + 32);
                    sb.append(s, 0, i);
                }
                sb.append(String.format("\\u%04x", (int) c));
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }

    /** Reads at most max bytes; more than that throws. */
    static byte[] readBody(InputStream in, int max) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            if (bo.size() + n > max) {
                throw new IOException("body larger than " + max + " bytes");
            }
            bo.write(buf, 0, n);
        }
        return bo.toByteArray();
    }

    static Charset declaredCharset(String contentType) {
        int i = contentType.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (i < 0) {
            return null;
        }
        String name = contentType.substring(i + 8).trim();
        int end = name.indexOf(';');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.replace("\"", "").trim();
        try {
            return Charset.forName(name);
        } catch (Exception e) {
            return null;
        }
    }

    /** The declared charset (the client's GBK forms declare theirs), else UTF-8. */
    static String decodeBytes(byte[] bytes, Charset declared) {
        return new String(bytes, declared != null ? declared : StandardCharsets.UTF_8);
    }

    /** Decodes one x-www-form-urlencoded component ('+' is a space). */
    static String decodeComponent(String s, Charset declared) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                bo.write(' ');
            } else if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bo.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else if (c < 0x80) {
                bo.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bo.write(b, 0, b.length);
            }
        }
        return decodeBytes(bo.toByteArray(), declared);
    }

    private void parseForm(String raw, Charset declared) {
        if (raw == null || raw.length() == 0) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decodeComponent(eq < 0 ? pair : pair.substring(0, eq), declared);
            String v = eq < 0 ? "" : decodeComponent(pair.substring(eq + 1), declared);
            if (!params.containsKey(k)) {
                params.put(k, v);
            }
        }
    }
}
