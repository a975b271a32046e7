/*
 * Uploads one local document for a file-type chat in the background and reports the outcome
 * through FileUploadCallback. doInBackground checks the path, the file, and that the chat's
 * command is a DocC, then uploads. On an http URL it stores that URL in chat.message and copies
 * the file into FileCacheUtils' cache. done then calls get() and reports success with the URL, or
 * failed with the text left in the error field.
 */
package app.utils;

import app.telvivel.bean.Chat;
import app.telvivel.command.Command;
import app.telvivel.command.DocC;

import java.io.File;

import javax.swing.SwingWorker;

public class FileUploadSwingWorker extends SwingWorker<String, Integer> {

    private FileUploadCallback callback;
    private String localFilePath;
    private String url;
    private Chat chat;
    /**
     * Message handed to failed; each rejecting check in doInBackground sets it, and it is cleared
     * once the upload returns an http URL.
     */
    private String error;
    private File dealFile;

    public FileUploadSwingWorker(String localFilePath, Chat chat, FileUploadCallback callback) {
        this.localFilePath = localFilePath;
        dealFile = new File(this.localFilePath);
        this.chat = chat;
        this.callback = callback;
    }


    @Override
    protected String doInBackground() throws Exception {
        try {

            if (StringUtils.isNullOrEmpty(localFilePath)) {
                error = "文件不存在";
                return null;
            }


            if (dealFile == null || !dealFile.exists()) {
                error = "文件不存在";
                return null;
            }

            Command command = Command.getCommand(chat);
            if (command == null) {
                error = "没有找到处理 " + chat.command + " 的command";
                return null;
            }
            if (!(command instanceof DocC)) {
                error = chat.command + " 类型暂不支持上传文件";
                return null;
            }

            url = FileUploadUtils.uploadFile(dealFile, Utils.getIpConfig(), Constant.UPLOAD_FILE, new FileUploadUtils.UploadProgressInterface() {
                @Override
                public void progress(int position) {
                    if (callback != null)
                        callback.pushProgress(position);
                }

                @Override
                public void onFaild(Exception e) {
                    // 上传文件失败

                    if (callback != null) {
                        callback.failed(localFilePath, e.getMessage(),chat);
                    }
                }
            });

            if (StringUtils.isNullOrEmpty(url)) {
                error = "网络访问出错";
                return null;
            }

            // A "Failed" prefix sets an error; any other text not starting with "http" returns
            // null with error unchanged.
            if (url.startsWith("Failed")) {
                // 文件上传失败
                error = "上传失败";
                return null;
            } else if (!url.startsWith("http"))
                // 文件上传出错
                return null;
            error = null;
            try {

                // The message must hold the remote URL before the cache lookup, because the cache
                // path is built from the MD5 of chat.message; FileCacheUtils.getFileCache can then
                // find this copy later.
                chat.message = url;
                //文件上传成功后，复制到缓存下

                File f = FileCacheUtils.getFileCacheFileNotCheckValid(chat);
                Utils.fileCopyforChannel(dealFile, f);

            } catch (Exception e) {
                // A failed copy is only printed; the upload still counts as a success.
                e.printStackTrace();
            }
            return url;//返回给连接，
        } catch (Exception e) {
            e.printStackTrace();
            error = e.getMessage();
            return null;
        }
    }

    @Override
    protected void done() {
        super.done();
        try {
            // get() rethrows anything doInBackground threw; that case and an empty result both go
            // to failed.
            String result = get();
            if (StringUtils.isNullOrEmpty(result)) {
                callBack(false);
            } else {
                this.url = result;
                callBack(true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            callBack(false);
        }
    }

    /**
     * The callback is optional; with none, the outcome is dropped.
     */
    private void callBack(boolean isSuccess) {
        if (isSuccess) {
            if (callback != null)
                callback.success(localFilePath, url, chat);
        } else {
            if (callback != null)
                callback.failed(localFilePath, error, chat);
        }
    }

    public interface FileUploadCallback {
        void success(String localFilePath, String remotePath, Chat chat);

        void failed(String localFilePath, String errorInfo, Chat chat);

        void pushProgress(int progress);
    }
}
