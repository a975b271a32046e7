package app.bean;

import java.io.Serializable;

/**
 * Reply of the password check (login step 1). code 1 means success; dynamicpwd 1 asks for the
 * dynamic code, which is then verified with tempToken.
 */
public class CheckAccountBean implements Serializable {
    private int code;
    private String msg;
    private String tempToken;
    private int dynamicpwd;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getTempToken() {
        return tempToken;
    }

    public int getDynamicpwd() {
        return dynamicpwd;
    }
}
