package app.telvivel.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Body of the getallbytime_ret socket text: the missed one-to-one and group messages, filled by
 * Gson field by field (no URL decoding).
 */
public class HistoryMessage implements Serializable {
    public List<Chat> chatmsg_history;
    public List<Chat> groupchatmsg_history;
}
