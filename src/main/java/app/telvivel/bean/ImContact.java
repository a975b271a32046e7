/*
 * Serializable record of one contact of the logged-in user; ChatList looks it up in the OSCache
 * contact cache by imusername to get a display name and logo for one-to-one rows.
 */
package app.telvivel.bean;

import java.io.Serializable;

public class ImContact implements Serializable {//联系人,详见数据库
    //在所有集合中 imusername为主键，myusername用来算
    public String imusername;
    public String myusername;//当前登录用户
    public String username;//联系人名字,来自通行
    public String remarksname;//昵称/备注，来自桌面
    public String truename;//联系人真实名字/去除了前缀,来自桌面
    /**
     * A primitive char, so it can't be null and an unset letter is the zero char.
     */
    public char firstletter;//联系人名字/去除了前缀的首字母缩写,来自桌面
    public String logourl;//联系人头像,来自桌面
    public String city;//来自桌面
    public String online;//来自通行
    public String contact_group_id;//来自桌面
    public String nickname;//来自桌面
    public String usertype;//来自桌面
    public String userid;//来自桌面
    public String OrgName;//来自桌面
    public String Phone;//来自桌面
    public String Officeemail;//来自桌面

    /**
     * Leaves out firstletter, online, contact_group_id, nickname, usertype and userid.
     */
    @Override
    public String toString() {
        return "ImContact{" +
                "imusername='" + imusername + '\'' +
                ", myusername='" + myusername + '\'' +
                ", username='" + username + '\'' +
                ", remarksname='" + remarksname + '\'' +
                ", truename='" + truename + '\'' +
                ", logourl='" + logourl + '\'' +
                ", city='" + city + '\'' +
                ", OrgName='" + OrgName + '\'' +
                ", Phone='" + Phone + '\'' +
                ", Officeemail='" + Officeemail + '\'' +
                '}';
    }
}
