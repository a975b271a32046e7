/*
 * Pulls missed one-to-one and group chat messages from the server after a stored sync time, then
 * refreshes contact details for chat-list rows that still have no display name. getAllByTime
 * registers a one-off handler for the getallbytime command before it sends that command over the
 * socket. The handler replays each message through its Command, stores it, and then launches
 * GetUserInfosTask. That task runs off the Swing event thread and fetches details through an
 * encrypted HTTP call. It caches each contact, writes names back to the chat list, and finally
 * signals the views to refresh.
 */
package app.telvivel.netty;

import app.App;
import app.HttpApi.HttpApi;
import app.ZenneVia.BaseObservableN;
import app.ZenneVia.ObserverCommandAll;
import app.ZenneVia.ViewObserver;
import app.bean.ChatLoginInfo;
import app.bean.ChatUser;
import app.bean.ChatUsers;
import app.ixvoVo.OSCache;
import app.utils.DESUtils;
import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.HistoryMessage;
import app.telvivel.bean.ImContact;
import app.telvivel.command.Command;
import app.telvivel.comment.ChatInit;
import app.telvivel.sqlite.dao.BaseDao;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.SwingWorker;

import org.json.JSONObject;

public class SyncChatHistoryMessage {

    /**
     * Single entry point; it only delegates to getAllByTime.
     */
    public void start() {
        getAllByTime();
    }

