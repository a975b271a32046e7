/*
 * Plain record of one member of a chat group; ChatList turns a member into a one-to-one row using
 * its imusername, truename and logourl.
 */
package app.telvivel.bean;


public class ImChatGroupMember {//群组成员，详见数据库
    public String contact_id;
    public String chat_group_id;
    public String nickname;//备注的名字
    public String truename;//真实名字
    public String imusername;//im通信名字
    public String username;//好窝名通用户, 暂定
    public String usertype;//暂定
    public String userid;//暂定
    public String logourl;//头像
    public String city;//城市，暂定，可以删除
    public String remarksname;
    /**
     * Not printed by toString, unlike the other fields.
     */
    public boolean isDelete;

    @Override
    public String toString() {
        return "ImChatGroupMember{" +
                "contact_id='" + contact_id + '\'' +
                ", chat_group_id='" + chat_group_id + '\'' +
                ", nickname='" + nickname + '\'' +
                ", truename='" + truename + '\'' +
                ", imusername='" + imusername + '\'' +
                ", username='" + username + '\'' +
                ", usertype='" + usertype + '\'' +
                ", userid='" + userid + '\'' +
                ", logourl='" + logourl + '\'' +
                ", city='" + city + '\'' +
                ", remarksname='" + remarksname + '\'' +
                '}';
    }
}
