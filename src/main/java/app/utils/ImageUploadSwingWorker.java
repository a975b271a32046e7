/*
 * Uploads an in-memory Image for an image chat. doInBackground writes the image to a temporary
 * PNG, checks that the chat's command is an Img and that FileType sees an image, uploads it, and
 * copies the PNG into the image cache keyed by the returned URL. done reads the result and calls
 * success or failed. The temporary file is deleted after a successful copy, or in callBack on
 * failure.
 */
package app.utils;

import app.dalbeTor.IconUtils;
import app.dalbeTor.ImageUtils;
import app.telvivel.bean.Chat;
import app.telvivel.command.Command;
import app.telvivel.command.Img;

import java.awt.Image;
import java.io.File;

import javax.swing.SwingWorker;

public class ImageUploadSwingWorker extends SwingWorker<String, Integer> {

    private FileUploadCallback callback;
    private String localFilePath;
    private Image image;
    private String url;
    private Chat chat;
    private String error;
    private File dealImageFile;

    /**
     * No file path is taken; localFilePath is set only once the image has been written out.
     */
    public ImageUploadSwingWorker(Image image, Chat chat, FileUploadCallback callback) {
        this.image = image;
        this.chat = chat;
        this.callback = callback;
    }


    @Override
    protected String doInBackground() throws Exception {
        try {
            if (image != null) {
                try {
                    // If creating or writing the temp file throws, localFilePath stays null and
                    // the check below reports 图片预处理失败.
                    dealImageFile = File.createTempFile("image_", ".png");

                    ImageUtils.writeToFile(image, dealImageFile);
                    localFilePath = dealImageFile.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (localFilePath == null) {
                error = "图片预处理失败";
                return null;
            }
            File tempFile = new File(localFilePath);
            if (!tempFile.exists()) {
                error = "文件不存在";
                return null;
            }

            Command command = Command.getCommand(chat);
            if (command == null) {
                error = "没有找到处理 " + chat.command + " 的command";
                return null;
            }
            if (!(command instanceof Img)) {
                error = chat.command + " 类型暂不支持上传文件";
                return null;
            }

            // The check runs on the temporary path, not on the original image.
            if (FileType.getType(localFilePath) != FileType.image) {
                error = "暂不支持上传该类型图片";
                return null;
            }
            url = FileUploadUtils.uploadFile(dealImageFile, Utils.getIpConfig(), Constant.UPLOAD_PIC_VOICE, new FileUploadUtils.UploadProgressInterface() {
                @Override
                public void progress(int position) {
                    if (callback != null)
                        callback.pushProgress(position);
                }

                @Override
                public void onFaild(Exception e) {
                    // 上传文件失败
                    error = e.getMessage();
                    LogManagerControl.ShowLog("图片上传失败", error);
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
                //文件上传成功后，复制到缓存下,默认使用的是png格式的图片
                Utils.fileCopyforChannel(dealImageFile, IconUtils.getImageCacheFileNotCheckValid(url));

                // After the copy the temp file is removed, so the path later given to success
                // names a file that no longer exists, unless the copy threw first.
                dealImageFile.delete();

            } catch (Exception e) {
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

    private void callBack(boolean isSuccess) {
        if (isSuccess) {
            if (callback != null)
                callback.success(localFilePath, url, chat);
        } else {
            if (callback != null)
                callback.failed(localFilePath, error, chat);
            // The upload did not happen, so the temporary PNG is not needed any more.
            if (dealImageFile != null)
                dealImageFile.delete();
        }
    }

    public interface FileUploadCallback {
        void success(String localFilePath, String remotePath, Chat chat);

        void failed(String localFilePath, String errorInfo, Chat chat);

        void pushProgress(int progress);
    }
}
