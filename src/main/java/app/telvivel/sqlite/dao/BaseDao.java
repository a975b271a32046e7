/*
 * Builds SQL text for the DAO subclasses and runs it through the shared DataConnect instance. The
 * create methods only assemble strings, and select and operate execute them, so a subclass first
 * builds a statement here and then passes it to one of those two. Literal values taken from
 * objects and update maps are quoted with single quotes doubled. Table names and where clauses go
 * in verbatim, so the caller must already have escaped any literals inside them.
 */
package app.telvivel.sqlite.dao;

import app.utils.StringUtils;
import app.telvivel.sqlite.DataConnect;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseDao {
    /**
     * Shared instances created when BaseDao is initialised; callers reach them through the static
     * getters below.
     */
    public static ChatDao chatDao = new ChatDao();
    public static ImChatDao imChatDao = new ImChatDao();

    public static ChatDao getChatDao() {
        return chatDao;
    }

    public static ImChatDao getImChatDao() {
        return imChatDao;
    }

    protected String createSqlInsert(String table, Object object) throws IllegalAccessException {
        // Every public field, inherited ones included, becomes a column named after the field, and
        // each value is written as a quoted text literal whatever its Java type. Names and values
        // come from the same array in one pass, so they stay aligned.
        Field[] fields = object.getClass().getFields();
        StringBuffer sqlAll = new StringBuffer();
        sqlAll.append("INSERT INTO " + table);
        StringBuffer sqlName = new StringBuffer();
        StringBuffer sqlValue = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            if (i == 0) {
                sqlName.append(fields[i].getName());
                boolean bol = StringUtils.isNullOrEmpty((String.valueOf(fields[i].get(object))));
                // Values that StringUtils reports empty are stored as an empty literal ''.
                Object obj = bol ? "" : String.valueOf(fields[i].get(object));
                sqlValue.append("'" + escapeLiteral(obj) + "'");
            } else {
                sqlName.append("," + fields[i].getName());
                boolean bol = StringUtils.isNullOrEmpty((String.valueOf(fields[i].get(object))));
                Object obj = bol ? "" : String.valueOf(fields[i].get(object));
                sqlValue.append(",'" + escapeLiteral(obj) + "'");
            }
        }
        // For fields a=1 and b="x'y" on table t the result is "INSERT INTO t ( a,b )  values (
        // '1','x''y' ) ".
        sqlAll.append("")
                .append(" ( " + sqlName.toString() + " ) ")
                .append(" values")
                .append(" ( " + sqlValue.toString() + " ) ")
                .append("");
        return sqlAll.toString();
    }

    protected String createSqlSelect(String table, String where) {
        StringBuffer sqlAll = new StringBuffer();
        sqlAll.append("select * from " + table + " where " + where);
        return sqlAll.toString();
    }

    protected String createSqlUpdate(String table, String where, HashMap<String, String> map) {
        StringBuffer sqlAll = new StringBuffer();
        StringBuffer update = new StringBuffer();
        int i = 0;
        // Entries are joined with commas in HashMap iteration order; only the values are escaped,
        // and the keys are used as column names unchanged.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (i == 0) {
                update.append((entry.getKey() + "='" + escapeLiteral(entry.getValue())) + "'");
            } else {
                update.append("," + (entry.getKey() + "='" + escapeLiteral(entry.getValue())) + "'");
            }
            i++;
        }
        sqlAll.append(" update " + table + " set " + update.toString() + " where " + where);
        return sqlAll.toString();
    }

    protected String createSqlDelete(String table, String where) {
        StringBuffer sqlAll = new StringBuffer();
        sqlAll.append("delete from " + table + " where " + where);
        return sqlAll.toString();
    }

    protected <T> List<T> select(String sql, Class<T> clazz, String... params) {
        return DataConnect.dataConnectInstance().select(sql, clazz, params);
    }

    protected int operate(String sql, String... params) {
        return DataConnect.dataConnectInstance().operate(sql, params);
    }

    private static String escapeLiteral(Object value) {
        // Doubling single quotes keeps a value inside its SQL string literal, e.g. O'Neil becomes
        // O''Neil; null becomes the text null.
        return String.valueOf(value).replace("'", "''");
    }
}
