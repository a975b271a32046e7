/*
 * Handles file messages, as "file" one-to-one and as "group_file" in groups. They use the same
 * conversation keys and left or right bubble choice as text messages. The chat list shows a fixed
 * file placeholder instead of the message text. The context menu reuses the base menu but swaps
 * its first item for a save action. Save asks for a target path, copies the locally cached file
 * there on a background thread, and reports the outcome in a toast.
 */
package app.telvivel.command;

import app.ui.ViewConstant;
import app.ui.toast.Toast;
import app.utils.FileCacheUtils;
import app.utils.StringUtils;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.command.baseHistoryMessageItemView.HistoryMessageViewDoc;
import app.telvivel.command.basechatitem.ChatItemLeftViewDoc;
import app.telvivel.command.basechatitem.ChatItemRightViewDoc;
import app.telvivel.comment.ChatInit;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class DocC extends Command {

    @Override
    public String getUserkey(Chat chat) {
        // Same key scheme as text chats, so file and text messages between the same people share
        // one conversation key.
        if ("file".equals(chat.command)) {
            return chat.username + "_" + chat.tousername + "chat_";
        } else if ("group_file".equals(chat.command)) {
            return ChatInit.getImusername() + "_" + chat.houseid + "chat_";
        }
        return "";
    }

    @Override
    public Command isCommand(Chat chat) {
        if ("file".equals(chat.command) || "group_file".equals(chat.command)) {
            return this;
        }
        return null;
    }

    @Override
    public Chat makeChat(HashMap<String, String> hashMap) {
        Chat chat = this.getChatForHashMap(hashMap);
        // A non-empty houseid selects the group form; getChatForGroup then finds the prefix
        // present and changes nothing.
        if (!StringUtils.isNullOrEmpty(chat.houseid)) {
            chat.command = "group_file";
        } else{
            chat.command = "file";
        }
        chat.dealChatForSendMessage();
        getChatForGroup(chat);
        return chat;
    }

    @Override
    public void dealChatForSocket(Chat chat) {
        chat.dealCharForSaveMessage();
    }

    @Override
    public Class getChatItemView(Chat chat) {
        if ("0".equals(chat.isComMsg)){
            return ChatItemRightViewDoc.class;
        } else {
            return ChatItemLeftViewDoc.class;
        }

    }

    @Override
    public String getChatListItemString(Chat chat) {
        return "[文件]";
    }

    @Override
    public List<Map<String, Object>> getChatItemPopMenuItems(JComponent view, final Chat chat) {

        List<Map<String, Object>> mapList =  super.getChatItemPopMenuItems(view,chat);
        // Index 0 is always the base copy item. Its map is rewritten in place, so the menu keeps
        // its order with save first.
        Map<String, Object> saveMp = mapList.get(0);
        saveMp.put("name", "保存");
        saveMp.put("font", ViewConstant.FONT_12);
        saveMp.put("color", ViewConstant.COLOR_333333);
        saveMp.put("event", new Runnable() {

            @Override
            public void run() {

                String choosePath = Utils.showSaveFileChooseDialog(view);
                // An empty choice ends the action. An existing target is refused with a toast
                // rather than overwritten.
                if (StringUtils.isNullOrEmpty(choosePath)) {
                    return;
                }
                final File file = new File(choosePath);
                if (file.exists()) {
                    Toast.showTost(1000, "文件名已经存在", view.getLocationOnScreen());
                    return;
                }

                Utils.runInAsynThread(new Runnable() {
                    @Override
                    public void run() {
                        // The cache lookup and copy run off the UI thread. A null or missing
                        // cached file reports failure the same way a failed copy does.
                        File f = FileCacheUtils.getFileCache(chat);
                        if (f != null && f.exists()) {
                            try {
                                Utils.fileCopyforChannel(f, file);
                                Utils.Toast(1000, "保存成功", view.getLocationOnScreen());
                            } catch (Exception e) {
                                // A failed copy is printed and shown as "保存失败".
                                e.printStackTrace();
                                Utils.Toast(1000, "保存失败", view.getLocationOnScreen());
                            }
                        } else {
                            Utils.Toast(1000, "保存失败", view.getLocationOnScreen());
                        }
                    }
                });
            }
        });

        return mapList;
    }

    @Override
    public Class getHistoryItemView(Chat chat) {
        return HistoryMessageViewDoc.class;
    }

    @Override
    public boolean isShowMessageCommand() {
        return true;
    }

}
