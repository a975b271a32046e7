/*
 * Read-only holder for the login step-2 reply: its fields are private and have only getters, so
 * their values come from deserialisation, and unset fields read as 0 or null.
 */
package app.bean;

import java.io.Serializable;

/**
 * Reply of the dynamic-code check (login step 2): {"code":1,"data":{"token":"…","id":123}}.
 */
public class CheckDynamicCodeBean implements Serializable {
    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    /**
     * Check data for null before reading the token from it.
     */
    public DataBean getData() {
        return data;
    }

    public static class DataBean implements Serializable {
        private String token;
        private int id;

        public String getToken() {
            return token;
        }

        public int getId() {
            return id;
        }
    }
}
