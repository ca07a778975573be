// Stand-in backend for the app's server and outside services: one parsed request (query, form and multipart params, uploaded parts).
package com.obnomex.stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {

    static final Charset UTF8 = Charset.forName("UTF-8");

    static final class Part {
        final String fileName;
        final String contentType;
        final byte[] data;

        Part(String fileName, String contentType, byte[] data) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    final String method;
    /** Path with "//" collapsed and no trailing "/", e.g. "/app-api/index.php/auth/login". */
    final String path;
    final Map<String, String> params = new LinkedHashMap<String, String>();
    final Map<String, Part> files = new LinkedHashMap<String, Part>();
    final Map<String, String> headers = new LinkedHashMap<String, String>();
    byte[] body = new byte[0];
    String[] seg;

    Req(String method, String rawPath, String rawQuery, Map<String, String> headers, InputStream in) throws IOException {
        this.method = method.toUpperCase();
        String p = rawPath.replaceAll("/{2,}", "/");
        while (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        // A "?" that the caller wrote into the path twice ("search?" + "?term=") ends up here.
        int q = p.indexOf('?');
        if (q >= 0) {
            parseForm(p.substring(q + 1));
            p = p.substring(0, q);
        }
        this.path = p;
        this.headers.putAll(headers);
        if (rawQuery != null) parseForm(rawQuery);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        body = out.toByteArray();
        String type = header("content-type");
        if (type == null) type = "";
        if (type.toLowerCase().startsWith("multipart/")) parseMultipart(type);
        else if (body.length > 0 && (type.isEmpty() || type.toLowerCase().contains("x-www-form-urlencoded"))) parseForm(new String(body, UTF8));
    }

    String header(String name) {
        for (Map.Entry<String, String> e : headers.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    private void parseForm(String s) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!k.isEmpty()) params.put(k, v);
        }
    }

    static String decode(String s) {
        String d = decodeOnce(s);
        // Values the caller had encoded already arrive encoded twice.
        return d.matches("(?s).*%[0-9A-Fa-f]{2}.*") ? decodeOnce(d) : d;
    }

    private static String decodeOnce(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private void parseMultipart(String type) {
        String boundary = null;
        for (String piece : type.split(";")) {
            piece = piece.trim();
            if (piece.toLowerCase().startsWith("boundary=")) boundary = piece.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(UTF8);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            if (headEnd < 0) break;
            int next = indexOf(body, delim, headEnd);
            if (next < 0) break;
            String head = new String(body, start, headEnd - start, UTF8);
            int end = next - 2; // CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, end - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, data, 0, data.length);
            String name = null, fileName = null, ctype = null;
            for (String line : head.split("\r\n")) {
                String low = line.toLowerCase();
                if (low.startsWith("content-disposition:")) {
                    name = attr(line, "name");
                    fileName = attr(line, "filename");
                } else if (low.startsWith("content-type:")) {
                    ctype = line.substring(13).trim();
                }
            }
            if (name != null) {
                if (fileName != null || ctype != null && !ctype.toLowerCase().startsWith("text/")) {
                    files.put(name, new Part(fileName == null ? name : fileName, ctype == null ? "application/octet-stream" : ctype, data));
                }
                else params.put(name, new String(data, UTF8));
            }
            pos = next;
        }
    }

    private static String attr(String line, String key) {
        for (String piece : line.split(";")) {
            piece = piece.trim();
            if (piece.startsWith(key + "=")) return piece.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int k = from; k <= hay.length - needle.length; k++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[k + j] != needle[j]) continue outer;
            }
            return k;
        }
        return -1;
    }

    /** Matches the path (relative to base) against a pattern where "*" takes any one segment; fills seg with the taken ones. */
    boolean is(String base, String pattern) {
        if (!path.startsWith(base)) return false;
        String rest = path.substring(base.length());
        if (rest.startsWith("/")) rest = rest.substring(1);
        String[] have = rest.isEmpty() ? new String[0] : rest.split("/");
        String[] want = pattern.isEmpty() ? new String[0] : pattern.split("/");
        if (have.length != want.length) return false;
        String[] taken = new String[want.length];
        int n = 0;
        for (int k = 0; k < want.length; k++) {
            if (want[k].equals("*")) taken[n++] = decode(have[k]);
            else if (!want[k].equalsIgnoreCase(have[k])) return false;
        }
        seg = new String[n];
        System.arraycopy(taken, 0, seg, 0, n);
        return true;
    }

    String p(String key) {
        String v = params.get(key);
        return v == null ? null : v.trim();
    }

    String p(String key, String def) {
        String v = p(key);
        return v == null || v.isEmpty() ? def : v;
    }

    /** Whole number of a param; "12.0" (sent as a double) reads as 12. */
    int n(String key, int def) {
        return num(p(key), def);
    }

    static int num(String v, int def) {
        if (v == null) return def;
        try {
            return (int) Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The "near" param as {lat, lng}, or null. */
    double[] near() {
        String v = p("near");
        if (v == null) return null;
        String[] ll = v.split(",");
        if (ll.length != 2) return null;
        try {
            return new double[]{Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
