/*
 * Copies field values between the group-member, contact and conversation-list bean types, and
 * returns null when the source is null. Each call builds a new target object, and only the fields
 * listed in it carry across.
 */
package app.utils;

import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImChatGroupMember;
import app.telvivel.bean.ImContact;
import app.telvivel.comment.ChatInit;

public class BeanUtils {
    public static ImContact imChatGroupMember2ImConatac(ImChatGroupMember bean) {
        if (bean == null) {
            return null;
        }
        ImContact imContact = new ImContact();
        imContact.city = bean.city;
        imContact.imusername = bean.imusername;
        imContact.truename = bean.truename;
        imContact.nickname = bean.nickname;
        imContact.logourl = bean.logourl;
        imContact.userid = bean.userid;
        imContact.remarksname = bean.remarksname;
        // The owner username comes from the current chat session through ChatInit, not from the
        // member, so the result depends on who is logged in at call time.
        imContact.myusername = ChatInit.getImusername();

        // The member's chat group id is stored as the contact group id, which ties the contact to
        // the group it was taken from.
        imContact.contact_group_id = bean.chat_group_id;


        return imContact;

    }
    public static Contacts imChatGroupMember2Contacts(ImChatGroupMember bean) {
        if (bean == null) {
            return null;
        }
        Contacts contacts = new Contacts();
        // Every converted member gets type "联系人", istop "0" and an empty house id, while the icon
        // and name come from logourl and truename.
        contacts.type = "联系人";
        contacts.istop = "0";
        contacts.icon = bean.logourl;
        contacts.name = bean.truename;
        contacts.imusername = bean.imusername;
        contacts.houseid= "";
        contacts.city = bean.city;
        return contacts;
    }

    public static ImChatGroupMember imConatac2ImChatGroupMember(ImContact bean) {
        if (bean == null) {
            return null;
        }
        // The reverse copy carries no group id or owner username back, so a round trip through
        // imChatGroupMember2ImConatac drops chat_group_id.
        ImChatGroupMember imChatGroupMember = new ImChatGroupMember();
        imChatGroupMember.city = bean.city;
        imChatGroupMember.imusername = bean.imusername;
        imChatGroupMember.truename = bean.truename;
        imChatGroupMember.nickname = bean.nickname;
        imChatGroupMember.logourl = bean.logourl;
        imChatGroupMember.userid = bean.userid;
        imChatGroupMember.remarksname = bean.remarksname;
        return imChatGroupMember;

    }


}
