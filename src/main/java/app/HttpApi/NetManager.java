package app.HttpApi;

import app.utils.Utils;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP requests behind HttpApi. A connection error gives null, which HttpApi turns into
 * "CONNECTION_FAIL".
 */
public class NetManager {

    static final int TIMEOUT = 10000;

    /**
     * When the system property app.server (e.g. http://127.0.0.1:8080) is set, keeps the path and
     * query of url and sends it to that base; unset, url is returned as given.
     */
    public static String toServerUrl(String url) throws MalformedURLException {
        String server = System.getProperty("app.server");
        if (server == null || server.length() == 0) {
            return url;
        }
        return server + new URL(url).getFile();
    }

    /**
     * GET 无请求头，pairs 作为 query 参数（值按 UTF-8 编码），返回 UTF-8 文本
     */
    public String createGetRequestNoHeader(String url, Map<String, String> pairs) throws Exception {
        return request(appendQuery(url, pairs), "GET", null, null, null, "UTF-8");
    }

    /**
     * 同 createGetRequestNoHeader，返回内容按 GBK 解码
     */
    public String createGetRequestNoHeaderGBK(String url, Map<String, String> pairs) throws Exception {
        return request(appendQuery(url, pairs), "GET", null, null, null, "GBK");
    }

    /**
     * POST，pairs 作为 JSON 请求体，带 AppHttpHeader 请求头，返回 UTF-8 文本
     */
    public String createPostRequestAndParamByJson(String url, Map<String, String> pairs) throws Exception {
        byte[] body = new Gson().toJson(pairs).getBytes("UTF-8");
        return request(url, "POST", AppHttpHeader.getHeads(), "application/json;charset=UTF-8", body, "UTF-8");
    }

    /**
     * POST 表单（GBK 编码），带 AppHttpHeader 请求头，返回内容按 GBK 解码
     */
    public String createPostRequestByGBK(String url, Map<String, String> pairs) throws Exception {
        byte[] body = buildQuery(pairs, "GBK").getBytes("GBK");
        return request(url, "POST", AppHttpHeader.getHeads(), "application/x-www-form-urlencoded; charset=GBK", body, "GBK");
    }

    /**
     * The url may already carry a query, so the pairs are joined with "&" then; the url itself is
     * never encoded again.
     */
    private static String appendQuery(String url, Map<String, String> pairs) throws UnsupportedEncodingException {
        if (pairs == null || pairs.isEmpty()) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + buildQuery(pairs, "UTF-8");
    }

    private static String buildQuery(Map<String, String> pairs, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : pairs.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(entry.getKey(), charset)).append("=").append(URLEncoder.encode(entry.getValue(), charset));
        }
        return sb.toString();
    }

    private static String request(String url, String method, Map<String, String> headers, String contentType, byte[] body, String charset) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(toServerUrl(url)).openConnection();
            http.setConnectTimeout(TIMEOUT);
            http.setReadTimeout(TIMEOUT);
            http.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    http.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            if (body != null) {
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", contentType);
                OutputStream out = http.getOutputStream();
                try {
                    out.write(body);
                    out.flush();
                } finally {
                    out.close();
                }
            }
            if (http.getResponseCode() != 200) {
                return null;
            }
            return new String(Utils.readAll(http.getInputStream()), charset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
