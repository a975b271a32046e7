/*
 * Keeps chat messages in a chat table and one summary row per user_key in a chatlist table, which
 * holds the preview text in msgContent and an unread counter in newcount. When a message arrives,
 * the summary row is not patched in place. The old row is read for the values to keep, deleted,
 * and a fresh row is inserted. Every public method is synchronized on the instance, so these
 * read-delete-insert sequences do not interleave through the same ChatDao, and the insert paths
 * write the current time in milliseconds to the OSCache key updateTime.
 */
package app.telvivel.sqlite.dao;

import app.ixvoVo.OSCache;
import app.utils.Constant;
import app.utils.StringUtils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.comment.ChatInit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatDao extends BaseDao {

    public synchronized void insertToIM(ChatList chatList) {
        // Any existing summary for this user_key is looked up first so its preview text can be
        // kept.
        String sqlSelect = createSqlSelect("chatlist", " user_key = '" + escapeLiteral(chatList.user_key) + "'");
        List<ChatList> lists = select(sqlSelect, ChatList.class);
        if (lists != null && lists.size() > 0 && lists.get(0) != null) {
            // An empty incoming preview keeps the stored one instead of blanking it.
            if (StringUtils.isNullOrEmpty(chatList.msgContent)) {
                chatList.msgContent = lists.get(0).msgContent;
            }
            String sqlDelete = createSqlDelete("chatlist", " user_key = '" + escapeLiteral(chatList.user_key) + "'");
            operate(sqlDelete);
        }
        try {
            String sqlInsert = createSqlInsert("chatlist", chatList);
            operate(sqlInsert);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so updateTime is refreshed even when building or running the insert
            // fails.
            long time = new Date().getTime();
            OSCache.getOSCacheInstance().setbaseDataCache("updateTime", String.valueOf(time));
        }
    }

    //插入一条消息
    public synchronized void insertToIM(Chat chat, boolean isInsertChatTrustTable, boolean isInsertChatTable) {
        // The two flags are independent: the first rewrites the summary row, the second stores the
        // message itself, and both may run in one call.
        if (isInsertChatTrustTable) {
            String sqlSelect = createSqlSelect("chatlist", " user_key = '" + escapeLiteral(chat.user_key) + "'");
            List<ChatList> lists = select(sqlSelect, ChatList.class);
            // The unread count carries over from the stored summary, or starts at "0" when there
            // is none.
            if (lists != null && lists.size() > 0 && lists.get(0) != null) {
                chat.newcount = lists.get(0).newcount;
                String sqlDelete = createSqlDelete("chatlist", " user_key = '" + escapeLiteral(chat.user_key) + "'");
                operate(sqlDelete);
            } else {
                chat.newcount = "0";
            }

            // Only messages with isComMsg "1" raise the count, e.g. a stored "3" becomes "4"; a
            // non-numeric stored count makes Integer.valueOf throw out of this method.
            if ("1".equals(chat.isComMsg)) {
                int i = Integer.valueOf(chat.newcount) + 1;
                chat.newcount = String.valueOf(i);
            }

            try {
                ChatList chatList = new ChatList(chat);
                String sqlInsert = createSqlInsert("chatlist", chatList);
                operate(sqlInsert);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } finally {
                long time = new Date().getTime();
                OSCache.getOSCacheInstance().setbaseDataCache("updateTime", String.valueOf(time));
            }
        }

        if (isInsertChatTable) {
            try {
                // Because newcount was set on chat above, it is written to the chat row too when
                // both flags are set.
                String sqlInsert = createSqlInsert("chat", chat);
                operate(sqlInsert);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } finally {
                long time = new Date().getTime();
                OSCache.getOSCacheInstance().setbaseDataCache("updateTime", String.valueOf(time));
            }
        }
    }

    public synchronized void updateState(String userkey) {
        HashMap<String, String> map = new HashMap<>();
        // Resets the counter on the summary row and on every message row of that user_key.
        map.put("newcount", "0");
        String sql = createSqlUpdate("chatlist", " user_key = '" + escapeLiteral(userkey) + "'", map);
        operate(sql);
        sql = createSqlUpdate("chat", " user_key = '" + escapeLiteral(userkey) + "'", map);
        operate(sql);
    }

    public synchronized void updateChatListColum(String key, String colum, String value) {
        HashMap<String, String> map = new HashMap<>();
        map.put(colum, value);
        // Updates only touch rows of the imusername held by ChatInit; key is a complete SQL
        // condition supplied by the caller and joined with and.
        String where = " imusername = '" + escapeLiteral(ChatInit.getImusername()) + "' ";
        if (!StringUtils.isNullOrEmpty(key)) {
            where += " and " + key;
        }
        String sql = createSqlUpdate("chatlist", where, map);
        operate(sql);
    }

    public synchronized List<Chat> getChatMessage(Map<String, String> where) {
        if (where != null) {
            // The entry under the null key is not a column but the operator that joins the
            // conditions, defaulting to and; {null:"or", user_key:"a", form:"b"} gives
            // user_key='a' or form='b', in HashMap order.
            String logic = StringUtils.isNullOrEmpty(where.get(null)) ? "and" : where.get(null);
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : where.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Entries with an empty key or value are left out of the clause.
                if (StringUtils.isNullOrEmpty(key) || StringUtils.isNullOrEmpty(value)) continue;
                if (!StringUtils.isNullOrEmpty(sb.toString())) {
                    sb.append(" ").append(logic).append(" ");
                }
                sb.append(key).append("=").append("'").append(escapeLiteral(value)).append("'");
            }
            String sql = "select * from " + "chat" + " where " + sb.toString();
            return select(sql, Chat.class);
        } else {
            // A null map yields an empty list without querying.
            return new ArrayList<>(0);
        }
    }

    public synchronized boolean deleteOneMessage(Chat chat) {
        operate(createSqlDelete("chat", " messagekey = '" + escapeLiteral(chat.messagekey) + "'"));
        //更新ChatList的状态
        HashMap<String, String> updateMap = new HashMap<>(2, 1.0f);
        // The conversation's preview is blanked rather than replaced by an earlier message; the
        // method returns true whatever the statements did.
        updateMap.put("msgContent", "");
        String sqlUpdate = createSqlUpdate("chatlist", "user_key"
                + "= '" + escapeLiteral(chat.user_key) + "'", updateMap);
        operate(sqlUpdate);
        return true;
    }

    //撤回一条消息
    public synchronized int reCallChatMessage(Chat chat) {
        // Returns -1 for a null chat or message or any exception, 3 when the code character is
        // "0", 0 when no stored message matches, 2 when the recalled message is not the
        // conversation's latest, and 1 when the summary row was rebuilt.
        if (chat == null || chat.message == null) return -1;
        try {
            String msgkey = chat.message;
            // chat.message carries a code character followed by comma-separated parts whose last
            // part is the target messagekey, e.g. "1,x,k42" gives code "1" and key k42; an empty
            // message throws here and ends in -1.
            String code = msgkey.substring(0, 1);
            if ("0".equals(code)) return 3;
            msgkey = msgkey.substring(msgkey.lastIndexOf(",") + 1);
            // 查询该条消息
            String delTargetChatSql = "select * from " + "chat" + " where "
                    + " " + "messagekey" + "='" + escapeLiteral(msgkey)
                    + "'";
            List<Chat> delTargetChatList = select(delTargetChatSql, Chat.class);
            Chat delTarget = delTargetChatList.size() > 0 ? delTargetChatList.get(0) : null;
            if (delTarget == null) return 0;
            // The recall notice takes the addressing fields of the stored message so the rebuilt
            // summary belongs to the same conversation.
            chat.user_key = delTarget.user_key;
            chat.sendto = delTarget.sendto;
            chat.form = delTarget.form;
            chat.agentname = delTarget.agentname;
            chat.nickname = delTarget.nickname;
            chat.toTruename = delTarget.toTruename;
            chat.tousername = delTarget.tousername;
            String msg;
            if ("1".equals(chat.isComMsg)) {
                msg = chat.agentname + " 撤回了一条消息";
            } else {
                msg = "你撤回了一条消息";
            }
            // From here msgContent holds the recalled key and message the notice text; the stored
            // row keeps its key and gets the notice and the recall command.
            chat.msgContent = msgkey;
            chat.message = msg;
            // update chat set message, command
            HashMap<String, String> map = new HashMap<>(4);
            map.put("message", msg);
            map.put("command", chat.command);
            String sqlUpdate = createSqlUpdate("chat", "messagekey = '" + escapeLiteral(msgkey) + "'", map);
            operate(sqlUpdate);
            String firstSql =
                    "select * from " + "chat" + " where "
                            + " " + "user_key=" + "'"
                            + escapeLiteral(delTarget.user_key) + "'" + " order by id desc limit 1";
            List<Chat> firstList = select(firstSql, Chat.class);
            Chat firstC = firstList == null || firstList.size() == 0 ? null : firstList.get(0);
            // The summary is rebuilt only when the recalled message is the newest by id; otherwise
            // the chat row is changed but the summary keeps its old text.
            if (firstC != null && msgkey.equals(firstC.messagekey)) {
                String sqlSelect = createSqlSelect("chatlist", " user_key = '" + escapeLiteral(chat.user_key) + "'");
                List<ChatList> lists = select(sqlSelect, ChatList.class);
                if (lists != null && lists.size() > 0 && lists.get(0) != null) {
                    ChatList temp = lists.get(0);
                    // The unread count is carried over unchanged, unlike insertToIM, which may add
                    // one.
                    chat.newcount = temp.newcount;
                    String sqlDelete = createSqlDelete("chatlist", " user_key = '" + escapeLiteral(chat.user_key) + "'");
                    operate(sqlDelete);
                } else {
                    chat.newcount = "0";
                }
                try {
                    ChatList chatList = new ChatList(chat);
                    String sqlInsert = createSqlInsert("chatlist", chatList);
                    operate(sqlInsert);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                return 2;
            }
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public synchronized List<Chat> getChatList(String key, int index) {
        // The inner query takes one page of the newest rows after skipping (index - 1) pages, so
        // index is 1-based: index 1 is the latest PAGE_SIZE messages, index 2 the ones before
        // them. The outer query returns that page in ascending id order.
        String sql = "select * from "
                + " (select * from " + "chat"
                + " where "
                + " " + "user_key=" + "'" + escapeLiteral(key) + "'" + " and id < " + Integer.MAX_VALUE
                + " order by id desc limit " + Constant.PAGE_SIZE + " offset "
                + ((index - 1) * Constant.PAGE_SIZE) + ") order by id asc";
        return select(sql, Chat.class);
    }

    public synchronized List<ChatList> getAllList() {
        // Lists only the summaries of the current imusername, highest id first.
        String sql = createSqlSelect("chatlist", " "
                + "imusername = '" + escapeLiteral(ChatInit.getImusername()) + "' order by id desc ");
        return select(sql, ChatList.class);
    }

    public synchronized void deleteUserChat(String userkey) {
        // The summary row goes first, then every message of that user_key.
        String sql = createSqlDelete("chatlist", " user_key = '" + escapeLiteral(userkey) + "'");
        operate(sql);
        sql = createSqlDelete("chat", " user_key = '" + escapeLiteral(userkey) + "'");
        operate(sql);
    }

    private static String escapeLiteral(Object value) {
        // Same quoting rule as in BaseDao, whose helper is private and so not visible here.
        return String.valueOf(value).replace("'", "''");
    }
}
