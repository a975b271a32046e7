/*
 * Uploads a local file to the IM server as one multipart/form-data POST and reports percent
 * progress through a callback. uploadFile builds the form header and the closing boundary in
 * memory, streams the file between them, and returns the server's trimmed answer. getFileType
 * gives the file part its Content-Type from the file name.
 */
package app.utils;

import app.HttpApi.NetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * 文件上传
 */
public class FileUploadUtils {

    /**
     * Progress of an upload or a download, position in percent (0-100).
     */
    public interface UploadProgressInterface {
        void progress(int position);

        void onFaild(Exception e);
    }

    /**
     * multipart/form-data POST of the file with the fields imei and type to the IM server's
     * "command=upload".
     *
     * @return the answer body: the file's URL ("http…") or a text starting with "Failed"; null
     * after onFaild when the upload throws
     */
    public static String uploadFile(File file, String imei, int type, UploadProgressInterface callback) {
        try {
            // The timestamp gives each call its own boundary; a boundary that appeared inside the
            // body would end the part early.
            String boundary = "----ImUploadBoundary" + System.currentTimeMillis();
            StringBuilder head = new StringBuilder();
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"imei\"\r\n\r\n");
            head.append(imei).append("\r\n");
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"type\"\r\n\r\n");
            head.append(type).append("\r\n");
            head.append("--").append(boundary).append("\r\n");
            head.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"\r\n");
            head.append("Content-Type: ").append(getFileType(file.getAbsolutePath())).append("\r\n\r\n");
            byte[] headBytes = head.toString().getBytes("UTF-8");
            byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
            // The length is read before sending and must equal the bytes actually streamed,
            // because fixed-length mode rejects a body of any other size.
            long fileLength = file.length();

            String url = NetManager.toServerUrl(Constant.URL_CHAT_HOST + Constant.URL_CHAT_OTHER_PATH + "?command=upload");
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setConnectTimeout(10000);
            http.setReadTimeout(60000);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Streamed with a known length, so the progress follows what is really sent.
            http.setFixedLengthStreamingMode(headBytes.length + fileLength + tailBytes.length);

            // Progress 0 is reported before the output stream is opened.
            callback.progress(0);
            OutputStream out = http.getOutputStream();
            FileInputStream in = new FileInputStream(file);
            try {
                out.write(headBytes);
                byte[] buf = new byte[4096];
                long sent = 0;
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                    sent += len;
                    // Example: after 8192 of 20000 bytes, 8192 * 100 / 20000 = 40. The product is
                    // computed in long, so large files do not overflow int.
                    callback.progress((int) (sent * 100 / fileLength));
                }
                out.write(tailBytes);
                out.flush();
            } finally {
                in.close();
                out.close();
            }
            // An empty file never enters the loop, so no division by zero happens and 100 has to
            // be reported here.
            if (fileLength == 0) {
                callback.progress(100);
            }

            // An error status of 400 or higher makes getInputStream throw, and the failure then
            // goes to onFaild.
            return new String(Utils.readAll(http.getInputStream()), "UTF-8").trim();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, from opening the file to reading the answer, ends here, possibly after
            // some progress calls.
            callback.onFaild(e);
            return null;
        }
    }

    /**
     * 根据文件名得到 mimetype，未知时为 application/octet-stream
     */
    public static String getFileType(String absolutePath) {
        String type = URLConnection.guessContentTypeFromName(absolutePath);
        return type == null ? "application/octet-stream" : type;
    }
}
