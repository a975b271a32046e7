/*
 * Downloads the file a chat message points to and keeps it in a local cache directory, one file
 * per message. The cache path comes from the chat alone: an MD5 of the message URL, an underscore,
 * then the bare file name from the message JSON, so every reader and writer here reaches the same
 * file for the same chat. setFileCache checks getFileCache on a pool thread and calls downloadFile
 * only when nothing usable is cached. downloadFile holds the whole body in memory and then hands
 * it to the private setFileCache to write.
 */
package app.utils;

import app.App;
import app.ixvoVo.OSCache;
import app.telvivel.bean.Chat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * 文件缓存控制类
 */
public class FileCacheUtils {

    /**
     * Returns at once, because the cache check and the download run on the application's thread
     * pool; the callback's progress and failure calls therefore arrive on that pool thread. Does
     * nothing when the chat or its message is null or empty.
     */
    public static void setFileCache(final Chat chat, final FileUploadUtils.UploadProgressInterface callback) {
        if (chat != null && !StringUtils.isNullOrEmpty(chat.message)) {
            App.getInstance().gettPools().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        //没有缓存再下载
                        File cachedFile = getFileCache(chat);
                        if (cachedFile == null)
                            downloadFile(chat, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
            });
        }
    }


    /**
     * 下载文件到本地缓存
     *
     * @param chat
     * @param callback
     * @return
     */
    public static File downloadFile(Chat chat, final FileUploadUtils.UploadProgressInterface callback) {
        try {

            // A message that is not a valid URL throws here and ends in the catch below, which
            // reports it through onFaild.
            URL url = new URL(chat.message);
            // Only URLs beginning with "http" are fetched; anything else returns null without
            // calling the callback.
            if (!url.toString().startsWith("http")) {
                return null;
            }

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            InputStream inputStream = connection.getInputStream();
            BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();

            String contentLength = connection.getHeaderField("Content-Length");
            int size = -1;

            // The expected size is taken first from the "size" field of the message JSON; a
            // missing field or a parse failure leaves it at -1.
            try {
                JSONObject json = new JSONObject(chat.msgContent);
                size = Integer.parseInt(json.has("size") ? json.getString("size") : "-1");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Falls back to the Content-Length header only when that header is all digits; with
            // neither source, size stays -1 and no progress is reported.
            if (size < 0)
                size = contentLength != null && contentLength.matches("^\\d+$") ? Integer.parseInt(contentLength) : -1;
            int count = 0;
            byte[] buf = new byte[1024];
            int len = -1;
            try {
                while ((len = bufferedStream.read(buf)) != -1) {
                    byteOut.write(buf, 0, len);
                    count += len;
                    if (size > 0 && null != callback) {
                        // The long multiply keeps count*100 from overflowing int on large files;
                        // for example, 512 of 2048 bytes gives 25.
                        callback.progress((int) (count * 100L / size));
                    }
                }
            } finally {
                bufferedStream.close();
                inputStream.close();
            }

            // Nothing is written until the whole body has been read, so an exception while reading
            // leaves no new cache file.
            File file = setFileCache(chat, byteOut.toByteArray());
            byteOut.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null)
                callback.onFaild(e);
        }

        return null;
    }

    /**
     * 缓存文件
     *
     * @param chat
     * @param bytes
     */
    private static File setFileCache(Chat chat, byte[] bytes) {
        FileOutputStream fos = null;
        try {


            String filename = getFileCacheFileStr(chat);
            File file = new File(filename);

            if (file == null)
                return null;

            if (!file.exists())
                file.createNewFile();

            // Opened without append, so an existing cache file is replaced by the new bytes.
            fos = new FileOutputStream(file, false);

            fos.write(bytes);
            fos.flush();
            fos.close();

            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }


    public static File getFileCache(Chat chat) {
        try {

            String filename = getFileCacheFileStr(chat);
            File f = new File(filename);
            // A zero-length file counts as not cached.
            if (f == null || !f.exists() || f.length() <= 0) {
                return null;
            }

            return f;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }



    /**
     * Gives the same path as getFileCache but returns it whether or not the file exists, so
     * callers can use it as a copy target.
     */
    public static File getFileCacheFileNotCheckValid(Chat chat) {
        try {
            String filename = getFileCacheFileStr(chat);

            return new File(filename);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    public static String getFileCacheFileStr(Chat chat) {
        String result = "";
        try {
            JSONObject json = new JSONObject(chat.msgContent);
            String filename = json.has("filename") ? json.getString("filename") : "";
            // 只取文件名部分，防止路径穿越
            filename = new File(filename).getName();
            // For a filename "a/b.pdf" in the JSON, the path is the cache directory, then the MD5
            // of chat.message, then "_b.pdf"; a JSON failure is printed and the initial value is
            // returned.
            result += OSCache.getChat_file_cache_path() + File.separator + Utils.getMD5Str(chat.message) + "_" + filename;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
