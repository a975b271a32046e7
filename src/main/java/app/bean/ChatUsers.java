package app.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of getLotUserDetail: {"IsSuccess":"1","ErrMsg":"","data":[ChatUser,…]}. IsSuccess "0"
 * means an error described by ErrMsg.
 */
public class ChatUsers implements Serializable {
    public String IsSuccess;
    public String ErrMsg;
    private List<ChatUser> data;

    public List<ChatUser> getData() {
        return data;
    }
}
