package app.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Reply of the fuzzy user search: {"hits":[ChatSearchInfoUser,…]}.
 */
public class ChatSearchInfo implements Serializable {
    private List<ChatSearchInfoUser> hits;

    public List<ChatSearchInfoUser> getHits() {
        return hits;
    }

    /**
     * One hit. imusername is the full IM name with prefix; username is the bare name.
     */
    public static class ChatSearchInfoUser implements Serializable {
        public String imusername;
        public String username;
        public String realname;
        public String logourl;
        public String usertype;
        public String sname;
    }
}
