/*
 * Holds one entry of the contact list, built from raw fields, from a search user or from a
 * chat-list row. Entries are identified by imusername together with houseid, so the same user
 * alone and inside a group are separate entries.
 */
package app.telvivel.bean;

import app.bean.ChatSearchInfo;
import app.utils.StringUtils;

public class Contacts {
    public String type; // 类型1
    public String istop; // 是否置顶
    public String icon; // 头像
    public String name; // 用户姓名
    public String imusername; // 用户名
    public String houseid; // 房源id
    public String city;
    public String OrgName;
    public String Phone;//电话
    public String Officeemail;//邮箱
    public boolean isMemberUser;//判断是否被邀请加入群组
    public boolean isAddMember;//判断是否是 来自群成员


    /**
     * houseId, tel and email land in houseid, Phone and Officeemail; isMemberUser and isAddMember
     * stay false.
     */
    public Contacts(String type, String istop, String icon, String name,
                    String imusername, String houseId, String city, String OrgName,
                    String tel, String email) {

        this.type = type;
        this.istop = istop;
        this.icon = icon;
        this.name = name;
        this.imusername = imusername;
        houseid = houseId;
        this.city = city;
        this.OrgName = OrgName;
        Phone = tel; // 电话
        Officeemail = email; // 邮箱
    }

    /**
     * A search user always becomes a one-to-one "联系人" entry, not pinned, with empty houseid and
     * city.
     */
    public Contacts(ChatSearchInfo.ChatSearchInfoUser info) {//用用户好友数据生成联系人
        type = "联系人";
        istop = "0";
        icon = info.logourl;
        name = info.realname;
        imusername = info.imusername;
        houseid = "";
        city = "";
    }

    public Contacts(ChatList info) {//根据收到的聊天信息生成联系人列表
        // A non-empty houseid makes this a "群组" entry. Otherwise houseid is "", as in the rows
        // of the contact list, so equals() finds the same person there.
        if (!StringUtils.isNullOrEmpty(info.houseid)) {
            type = "群组";
            houseid = info.houseid;
        } else {
            type = "联系人";
            houseid = "";
        }
        istop = "0";
        icon = info.icon;
        name = info.showname;
        imusername = info.tousername;
        city = "";
    }

    public Contacts() {
    }

    /**
     * Null-safe on both fields, and hashCode mixes the same two fields, so hashed collections
     * agree with it. Null and "" differ: imusername "a" with houseid "" does not equal "a" with
     * houseid null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Contacts contacts = (Contacts) o;

        if (imusername != null ? !imusername.equals(contacts.imusername) : contacts.imusername != null) return false;
        return !(houseid != null ? !houseid.equals(contacts.houseid) : contacts.houseid != null);

    }

    @Override
    public int hashCode() {
        int result = imusername != null ? imusername.hashCode() : 0;
        result = 31 * result + (houseid != null ? houseid.hashCode() : 0);
        return result;
    }
}
