/*
 * Handles plain text messages for one-to-one ("chat") and group ("group_chat") conversations.
 * makeChat turns outgoing maps into a Chat, and dealChatForSocket prepares incoming ones. The
 * command string picks the conversation key, and isComMsg picks the left or right bubble view. The
 * instance getChatListItemString builds the chat-list preview, adding the sender name in groups
 * and a red at-me marker. The static overload then trims that preview to a pixel width while
 * keeping the marker intact.
 */
package app.telvivel.command;

import app.utils.StringUtils;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.command.baseHistoryMessageItemView.HistoryMessageViewChat;
import app.telvivel.command.basechatitem.ChatItemLeftViewChat;
import app.telvivel.command.basechatitem.ChatItemRightViewChat;
import app.telvivel.comment.ChatInit;

import java.awt.FontMetrics;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.json.JSONObject;

public class ChatC extends Command {

    @Override
    public String getUserkey(Chat chat) {
        // One-to-one keys join sender and receiver: username "a" and tousername "b" give
        // "a_bchat_". Group keys use the current user and houseid, so each member's copy of a
        // group gets their own key. Any other command yields an empty key.
        if ("chat".equals(chat.command)) {
            return chat.username + "_" + chat.tousername + "chat_";
        } else if ("group_chat".equals(chat.command)) {
            return ChatInit.getImusername() + "_" + chat.houseid + "chat_";
        }
        return "";
    }

    @Override
    public Command isCommand(Chat chat) {
        if ("chat".equals(chat.command) ||
                "group_chat".equals(chat.command)) {
            return this;
        }
        return null;
    }

    @Override
    public Chat makeChat(HashMap<String,String> hashMap) {
        Chat chat = this.getChatForHashMap(hashMap);
        // A non-empty houseid marks a group message. The command is already set to one of the two
        // forms here, so the later getChatForGroup call leaves it unchanged.
        if (!StringUtils.isNullOrEmpty(chat.houseid)) {
            chat.command = "group_chat";
        } else{
            chat.command = "chat";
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
        // Only "0" selects the right-hand view; any other value, including null, falls to the
        // left-hand one.
        if ("0".equals(chat.isComMsg)) {
            return ChatItemRightViewChat.class;
        } else {
            return ChatItemLeftViewChat.class;
        }
    }

    @Override
    public Class getHistoryItemView(Chat chat) {
        return HistoryMessageViewChat.class;
    }

    @Override
    public List<Map<String,Object>> getChatItemPopMenuItems(JComponent view, Chat chat) {
        return super.getChatItemPopMenuItems(view, chat);
    }

    @Override
    public String dealChatlistMsgContent(Chat chat) {
        return getChatListItemString(chat);
    }


    @Override
    public String getChatListItemString(Chat chat) {

        if (chat == null) {
            return  null;
        }
        if(StringUtils.isNullOrEmpty(chat.message) && StringUtils.isNullOrEmpty(chat.msgContent)){
            return "";
        }

        String msg = chat.message;
        String regGroupAtMeLabel = "<html><font color=\"red\">[有人@我]</font>%s</html>";

        boolean hasAt = false;

        // A message that is only a URL shows as the link placeholder, and at-mention detection is
        // skipped for it.
        if (Utils.isOnlyUrl(chat.message)) {
            msg = "[链接]";
        } else {
            try {
                // msgContent is JSON whose optional "atlist" is comma separated. For example
                // "u1,@all" sets hasAt because of "@all", as the current user's own name would. A
                // parse failure is printed and hasAt stays false, so the preview just lacks the
                // marker.
                if (!StringUtils.isNullOrEmpty(chat.msgContent)) {
                    JSONObject msgContent = new JSONObject(chat.msgContent);
                    String atList = msgContent.has("atlist") ? msgContent.getString("atlist") : null;
                    if (!StringUtils.isNullOrEmpty(atList)) {
                        String atListArr[] = atList.split(",");

                        for (String atName : atListArr) {
                            if ("@all".equals(atName) || ChatInit.getImusername().equals(atName)) {
                                hasAt = true;
                                break;
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /* 群聊 */
        if (!StringUtils.isNullOrEmpty(chat.houseid)) {

            // In groups the prefix is the sender's display name, or the current user's own name
            // when they sent it. With an at-mention, the whole line is wrapped in the red-labelled
            // HTML template from regGroupAtMeLabel.
            if (hasAt) {
                if (!chat.form.equals(ChatInit.getImusername())) {
                    return String.format(regGroupAtMeLabel, chat.toTruename + ": " + msg);
                } else {
                    return String.format(regGroupAtMeLabel, ChatInit.getTruename() + ": " + msg);
                }

            } else {
                if (!chat.form.equals(ChatInit.getImusername())) {
                    return  chat.toTruename + ": " + msg;
                } else {
                    return ChatInit.getTruename() +  ": " + msg;
                }
            }

        } else {
            return msg;
        }

    }

    /* 获取聊天列表项的聊天内容，超出宽度时截断并加省略号 */
    public static String getChatListItemString(JLabel jlb, String content, int msgWidth) {

        if (content == null) {
            return  null;
        }

        String regGroupAtMeLabelReg = "</font>(.*?)</html>";
        String atMeTag = "[有人@我]";
        String text = null;

        // The marker is treated specially only when the whole string is one HTML block. The
        // non-greedy regex then takes the text between the first closing font tag and the closing
        // html tag, and if it finds nothing the content is returned untouched. Otherwise the
        // marker width counts as zero and the whole string is measured.
        if (content.contains(atMeTag) && content.matches("^<html>.*?</html>$")) {
            Pattern pattern = Pattern.compile(regGroupAtMeLabelReg);
            Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                text = matcher.group(1);
            } else {
                return content;
            }
        } else {
            atMeTag="";
            text = content;
        }

        try {

            String differ = "...";

            FontMetrics fontMetrics = jlb.getFontMetrics(jlb.getFont());

            char[] charsIput = text.toCharArray();
            char[] charsAtMeTag = atMeTag.toCharArray();
            char[] charsDiffer = differ.toCharArray();

            int widthAtMeTag = fontMetrics.charsWidth(charsAtMeTag,0,charsAtMeTag.length);
            int widthDiffer = fontMetrics.charsWidth(charsDiffer,0,charsDiffer.length);

            int width = charsIput != null && charsIput.length != 0 ? fontMetrics.charsWidth(charsIput,0,charsIput.length)  : 0;

            // Worked case: msgWidth 100, marker 30, ellipsis 10 and text 80 give 110, which is too
            // wide. Characters are dropped from the end until the text is at most 60 wide, leaving
            // room for marker and ellipsis. The loop stops at zero characters if even that cannot
            // fit.
            if( (width + widthAtMeTag)  <= msgWidth) {
                return content;
            } else {
                int last = charsIput.length;
                while (last > 0 && (width + widthAtMeTag) > msgWidth - widthDiffer){

                    last--;
                    width = fontMetrics.charsWidth(charsIput,0,last);

                }
                String newStr = new String(charsIput, 0, last);
                // Only the measured text is swapped for the trimmed text plus the ellipsis, so the
                // HTML wrapper and marker remain. Any measuring exception returns the content
                // unchanged.
                return  content.replace(text,newStr + differ);
            }

        } catch (Exception e){
            e.printStackTrace();
            return content;
        }

    }


    @Override
    public boolean isShowMessageCommand() {
        return true;
    }
}
