package app.telvivel.sqlite.dao;

import app.utils.StringUtils;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.bean.ImContact;
import app.telvivel.sqlite.DataConnect;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Contacts (im_contact) and groups (im_chat_group) of the local database. Values are bound as
 * statement parameters.
 */
public class ImChatDao extends BaseDao {

    /**
     * Empty or null arguments do not filter, so ("", "") lists every contact. imusername is the
     * full IM name with prefix; contactGroupId is the contact_group_id column.
     */
    public synchronized List<ImContact> selectContact(String imusername, String contactGroupId) {
        StringBuilder where = new StringBuilder(" 1 = 1");
        List<String> params = new ArrayList<>();
        if (!StringUtils.isNullOrEmpty(imusername)) {
            where.append(" and imusername = ?");
            params.add(imusername);
        }
        if (!StringUtils.isNullOrEmpty(contactGroupId)) {
            where.append(" and contact_group_id = ?");
            params.add(contactGroupId);
        }
        return select(createSqlSelect(DataConnect.IMCONTACT, where.toString()), ImContact.class, params.toArray(new String[0]));
    }

    /**
     * Contacts whose real name, remark or IM name contains key.
     */
    public synchronized List<ImContact> searchImcontact(String key) {
        String like = "%" + key + "%";
        String sql = createSqlSelect(DataConnect.IMCONTACT, " truename like ? or remarksname like ? or imusername like ?");
        return select(sql, ImContact.class, like, like, like);
    }

    /**
     * Replaces the stored contact with the same imusername, so a contact is never listed twice.
     */
    public synchronized void insertContact(ImContact contact) {
        daleteContact(contact.imusername);
        insertByParams(DataConnect.IMCONTACT, contact);
    }

    public synchronized void daleteContact(String imusername) {
        operate(createSqlDelete(DataConnect.IMCONTACT, " imusername = ?"), imusername);
    }

    /**
     * Empty or null arguments do not filter, so ("", "") lists every group. A name key matches
     * groups whose name contains it.
     */
    public synchronized List<ImChatGroup> getListChatGroup(String serverid, String nameKey) {
        StringBuilder where = new StringBuilder(" 1 = 1");
        List<String> params = new ArrayList<>();
        if (!StringUtils.isNullOrEmpty(serverid)) {
            where.append(" and serverid = ?");
            params.add(serverid);
        }
        if (!StringUtils.isNullOrEmpty(nameKey)) {
            where.append(" and name like ?");
            params.add("%" + nameKey + "%");
        }
        return select(createSqlSelect(DataConnect.IMCHATGROUP, where.toString()), ImChatGroup.class, params.toArray(new String[0]));
    }

    /**
     * Replaces the stored group with the same serverid, so a group is never listed twice.
     */
    public synchronized void insertChatGroup(ImChatGroup group) {
        deleteChatGroup(group.serverid);
        insertByParams(DataConnect.IMCHATGROUP, group);
    }

    public synchronized void deleteChatGroup(String serverid) {
        operate(createSqlDelete(DataConnect.IMCHATGROUP, " serverid = ?"), serverid);
    }

    /**
     * Like createSqlInsert, but with a "?" per public field, bound to the field values in the same
     * order. Null or blank values are stored as "", as createSqlInsert does.
     */
    private void insertByParams(String table, Object object) {
        Field[] fields = object.getClass().getFields();
        StringBuilder sqlName = new StringBuilder();
        StringBuilder sqlValue = new StringBuilder();
        String[] params = new String[fields.length];
        try {
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    sqlName.append(",");
                    sqlValue.append(",");
                }
                sqlName.append(fields[i].getName());
                sqlValue.append("?");
                String value = String.valueOf(fields[i].get(object));
                params[i] = StringUtils.isNullOrEmpty(value) ? "" : value;
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        }
        operate("INSERT INTO " + table + " ( " + sqlName.toString() + " )  values ( " + sqlValue.toString() + " ) ", params);
    }
}
