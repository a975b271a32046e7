package app.telvivel.bean;

import java.io.Serializable;

/**
 * A group of the logged-in user: one row of im_chat_group and the value of the group cache, keyed
 * by serverid (the server group id, equal to Chat.houseid). Every public field is a column of the
 * table; the table's own id is left out on purpose, because the insert writes every public field.
 */
public class ImChatGroup implements Serializable {//群组,详见数据库
    public String serverid;//群ID,即houseid
    public String name;//群名称
    public String logourl;//群头像
    public String myusername;//当前登录用户
    public String description;//群公告/描述
    public String count;//群人数,数字字符串
    public String grouphost_agentid;//群主
    public String num_member;
    public String notifyState;//消息提醒状态
}
