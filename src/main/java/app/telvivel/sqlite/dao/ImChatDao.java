package app.telvivel.sqlite.dao;

import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.bean.ImContact;
import app.telvivel.sqlite.DataConnect;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contacts (im_contact) and groups (im_chat_group) of the local database. Values are bound as
 * statement parameters: DataConnect only runs SQL text, so the statements below are prepared on
 * its connection, under its lock, with the same commit and row-mapping rules as its select and
 * operate.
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
        return selectByParams(createSqlSelect(DataConnect.IMCONTACT, where.toString()), ImContact.class, params);
    }

    /**
     * Contacts whose real name, remark or IM name contains key.
     */
    public synchronized List<ImContact> searchImcontact(String key) {
        String like = "%" + key + "%";
        List<String> params = new ArrayList<>();
        params.add(like);
        params.add(like);
        params.add(like);
        String sql = createSqlSelect(DataConnect.IMCONTACT, " truename like ? or remarksname like ? or imusername like ?");
        return selectByParams(sql, ImContact.class, params);
    }

    /**
     * Replaces the stored contact with the same imusername, so a contact is never listed twice.
     */
    public synchronized void insertContact(ImContact contact) {
        List<String> params = new ArrayList<>();
        params.add(contact.imusername);
        operateByParams(createSqlDelete(DataConnect.IMCONTACT, " imusername = ?"), params);
        try {
            params = new ArrayList<>();
            String sqlInsert = createSqlInsertByParams(DataConnect.IMCONTACT, contact, params);
            operateByParams(sqlInsert, params);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public synchronized void daleteContact(String imusername) {
        List<String> params = new ArrayList<>();
        params.add(imusername);
        operateByParams(createSqlDelete(DataConnect.IMCONTACT, " imusername = ?"), params);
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
        return selectByParams(createSqlSelect(DataConnect.IMCHATGROUP, where.toString()), ImChatGroup.class, params);
    }

    /**
     * Replaces the stored group with the same serverid, so a group is never listed twice.
     */
    public synchronized void insertChatGroup(ImChatGroup group) {
        List<String> params = new ArrayList<>();
        params.add(group.serverid);
        operateByParams(createSqlDelete(DataConnect.IMCHATGROUP, " serverid = ?"), params);
        try {
            params = new ArrayList<>();
            String sqlInsert = createSqlInsertByParams(DataConnect.IMCHATGROUP, group, params);
            operateByParams(sqlInsert, params);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public synchronized void deleteChatGroup(String serverid) {
        List<String> params = new ArrayList<>();
        params.add(serverid);
        operateByParams(createSqlDelete(DataConnect.IMCHATGROUP, " serverid = ?"), params);
    }

    /**
     * Like createSqlInsert, but with a "?" per public field; the values, in the same order, are
     * added to params. Null or blank values are stored as "", as createSqlInsert does.
     */
    private String createSqlInsertByParams(String table, Object object, List<String> params) throws IllegalAccessException {
        Field[] fields = object.getClass().getFields();
        StringBuilder sqlName = new StringBuilder();
        StringBuilder sqlValue = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sqlName.append(",");
                sqlValue.append(",");
            }
            sqlName.append(fields[i].getName());
            sqlValue.append("?");
            String value = String.valueOf(fields[i].get(object));
            params.add(StringUtils.isNullOrEmpty(value) ? "" : value);
        }
        return "INSERT INTO " + table + " ( " + sqlName.toString() + " )  values ( " + sqlValue.toString() + " ) ";
    }

    /**
     * DataConnect.select with bound values: each public String, Character or Integer field is
     * filled from the column of the same name. On an error the rows read so far are returned.
     */
    private <T> List<T> selectByParams(String sql, Class<T> clazz, List<String> params) {
        LogManagerControl.ShowLog("sql-查询语句", sql);
        List<T> list = new ArrayList<>();
        DataConnect dataConnect = DataConnect.dataConnectInstance();
        synchronized (dataConnect) {
            PreparedStatement statement = null;
            ResultSet resultSet = null;
            try {
                statement = DataConnect.dataConnectInstance().getConnection().prepareStatement(sql);
                for (int i = 0; i < params.size(); i++) {
                    statement.setString(i + 1, params.get(i));
                }
                resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    T model = clazz.newInstance();
                    for (Field field : clazz.getFields()) {
                        String value = resultSet.getString(field.getName());
                        if (field.getType() == String.class) {
                            field.set(model, value);
                        } else if (field.getType() == Character.class) {
                            field.set(model, value.charAt(0));
                        } else if (field.getType() == Integer.class) {
                            field.set(model, Integer.parseInt(value));
                        }
                    }
                    list.add(model);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (resultSet != null) {
                    try {
                        resultSet.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list;
    }

    /**
     * DataConnect.operate with bound values: one committed statement, rolled back on failure.
     * Returns the number of rows changed.
     */
    private int operateByParams(String sql, List<String> params) {
        LogManagerControl.ShowLog("sql-执行语句", sql);
        int res = 0;
        DataConnect dataConnect = DataConnect.dataConnectInstance();
        synchronized (dataConnect) {
            Connection connection = null;
            PreparedStatement statement = null;
            try {
                connection = DataConnect.dataConnectInstance().getConnection();
                connection.setAutoCommit(false);
                statement = connection.prepareStatement(sql);
                for (int i = 0; i < params.size(); i++) {
                    statement.setString(i + 1, params.get(i));
                }
                res = statement.executeUpdate();
                connection.commit();
            } catch (Exception e) {
                e.printStackTrace();
                if (connection != null) {
                    try {
                        connection.rollback();
                    } catch (SQLException e1) {
                        e1.printStackTrace();
                    }
                }
            } finally {
                if (statement != null) {
                    try {
                        statement.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return res;
    }
}
