/*
 * Builds the IM identity from App's logged-in user: getImusername and getTruename look the user up
 * on each call, while the prefix, client type and user type are constants that the other getters
 * return unchanged.
 */
package app.telvivel.comment;

import app.App;
import app.bean.LoginUserInfo;

/**
 * IM 身份信息。每次调用都从当前登录用户计算，所以重新登录后也保持正确；未登录时返回 ""。
 */
public class ChatInit {

    //IM 账号前缀，必须以 ":" 结尾（StringUtils.deleteMH 去掉第一个冒号及之前的内容）
    private static final String QIANZHUI = "oa:";

    private static final String USER_TYPE = "oa";

    private static final String CLIENT_TYPE = "pc";

    /**
     * 自己的 IM 账号：前缀 + 用户 id
     */
    public static String getImusername() {
        LoginUserInfo userInfo = App.getInstance().getUserInfo();
        if (userInfo == null) {
            return "";
        }
        // For a user whose id is 42, this yields "oa:42".
        return getQianZhui() + userInfo.getData().getId();
    }

    public static String getTruename() {
        LoginUserInfo userInfo = App.getInstance().getUserInfo();
        if (userInfo == null) {
            return "";
        }
        return userInfo.getData().getName();
    }

    public static String getQianZhui() {
        return QIANZHUI;
    }

    public static String getClientType() {
        return CLIENT_TYPE;
    }

    public static String getUserType() {
        return USER_TYPE;
    }
}
