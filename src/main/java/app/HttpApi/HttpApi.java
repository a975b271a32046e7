/*
 * Static request helpers, each making a new NetManager per call and turning a failed result into
 * the string "CONNECTION_FAIL", so callers must check that value rather than null. The GET
 * variants also treat a whitespace-only body as failure, while the POST variants map only null.
 * parseUrlByServer works differently: it opens its own HttpURLConnection to a page-parsing
 * interface and returns null on any failure.
 */
package app.HttpApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpApi {

    public static String getRequestNoheader(String url, Map<String, String> pairs) throws Exception {
        NetManager manager = new NetManager();
        String result = manager.createGetRequestNoHeader(url, pairs);
        // A body such as "  " trims to length 0 and is reported as "CONNECTION_FAIL".
        if (result == null || result.trim().length() == 0) return "CONNECTION_FAIL";
        return result;
    }

    public static String getRequestNoheaderGBK(String url, Map<String, String> pairs) throws Exception {
        NetManager manager = new NetManager();
        String result = manager.createGetRequestNoHeaderGBK(url, pairs);
        if (result == null || result.trim().length() == 0) return "CONNECTION_FAIL";
        return result;
    }

    public static String postRequest(String url, Map<String, String> pairs) throws Exception {
        NetManager manager = new NetManager();
        String result = manager.createPostRequestAndParamByJson(url, pairs);
        // Only null is mapped; an empty body is returned unchanged.
        if (result == null) return "CONNECTION_FAIL";
        return result;
    }

    public static String postRequestByGBK(String url, Map<String, String> pairs) throws Exception {
        NetManager manager = new NetManager();
        String result = manager.createPostRequestByGBK(url, pairs);
        if (result == null) return "CONNECTION_FAIL";
        return result;
    }

    //截取页面标题及修正url
    public static String parseUrlByServer(String paramUrl) {
        if (!paramUrl.startsWith("http")) paramUrl = "http://" + paramUrl;
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("http://oachat.client.example/OpenInterface");
        urlBuilder.append("?command=parserHtml&url=");
        String encodeParamUrl;
        try {
            // Encoding keeps the target's own ? and & from splitting the outer query string.
            encodeParamUrl = URLEncoder.encode(paramUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // On encoding failure the raw address is sent unencoded.
            encodeParamUrl = paramUrl;
            e.printStackTrace();
        }
        urlBuilder.append(encodeParamUrl);
        String url = urlBuilder.toString();
        try {
            // The address is rewritten by NetManager.toServerUrl before connecting, and the same
            // timeout bounds both connect and read.
            HttpURLConnection http = (HttpURLConnection) new URL(NetManager.toServerUrl(url)).openConnection();
            http.setConnectTimeout(NetManager.TIMEOUT);
            http.setReadTimeout(NetManager.TIMEOUT);
            // Any status other than 200 yields null without reading the body.
            if (http.getResponseCode() != 200) return null;
            BufferedReader br = new BufferedReader(new InputStreamReader(http.getInputStream(), "utf-8"));
            StringBuilder sb = new StringBuilder();
            String temp;
            // readLine drops line breaks, so the returned text is the body with its lines joined.
            while ((temp = br.readLine()) != null) {
                sb.append(temp);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
