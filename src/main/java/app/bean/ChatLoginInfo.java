package app.bean;

import java.io.Serializable;

/**
 * Reply of the IM dispatcher: the WebSocket address and the key sent as Sec-WebSocket-Protocol
 * and used in history signatures.
 */
public class ChatLoginInfo implements Serializable {
    public String wsurl;
    public String publickey;
}
