/*
 * Part of the replacement server in stubs/ (not the real service): files and pages. It stands in
 * for the upload service (ClientInterface?command=upload), the file server (/files/<name>, with
 * the generated avatars), the link-preview service (OpenInterface?command=parserHtml), the update
 * download, and serves a small demo page (/page/demo.html) so link cards can be tried locally.
 */
package stubs;

import org.json.JSONObject;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Media {

    static final String DEMO_PNG = "demo.png";

    private final Store store;
    /** larger uploads are refused with "Failed…" */
    volatile long maxUpload = 20L << 20;

    Media(Store store) {
        this.store = store;
    }

    /** Puts avatar_<id>.png for every user and the demo page's picture into store.files. */
    void generateFiles() throws IOException {
        synchronized (store) {
            for (Store.User u : store.users.values()) {
                store.files.put("avatar_" + u.id + ".png", avatar(u.id));
            }
            store.files.put(DEMO_PNG, demoPicture());
        }
    }

    // ---------------------------------------------------------------- upload

    /**
     * Multipart POST with imei, type and the file: answers base/files/<name>, or "Failed…". The
     * "Failed…" answers have status 200 because the client reads the body only then.
     */
    void upload(HttpReq r) throws IOException {
        String boundary = null;
        for (String part : r.contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = part.substring(9).replace("\"", "");
            }
        }
        if (!"POST".equals(r.method) || !r.isMultipart() || boundary == null || boundary.length() == 0) {
            drain(r.ex.getRequestBody());
            r.text(200, "Failed: expected a multipart/form-data POST");
            return;
        }
        byte[] body;
        InputStream in = r.ex.getRequestBody();
        try {
            body = HttpReq.readBody(in, (int) Math.min(Integer.MAX_VALUE - 1, maxUpload + 64 * 1024));
        } catch (IOException e) {
            drain(in);
            r.text(200, "Failed: the file is larger than " + maxUpload + " bytes");
            return;
        }
        Map<String, String> fields = new HashMap<String, String>();
        String fileName = null;
        byte[] file = null;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || next < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            String name = headerParam(head, "name");
            String filename = headerParam(head, "filename");
            int dataStart = headEnd + 4;
            if (filename != null) {
                fileName = filename;
                file = new byte[next - dataStart];
                System.arraycopy(body, dataStart, file, 0, file.length);
            } else if (name != null) {
                fields.put(name, new String(body, dataStart, next - dataStart, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        if (file == null || !fields.containsKey("imei") || !fields.containsKey("type")
                || !fields.get("type").trim().matches("\\d+")) {
            r.text(200, "Failed: imei, type and a file part are required");
            return;
        }
        if (file.length > maxUpload) {
            r.text(200, "Failed: the file is larger than " + maxUpload + " bytes");
            return;
        }
        String stored = "up_" + Store.newToken() + extension(fileName);
        String url;
        synchronized (store) {
            store.files.put(stored, file);
            url = store.base + "/files/" + stored;
        }
        r.text(200, url);
    }

    private static String headerParam(String head, String param) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + param + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** ".ext" of a file name (letters and digits only), or "". */
    static String extension(String fileName) {
        String n = fileName.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1);
        int dot = n.lastIndexOf('.');
        if (dot < 0) {
            return "";
        }
        String ext = n.substring(dot + 1).toLowerCase(Locale.ROOT);
        return ext.matches("[a-z0-9]{1,10}") ? "." + ext : "";
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void drain(InputStream in) {
        try {
            byte[] buf = new byte[8192];
            while (in.read(buf) != -1) {
                // discard
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    // ---------------------------------------------------------------- files and pages

    /** GET /files/<name> */
    void file(HttpReq r) throws IOException {
        String name = r.path.substring("/files/".length());
        byte[] data;
        synchronized (store) {
            data = name.contains("/") ? null : store.files.get(name);
        }
        if (data == null) {
            r.fail(404, "no such file: " + name);
            return;
        }
        r.bytes(200, contentType(name), data);
    }

    static String contentType(String name) {
        String ext = extension(name);
        if (ext.equals(".png")) {
            return "image/png";
        } else if (ext.equals(".jpg") || ext.equals(".jpeg")) {
            return "image/jpeg";
        } else if (ext.equals(".gif")) {
            return "image/gif";
        } else if (ext.equals(".mp3")) {
            return "audio/mpeg";
        } else if (ext.equals(".amr")) {
            return "audio/amr";
        } else if (ext.equals(".wav")) {
            return "audio/wav";
        } else if (ext.equals(".txt")) {
            return "text/plain;charset=UTF-8";
        } else if (ext.equals(".zip")) {
            return "application/zip";
        } else if (ext.equals(".pdf")) {
            return "application/pdf";
        }
        String t = URLConnection.guessContentTypeFromName(name);
        return t == null ? "application/octet-stream" : t;
    }

    /** GET /page/demo.html: a page with a title, a description and a picture, for link cards. */
    void page(HttpReq r) throws IOException {
        if (!"/page/demo.html".equals(r.path)) {
            r.fail(404, "no such page");
            return;
        }
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n"
                + "<title>演示页面 Demo page</title>\n"
                + "<meta name=\"description\" content=\"这是替身服务器提供的演示页面，用来测试链接卡片。\">\n"
                + "</head><body>\n<h1>演示页面</h1>\n<p>Demo page of the replacement server.</p>\n"
                + "<img src=\"/files/" + DEMO_PNG + "\" alt=\"demo\">\n</body></html>\n";
        r.bytes(200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** GET base+updateUrl: a small zip that names the latest version. */
    void updatePackage(HttpReq r) throws IOException {
        String version;
        synchronized (store) {
            version = store.latestVersion;
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bo);
        zip.putNextEntry(new ZipEntry("README.txt"));
        zip.write(("Client " + version + " (stand-in package of the replacement server)\n").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        r.bytes(200, "application/zip", bo.toByteArray());
    }

    // ---------------------------------------------------------------- link preview

    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final Pattern META = Pattern.compile("(?is)<meta\\s[^>]*>");
    private static final Pattern IMG = Pattern.compile("(?is)<img\\s[^>]*>");
    private static final Pattern ATTR = Pattern.compile("(?is)([a-z:_-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern CHARSET = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([a-z0-9_-]+)");

    /** OpenInterface?command=parserHtml&url=…: {"title","desc","pic"} read from the page. */
    void parserHtml(HttpReq r) throws IOException {
        if (!"parserHtml".equals(r.p("command"))) {
            r.fail(400, "unknown command: " + r.p("command"));
            return;
        }
        String url = r.p("url").trim();
        JSONObject o;
        try {
            o = preview(url);
        } catch (Exception e) {
            o = null;
        }
        if (o == null) {
            r.fail(502, "cannot read a title and a picture from " + url);
            return;
        }
        r.json(200, o);
    }

    private static JSONObject preview(String url) throws IOException {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setConnectTimeout(5000);
        http.setReadTimeout(5000);
        http.setInstanceFollowRedirects(true);
        http.setRequestProperty("User-Agent", "Mozilla/5.0 (stub link preview)");
        if (http.getResponseCode() != 200) {
            http.disconnect();
            return null;
        }
        byte[] body;
        InputStream in = http.getInputStream();
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1 && bo.size() < (2 << 20)) {
                bo.write(buf, 0, n);
            }
            body = bo.toByteArray();
        } finally {
            in.close();
        }
        Charset cs = null;
        String ct = http.getContentType();
        Matcher cm = CHARSET.matcher(ct == null ? "" : ct);
        if (!cm.find()) {
            cm = CHARSET.matcher(new String(body, 0, Math.min(body.length, 4096), StandardCharsets.ISO_8859_1));
            if (!cm.find()) {
                cm = null;
            }
        }
        if (cm != null) {
            try {
                cs = Charset.forName(cm.group(1));
            } catch (Exception e) {
                cs = null;
            }
        }
        String html = new String(body, cs == null ? StandardCharsets.UTF_8 : cs);
        URL base = http.getURL();

        String title = "", desc = "", pic = "";
        Matcher t = TITLE.matcher(html);
        if (t.find()) {
            title = clean(t.group(1));
        }
        Matcher m = META.matcher(html);
        while (m.find()) {
            Map<String, String> a = attributes(m.group());
            String key = a.containsKey("property") ? a.get("property") : a.get("name");
            String content = a.get("content");
            if (key == null || content == null) {
                continue;
            }
            key = key.toLowerCase(Locale.ROOT);
            if ((key.equals("description") || key.equals("og:description")) && desc.length() == 0) {
                desc = clean(content);
            } else if (key.equals("og:title") && title.length() == 0) {
                title = clean(content);
            } else if (key.equals("og:image") && pic.length() == 0) {
                pic = content.trim();
            }
        }
        if (pic.length() == 0) {
            Matcher i = IMG.matcher(html);
            while (i.find() && pic.length() == 0) {
                String src = attributes(i.group()).get("src");
                if (src != null && src.trim().length() > 0 && !src.trim().startsWith("data:")) {
                    pic = src.trim();
                }
            }
        }
        if (pic.length() == 0) {
            return null;
        }
        pic = new URL(base, unescape(pic)).toString();
        if (title.length() == 0) {
            title = url;
        }
        JSONObject o = new JSONObject();
        o.put("title", title);
        o.put("desc", desc);
        o.put("pic", pic);
        return o;
    }

    private static Map<String, String> attributes(String tag) {
        Map<String, String> a = new HashMap<String, String>();
        Matcher m = ATTR.matcher(tag);
        while (m.find()) {
            String v = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            String k = m.group(1).toLowerCase(Locale.ROOT);
            if (!a.containsKey(k)) {
                a.put(k, v);
            }
        }
        return a;
    }

    private static String clean(String s) {
        return unescape(s.replaceAll("(?s)<[^>]*>", " ")).replaceAll("\\s+", " ").trim();
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    // ---------------------------------------------------------------- pictures

    /** A 64×64 avatar: a colour derived from the id, with a lighter disc. */
    static byte[] avatar(String id) throws IOException {
        float hue = (id.hashCode() & 0x7fffffff) % 360 / 360f;
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(hue, 0.55f, 0.80f));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.getHSBColor(hue, 0.25f, 0.98f));
        g.fillOval(20, 10, 24, 24);
        g.fillOval(10, 38, 44, 40);
        g.dispose();
        return png(img);
    }

    static byte[] demoPicture() throws IOException {
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(40, 120, 220), 120, 80, new Color(250, 190, 60)));
        g.fillRect(0, 0, 120, 80);
        g.setColor(Color.WHITE);
        g.fillRect(15, 20, 90, 8);
        g.fillRect(15, 36, 60, 8);
        g.fillRect(15, 52, 75, 8);
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