    public void getAllByTime() {
        //历史消息，调用getallbytime。

        LogManagerControl.ShowLog( "========================", "开始同步历史消息", "e");

        //如果updateTime为空,只同步好友详情
        if (StringUtils.isNullOrEmpty(OSCache.getOSCacheInstance().getbaseDataCache("updateTime"))) {
            //同步好友详情
            GetUserInfosTask getUserInfosTask = new GetUserInfosTask();
            // No history request is sent in this case, so no handler is registered and the refresh
            // task is the only work done.
            getUserInfosTask.execute();
            return;
        }
        Command command = Command.getCommand("getallbytime");
        HashMap<String, String> sendData = new HashMap<>();
        // The stored updateTime becomes synctime; the reply is matched by command name, which is
        // why the handler below is keyed on commandObj.command.
        sendData.put("synctime", String.valueOf(OSCache.getOSCacheInstance().getbaseDataCache("updateTime")));
        Chat commandObj = command.makeChat(sendData);


        // The handler is registered before the request is sent at the end of this method, so a
        // fast reply cannot arrive with nobody listening for it.
        BaseObservableN.addTeShuInstructionHandler(commandObj.command, new BaseObservableN.TeShuInstructionHandler() {
            @Override
            public void startInstruction(String commandString) {

                try {
                    // A reply that fails to parse throws into the catch below; the finally block
                    // still starts the contact refresh, so the views are refreshed even when
                    // history sync fails.
                    HistoryMessage historyMessage = new Gson().fromJson(commandString, HistoryMessage.class);

                    if (historyMessage != null && historyMessage.chatmsg_history != null && historyMessage.chatmsg_history.size() > 0) {
                        for (Chat chat : historyMessage.chatmsg_history) {

                            // Only the one-to-one list skips notice entries; the group list below
                            // replays every entry.
                            if ("notice".equals(chat.command)) {
                                continue;
                            }

                            // dealHistoryChat runs on the message before getCommand chooses a
                            // handler for it.
                            chat.dealHistoryChat();

                            Command command = Command.getCommand(chat);
                            if (command != null) {
                                command.dealChatForSocket(chat);
                                // A message is stored only when a Command matched it and its
                                // user_key is non-empty; messages with no matching Command are
                                // neither handled nor stored.
                                if (!StringUtils.isNullOrEmpty(chat.user_key))
                                    BaseDao.getChatDao().insertToIM(chat, true, true);
                            }
                        }
                    }

                    if (historyMessage != null && historyMessage.groupchatmsg_history != null && historyMessage.groupchatmsg_history.size() > 0) {
                        for (Chat chat : historyMessage.groupchatmsg_history) {

                            chat.dealHistoryChat();


                            Command command = Command.getCommand(chat);
                            if (command != null) {
                                command.dealChatForSocket(chat);
                                if (!StringUtils.isNullOrEmpty(chat.user_key))
                                    BaseDao.getChatDao().insertToIM(chat, true, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    GetUserInfosTask getUserInfosTask = new GetUserInfosTask();
                    getUserInfosTask.execute();
                }
            }

            // The end callback also starts a GetUserInfosTask, separately from the one started in
            // the finally block of startInstruction.
            @Override
            public void endInstruction(String commandString) {
                //同步经纪人详情
                GetUserInfosTask getUserInfosTask = new GetUserInfosTask();
                getUserInfosTask.execute();
            }
        });
        // Sending is the last step, after the handler is in place.
        ChatService.getInstance().sendSocketMessage(commandObj.getString());
    }


    // 异步批量获取经纪人详情
    static class GetUserInfosTask extends SwingWorker<ChatLoginInfo, Void> {
        /**
         * A new task is created for each run because a SwingWorker can execute only once.
         */
        GetUserInfosTask() {
        }

        /**
         * Runs on a background worker thread; it always returns null, and only its effects on the
         * cache and the database matter.
         */
        protected ChatLoginInfo doInBackground() throws Exception {
            LogManagerControl.ShowLog( "========================", "开始同步历史消息--调用经纪人批量详情接口", "e");

            List<ChatList> chatLists = BaseDao.getChatDao().getAllList();
            ListIterator<ChatList> iterator = chatLists.listIterator();
            // Keeps only rows whose showname and houseid are both empty and removes every other
            // row in place through the iterator, which avoids a ConcurrentModificationException.
            while (iterator.hasNext()) {
                ChatList chatList = iterator.next();
                if (StringUtils.isNullOrEmpty(chatList.showname) && StringUtils.isNullOrEmpty(chatList.houseid)) {
                    continue;
                }
                iterator.remove();
            }
            // Returning here also guards the substring below, which would get an end index of -1
            // on an empty builder.
            if (chatLists.size() == 0) {
                return null;
            }
            StringBuilder userNames = new StringBuilder();
            for (ChatList chatList : chatLists) {
                userNames.append(StringUtils.deleteMH(chatList.tousername));
                userNames.append(',');
            }
            // Drops the trailing comma: for two rows named a and b the builder holds "a,b," and
            // the value sent is "a,b".
            String dataString = userNames.substring(0,userNames.length() - 1);

            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("SoufunNames",dataString);
            dataMap.put("username","sample_user");
            dataMap.put("pwd","YOUR_PASSWORD");
            dataMap.put("token",App.getInstance().token);
            dataMap.put("resourceId",App.getInstance().getUserInfo().getData().getId()+"");
            String result_string =  new Gson().toJson(dataMap);

            Map<String,String> params = new HashMap<>();
            try {
                // If encryption fails, the exception is only printed and params stays empty, so
                // the request still goes out without the payload.
                String result = DESUtils.encrypt(result_string,"YOUR_DES_KEY");
                //OAInterEncryptPara
                params.put("OAInterEncryptPara",result);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String resultJOSN = HttpApi.postRequestByGBK("https://oajk.example/platform/app/im/UserDetailsAct.do?method=getLotUserDetail",params);

            // The encrypted field of the JSON reply is decrypted with the same key and parsed into
            // ChatUsers; a missing field or a failed call throws out of doInBackground, and done
            // still runs.
            JSONObject result = new JSONObject(resultJOSN);
            String OAInterEncrypt = result.getString("OAInterEncrypt");
            String result_login = DESUtils.decrypt(OAInterEncrypt,"YOUR_DES_KEY");

            ChatUsers model = new Gson().fromJson(result_login,ChatUsers.class);

            for (int i = 0; i < model.getData().size(); i++) {
                ImContact imContact = new ImContact();
                ChatUser imUserInfo = model.getData().get(i);
                imContact.userid = imUserInfo.SoufunId;
                imContact.username = imUserInfo.SoufunName;
                imContact.logourl = imUserInfo.LogoUrl;
                imContact.city = imUserInfo.CityName;
                imContact.truename = imUserInfo.TrueName;
                imContact.nickname = imUserInfo.TrueName;
                // The contact is cached under this prefixed IM name, built from
                // ChatInit.getQianZhui() and the returned user name.
                imContact.imusername = ChatInit.getQianZhui() + imUserInfo.SoufunName;
                IconUtils.setImageCache(imContact.logourl);
                OSCache.getOSCacheInstance().setChatContactCache(imContact.imusername,imContact);
                //同步经纪人中文名
                for (ChatList chatList : chatLists) {
                    // Rows are matched by comparing the returned name with tousername after the
                    // same deleteMH step used when the request was built; every matching row gets
                    // the true name as showname.
                    if (StringUtils.deleteMH(chatList.tousername).equals(imUserInfo.SoufunName)) {
                        // Single quotes in user_key are doubled so the value stays inside the SQL
                        // string literal: a'b becomes 'a''b'.
                        String where = " user_key = '" + String.valueOf(chatList.user_key).replace("'", "''") + "'";
                        BaseDao.getChatDao().updateChatListColum(where, "showname", imContact.truename);
                    }
                }
            }
            return null;
        }

        protected void done() {
            LogManagerControl.ShowLog( "========================", "同步历史消息结束--开始通过观察者刷新页面", "e");
            // done runs on the Swing event thread after doInBackground finishes, whether it
            // returned or threw, so the Freash signal is sent in both cases.
            ViewObserver.getInstance().setData(ObserverCommandAll.Freash);
        }
    }

}
