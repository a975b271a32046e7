/*
 * Shows the picture of one chat message and sizes the panel before the image arrives. dealChat
 * reads a size entry, written as width*height, from the message's JSON content and turns it into a
 * display size with ImageUtils. It then starts an ImageLoaderForPanelNew task, bounded by that
 * size or else by MAX_W by MAX_H. When the loaded image comes in through setImg, a parsed
 * dealImageSize takes priority, and only without one is the image processed and measured.
 */
package app.ui.widget;

import app.ui.ViewConstant;
import app.utils.StringUtils;
import app.dalbeTor.ImageLoaderForPanelNew;
import app.dalbeTor.ImageUtils;
import app.telvivel.bean.Chat;

import java.awt.Dimension;
import java.awt.Image;

import org.json.JSONObject;

public class ChatImagePanel extends BaseImagePanel {

    private Chat chat; //消息对象
    /**
     * These bounds apply to the loader when the message has no usable size: the chat window width
     * less 100, and the message area height less the edit window height less 100.
     */
    public static int MAX_W = ViewConstant.SIZE_CHAT_WINDOW_WIDTH - 100;
    public static int MAX_H = ViewConstant.SIZE_MESSAGE_AND_ADDRESS_HEIGHT - ViewConstant.SIZE_CHAT_EDIT_WINDOW_HEIGHT - 100;

    public Dimension dealImageSize;
    public ChatImagePanel() {
    }

    public ChatImagePanel(Chat chat) {
        this.chat = chat;
        dealChat(chat);
    }

    /**
     * Passing the same reference does nothing, so no second load task starts for a message already
     * shown.
     */
    public void setChat(Chat chat) {
        if ( this.chat == chat) return;
        this.chat = chat;
        dealChat(chat);
    }

    /**
     * The stored img is the image passed in; the processed copy only supplies the width and
     * height.
     */
    @Override
    public void setImg(Image img) {
        this.img = img;
        if(dealImageSize == null) {
            img = ImageUtils.dealImage(img);
            w = img.getWidth(null);
            h = img.getHeight(null);
        } else {
            w = dealImageSize.width;
            h = dealImageSize.height;
        }
        setAllSize(w, h);
        repaint();
    }

    /**
     * The given width and height are kept only when a display size was parsed from the message;
     * otherwise the processed image's own size replaces them.
     */
    @Override
    public void setImg(Image img, int w, int h) {
        this.img = img;
        if(dealImageSize == null) {
            img = ImageUtils.dealImage(img);
            w = img.getWidth(null);
            h = img.getHeight(null);
        }
        setAllSize(w, h);
        repaint();
    }

    public void dealChat(Chat chat) {
        // A size from an earlier message must not carry over to this one.
        dealImageSize = null;

        // 获取图片消息中图片大小
        if(chat != null && !StringUtils.isNullOrEmpty(chat.msgContent)) {
            try {
                JSONObject json = new JSONObject(chat.msgContent);
                String size = json.getString("size");

                // 格式为 宽*高
                String[] split = size.split("\\*");
                // For example, "300*200" parses to w 300 and h 200, and "300.5*200" truncates to
                // 300. Any other number of parts leaves dealImageSize null, so the MAX bounds are
                // used.
                if(split != null && split.length == 2) {
                    w = (int) Float.parseFloat(split[0]);
                    h = (int) Float.parseFloat(split[1]);
                    // 处理成宽高符合比例的显示尺寸
                    dealImageSize = ImageUtils.dealChatImagePanelSize(new Dimension(w, h));
                    setAllSize(dealImageSize.width, dealImageSize.height);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 设置图片加载任务
        try {
            ImageLoaderForPanelNew task = new ImageLoaderForPanelNew();
            if(dealImageSize != null) {
                task.setImageSize(dealImageSize);
            } else {
                task.setImageSize(MAX_W, MAX_H);
            }
            task.setScale(false);
            // A null chat throws here, and the catch prints it, so no load task runs.
            task.display(this, chat.message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
