/*
 * Holds one chat message as public string fields and converts it to and from JSON text whose
 * values are URL-encoded. Incoming data passes through the JSON constructor or dealHistoryChat,
 * which set fixed flags, decide from the current IM user name whether the message was sent or
 * received, and derive user_key from the matching Command; unknown commands become a plain or
 * group chat with a fixed notice text. Outgoing messages go through dealChatForSendMessage and are
 * serialised by getString. Equality and hashing use messagekey alone.
 */
package app.telvivel.bean;

import app.App;
import app.ixvoVo.OSCache;
import app.utils.StringUtils;
import app.telvivel.command.ChatC;
import app.telvivel.command.Command;
import app.telvivel.comment.ChatInit;

import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class Chat implements Serializable {

    public String command;// 命令字:chat,

    public String messageid;

    public String form;// 消息发送者用户名（经纪人、用户）

    public String sendto;// 消息接收者用户名（经纪人、用户）

    public String message;

    public String messagetime;

    public String type;

    public String houseid;// 房源或客源的ID

    public String clienttype;

    public String sendtime;

    public String state;

    public String isComMsg;// 0表示发出的，1表示接收到的

    /**
     * The JSON constructor sets this to "1", dealHistoryChat to "0".
     */
    public String newcount;// 消息数量

    public String username;// 当前用户名（经纪人、用户）

    public String tousername;// 和当前用户聊天的用户名（经纪人、用户）

    public String user_key;// 每个消息拼装的唯一key

    public String agentId;

    public String msgContent;// 由标题和url组合的串

    public String falg;// 发送列表的标志位

    public String housetitle;

    /**
     * Sole basis of equals and hashCode, so it must be non-null before a Chat is compared or put
     * in a hash collection.
     */
    public String messagekey;// 消息的id

    public String dataName;

    public String dataInfo;

    public String agentname;
    public String agentcity;
    public String nickname;
    public String isdraft;
    public String synctime;
    public String icon;
    public String toTruename;//聊天对象的真实姓名
    public String purpose;//目的

    public  Chat() {

    }


    /**
     * Each field is read through getString, so a missing key becomes "" and values are
     * URL-decoded; the "data" key fills dataInfo. state, newcount and falg are then forced to "1"
     * whatever the JSON says, and sides are resolved before the Command lookup so username and
     * tousername are already filled.
     */
    public Chat(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        messagekey = getString(object, "messagekey");
        command = getString(object, "command");
        messageid = getString(object, "messageid");
        houseid = getString(object, "houseid");
        form = getString(object, "form");
        sendtime = getString(object, "sendtime");
        sendto = getString(object, "sendto");
        agentname = getString(object, "agentname");
        message = getString(object, "message");
        messagetime = getString(object, "messagetime");
        type = getString(object, "type");
        clienttype = getString(object, "clienttype");
        state = getString(object, "state");
        agentId = getString(object, "agentId");
        msgContent = getString(object, "msgContent");
        nickname = getString(object, "nickname");
        housetitle = getString(object, "housetitle");
        icon = getString(object, "icon");
        purpose = getString(object, "purpose");
        dataInfo = getString(object, "data");
        state = "1";
        newcount = "1";
        falg = "1";
        dealSendAndForm();
        Command c = Command.getCommand(this);
        if (c!=null){
            user_key = c.getUserkey(this);
        }else {
            // Without a matching Command: group_chat if there is a houseid, plain chat otherwise,
            // with the text replaced by a fixed notice and the key built by ChatC.
            if (!StringUtils.isNullOrEmpty(houseid)) {
                command = "group_chat";
            } else {
                command = "chat";
            }
            message = "不支持该消息类型，请登陆APP查看";
            user_key = new ChatC().getUserkey(this);
        }
    }

    /**
     * If form is not the current IM user the message is incoming: the other party is the sender
     * and the nickname is the display name. Otherwise it is outgoing, the other party is sendto,
     * and the true name comes from the contact cache, or "" when absent. form must be non-null;
     * the JSON constructor guarantees at least "".
     */
    private void dealSendAndForm() {
        if (!form.equals(ChatInit.getImusername())) {
            isComMsg = "1";
            tousername = form;
            username = sendto;
            toTruename = nickname;
        } else {
            isComMsg = "0";
            tousername = sendto;
            username = form;
            toTruename = OSCache.getOSCacheInstance().getChatContactCache(tousername) == null ? "" : OSCache.getOSCacheInstance().getChatContactCache(tousername).truename;
        }
        // An incoming message with an empty sendto is taken as addressed to the current user.
        if (StringUtils.isNullOrEmpty(username)) {
            username = ChatInit.getImusername();
        }
    }

    /**
     * Same steps as the JSON constructor on an already filled object, except newcount becomes "0".
     */
    public void dealHistoryChat() {
        state = "1";
        newcount = "0";
        falg = "1";
        dealSendAndForm();
        Command c = Command.getCommand(this);
        if (c!=null){
            user_key = c.getUserkey(this);
        }else {
            if (!StringUtils.isNullOrEmpty(houseid)) {
                command = "group_chat";
            } else {
                command = "chat";
            }
            message = "不支持该消息类型，请登陆APP查看";
            user_key = new ChatC().getUserkey(this);
        }
    }

    /**
     * org.json throws for a missing key, which becomes "". If decoding fails the raw value is
     * kept; URLDecoder also turns '+' into a space, so "a+b%21" becomes "a b!".
     */
    private String getString(JSONObject object, String node) {
        try {
            String value = "";
            value = object.getString(node);
            try {
                value = URLDecoder.decode(value, "utf-8");
            }catch (Exception e){

            }
            if (!StringUtils.isNullOrEmpty(value)) {
                return value;
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public String toString() {
        return "Chat{" +
                "command='" + command + '\'' +
                ", messageid='" + messageid + '\'' +
                ", form='" + form + '\'' +
                ", sendto='" + sendto + '\'' +
                ", message='" + message + '\'' +
                ", messagetime='" + messagetime + '\'' +
                ", type='" + type + '\'' +
                ", houseid='" + houseid + '\'' +
                ", clienttype='" + clienttype + '\'' +
                ", sendtime='" + sendtime + '\'' +
                ", state='" + state + '\'' +
                ", isComMsg='" + isComMsg + '\'' +
                ", newcount='" + newcount + '\'' +
                ", username='" + username + '\'' +
                ", tousername='" + tousername + '\'' +
                ", user_key='" + user_key + '\'' +
                ", agentId='" + agentId + '\'' +
                ", msgContent='" + msgContent + '\'' +
                ", falg='" + falg + '\'' +
                ", messagekey='" + messagekey + '\'' +
                ", dataName='" + dataName + '\'' +
                ", dataInfo='" + dataInfo + '\'' +
                ", agentname='" + agentname + '\'' +
                ", agentcity='" + agentcity + '\'' +
                ", nickname='" + nickname + '\'' +
                ", isdraft='" + isdraft + '\'' +
                ", housetitle='" + housetitle + '\'' +
                ", purpose='" + purpose + '\'' +
                ", icon='" + icon + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Chat chat = (Chat) o;
        if (!messagekey.equals(chat.messagekey)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return messagekey.hashCode();
    }

    /**
     * Each non-empty value is URL-encoded and written as "key":"value", followed by a comma; the
     * last comma is then overwritten with '}'. Example: command "chat" and message "hi there" give
     * {"command":"chat","message":"hi+there"}, in HashMap order. With no non-empty value the lone
     * '{' is overwritten, giving "}".
     */
    public String getString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        for (Map.Entry<String, String> entry : getMapFromChat().entrySet()) {
            if (!StringUtils.isNullOrEmpty(entry.getValue())) {
                sb.append("\"");
                sb.append(entry.getKey());
                sb.append("\"");
                sb.append(":");
                sb.append("\"");
                String value = entry.getValue();
                try{
                    value =  URLEncoder.encode(value, "utf-8");
                }catch (Exception e){

                }
                sb.append(value);
                sb.append("\"");
                sb.append(",");
            }
        }
        sb.setCharAt(sb.length() - 1, '}');
        System.out.println("发送的消息为===="+toString());
        return sb.toString();
    }

    /**
     * Null values may be put for the fixed keys and are dropped by getString; houseid and
     * msgContent are added only when non-empty.
     */
    public HashMap<String, String> getMapFromChat() {
        HashMap<String, String> map = new HashMap<>();
        map.put("command", command);
        map.put("form", form);
        map.put("sendto", sendto);
        map.put("clienttype", clienttype);
        map.put("message", message);
        map.put("messagekey", messagekey);
        map.put("agentname", agentname);
        map.put("agentId", agentId);
        map.put("housetitle",  housetitle );
        map.put("agentcity",  agentcity );
        map.put("type",  type );
        map.put("synctime",  synctime );
        map.put("purpose",  purpose );
        if (!StringUtils.isNullOrEmpty(houseid)){
            map.put("houseid",  houseid);
        }
        if (!StringUtils.isNullOrEmpty(msgContent)){
            map.put("msgContent",  msgContent );
        }
        return map;
    }

    /**
     * sendto must be set first because tousername is copied from it. Each call makes a new
     * messagekey, so calling it twice gives two unequal Chats. Unlike the JSON constructor, an
     * unmatched command leaves user_key unchanged.
     */
    public void dealChatForSendMessage() {
        form = ChatInit.getImusername();
        clienttype = ChatInit.getClientType();
        type = ChatInit.getUserType();
        agentname = App.getInstance().getUserInfo().getData().getName();
        messagekey = UUID.randomUUID().toString();
        isComMsg = "0";
        username = ChatInit.getImusername();
        tousername = sendto;
        sendtime = StringUtils.getDate();
        messagetime = StringUtils.getDate();
        Command c = Command.getCommand(this);
        if (c!=null){
            user_key = c.getUserkey(this);
        }

    }

    /**
     * Resolves only the sender and receiver sides; flags, keys and user_key stay as they are.
     */
    public void dealCharForSaveMessage() {
        dealSendAndForm();

    }
}
