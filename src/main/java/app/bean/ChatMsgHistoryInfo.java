/*
 * Serializable holder for one page of chat messages, with command, total and pageSize kept as
 * strings.
 */
package app.bean;

import app.telvivel.bean.Chat;

import java.io.Serializable;
import java.util.List;

public class ChatMsgHistoryInfo implements Serializable {
    public List<Chat> message;
    public String command;
    public String total;
    public String pageSize;
}
