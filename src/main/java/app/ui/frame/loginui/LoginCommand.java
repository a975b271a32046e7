/*
 * Commands passed through LoginObserver; each constant's public object field carries a shared
 * payload.
 */
package app.ui.frame.loginui;

public enum LoginCommand {
    exit,getcode,success,


    //隐藏
    killlogintask,
    killqrtask,

    //打开登录界面的二维码登录页面
    openlogintask,
    openqrtask,

    qrlogin,

    //验证账号
    checkpwd,

    //动态密码验证
    checkcode;

    public Object object;

}
