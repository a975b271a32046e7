/*
 * Synchronises the contact list. It sends a getbuddyV3 instruction over the chat socket, parses
 * the tab-separated reply into ImContact entries keyed by username, and compares them with the
 * contacts in the local database. A SwingWorker then deletes stale contacts and fetches details
 * for new ones from an HTTP endpoint using a DES-encrypted JSON request. It merges those details
 * with the parsed reply and stores each contact in the database and the contact cache. Group
 * synchronisation starts from both the worker's done() and the failure handler.
 */
package app.telvivel.netty;

import app.App;
import app.HttpApi.HttpApi;
import app.ZenneVia.BaseObservableN;
import app.bean.ChatLoginInfo;
import app.bean.ChatUser;
import app.bean.ChatUsers;
import app.ixvoVo.OSCache;
import app.utils.DESUtils;
import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ImContact;
import app.telvivel.command.Command;
import app.telvivel.comment.ChatInit;
import app.telvivel.sqlite.dao.BaseDao;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingWorker;

import org.json.JSONObject;

public class ChatInstructionGetBuddyService
{
    /**
     * Contacts parsed from the latest reply, keyed by imusername; written by the instruction
     * handler and read by the worker to supply remarks, online state and group for each new
     * contact.
     */
    private HashMap<String, ImContact> pairs;

    public ChatInstructionGetBuddyService()
    {

    }

    public void start()
    {
        LogManagerControl.ShowLog("========================", "开始同步联系人数据", "e");
        getUsernameContacts();
    }


    /**
     * 获取用户关系链
     */
    private void getUsernameContacts()
    {
        final Command command = Command.getCommand("getbuddyV3");
        // The instruction chat is built here; its getString() form is what gets sent on the socket
        // at the end of this method.
        Chat chat = command.makeChat(null);

        BaseObservableN.addInstructionHandler(chat, new BaseObservableN.InstructionHandler() {

            @Override
            public void startInstruction(final Chat chat)
            {
                List<String> list = new ArrayList<>();
                pairs = new HashMap<>();
                // Each tab-separated record is comma-separated: username, group id, then either
                // remarks name and online state (four or more fields) or only the online state
                // (three fields); for example "u1,g2,Bob,1" gives remarks Bob and online 1.
                String[] splist = chat.message.split("\\t");
                String[] arry = null;
                ImContact imcontact;
                for (int i = 0; i < splist.length; i++) {
                    arry = splist[i].split(",");
                    // Records with an empty username are skipped.
                    if (!StringUtils.isNullOrEmpty(arry[0])) {
                        imcontact = new ImContact();
                        imcontact.imusername = arry[0];
                        imcontact.contact_group_id = arry[1];
                        if (arry.length >= 4) {
                            // An online value of -1 is stored as 0.
                            if ("-1".equals(arry[3])) { //同步离线状态
                                imcontact.online = "0";
                            } else {
                                imcontact.online = arry[3];
                            }
                            imcontact.remarksname = arry[2];
                        } else {
                            if ("-1".equals(arry[2])) { //同步离线状态
                                imcontact.online = "0";
                            } else {
                                imcontact.online = arry[2];
                            }
                        }
                        list.add(imcontact.imusername);
                        // A repeated username overwrites its earlier entry in pairs but appears
                        // twice in list.
                        pairs.put(imcontact.imusername, imcontact);
                    }
                }

                HashMap<String, ImContact> maps = new HashMap<>();
                // Loads every local contact (empty filters) and indexes it by imusername;
                // guolvContact then consumes this map.
                List<ImContact> localContacts = BaseDao.getImChatDao().selectContact("", "");//查询本地用户
                for (ImContact imContact : localContacts) {
                    maps.put(imContact.imusername, imContact);
                }

                //把本地数据库中的用户和返回的用户对比,返回要新增和要删除的数据
                HashMap<String, ArrayList<String>> hashMap = ChatInstructionGetBuddyService.guolvContact(list, maps);

                GetBuddyTask getBuddyTask = new GetBuddyTask(hashMap);
                // Database and HTTP work runs on the worker thread, and its done() starts group
                // sync.
                getBuddyTask.execute();
            }

            @Override
            public void endInstruction(Chat chat)
            {
                // Group sync still starts on this path.
                LogManagerControl.ShowLog("========================", "开始同步联系人数据失败", "e");
                startGetGroupService();
            }
        });

        // Sent only after the handler is registered, so a handler is in place when the reply comes
        // back.
        ChatService.getInstance().sendSocketMessage(chat.getString());
    }

    //和本地数据对比,可返回要处理的两个数组。
    private static HashMap<String, ArrayList<String>> guolvContact(List<String> usernames, HashMap<String, ImContact> maps)
    {
        // addUsernames starts as a copy of the server list, and every name found locally is
        // removed from it and from maps, so maps ends up holding only the local contacts the
        // server no longer lists; for example, server [a,b,c] and local {b,d} give add [a,c] and
        // delete [d].
        ArrayList<String> addUsernames = new ArrayList<>();
        for (int i = 0; i < usernames.size(); i++) {
            addUsernames.add(usernames.get(i));
        }

        int removed = 0;    //已经移除的元素个数
        for (int j = 0; j < usernames.size(); j++) {
            String key = usernames.get(j);
            if (maps.get(key) != null) { //本地已存在的
                // Subtracting removed keeps the index aligned, because addUsernames shrinks by one
                // per removal while j walks the unchanged input list.
                addUsernames.remove(j - removed);
                removed++;
                // The caller's map is modified in place, and what remains becomes the delete list.
                maps.remove(usernames.get(j));
            }
        }

        ArrayList<String> deleteUsernames = new ArrayList<>();
        for (Map.Entry<String, ImContact> entry : maps.entrySet()) {
            deleteUsernames.add(String.valueOf(entry.getKey()));
        }

        HashMap<String, ArrayList<String>> hashMap = new HashMap<>();
        hashMap.put("add", addUsernames);
        hashMap.put("delete", deleteUsernames);

        return hashMap;
    }

    /**
     * Runs the database and HTTP part of the sync off the event thread; its result is not used,
     * and doInBackground returns null on every path.
     */
    class GetBuddyTask extends SwingWorker<ChatLoginInfo, Void>
    {
        HashMap<String, ArrayList<String>> hashMap;

        private GetBuddyTask(HashMap<String, ArrayList<String>> hashMap)
        {
            this.hashMap = hashMap;
        }

        @Override
        protected ChatLoginInfo doInBackground() throws Exception
        {
            try {
                // A failure while deleting is only printed, and the add step still goes ahead.
                try {
                    //刪除数据库多余联系人
                    if (hashMap.get("delete").size() > 0) {
                        for (int i = 0; i < hashMap.get("delete").size(); i++) {
                            BaseDao.getImChatDao().daleteContact(hashMap.get("delete").get(i));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (hashMap.get("add").size() <= 0) { //如果返回的要添加进数据库的数据没有
                    return null;
                }

                StringBuilder sb = new StringBuilder();

                ArrayList<String> stringArrayList = hashMap.get("add");
                for (String add : stringArrayList){
                    sb.append(StringUtils.deleteMH(add)).append(',');
                }
                // Names pass through StringUtils.deleteMH and are joined with commas, with the
                // final comma dropped; for example, [a,b] becomes "a,b".
                String usernames = sb.substring(0, sb.length() - 1);

                // The parameters are serialised to JSON with Gson, then DES-encrypted and sent as
                // the single OAInterEncryptPara form field.
                HashMap<String, String> map = new HashMap<>();
                map.put("SoufunNames", usernames);
                map.put("username", "YOUR_API_USERNAME");
                map.put("pwd", "YOUR_API_PASSWORD");
                // The session token and the current user's id go with each request.
                map.put("token", App.getInstance().token);
                map.put("resourceId", App.getInstance().getUserInfo().getData().getId() + "");
                String jsonData = new Gson().toJson(map);

                Map<String, String> encryptMap = new HashMap<>();
                // If encryption fails, the error is only printed and the request goes out with an
                // empty parameter map.
                try {
                    String encryptData = DESUtils.encrypt(jsonData, "YOUR_DES_KEY");

                    encryptMap.put("OAInterEncryptPara", encryptData);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                String result = HttpApi.postRequestByGBK("https://oa-api.example/platform/app/im/UserDetailsAct.do?method=getLotUserDetail", encryptMap);

                // The response JSON carries the encrypted result in OAInterEncrypt; it is
                // decrypted with the same key and parsed into ChatUsers.
                JSONObject jsonObject = new JSONObject(result);
                String oaInterEncrypt = jsonObject.getString("OAInterEncrypt");

                String result_login = DESUtils.decrypt(oaInterEncrypt, "YOUR_DES_KEY");
                ChatUsers chatUsers = new Gson().fromJson(result_login, ChatUsers.class);

                ArrayList<ImContact> imContacts = new ArrayList<>();
                // Each returned user becomes an ImContact whose imusername is the ChatInit prefix
                // plus the user name, so it can be compared with the names in add and pairs.
                if (chatUsers != null && chatUsers.getData() != null && chatUsers.getData().size() > 0) {
                    for (int i = 0; i < chatUsers.getData().size(); i++) {
                        ImContact imContact = new ImContact();

                        ChatUser user = chatUsers.getData().get(i);
                        imContact.userid = user.SoufunId;
                        imContact.username = user.SoufunName;
                        imContact.logourl = user.LogoUrl;
                        imContact.city = user.CityName;
                        imContact.truename = user.TrueName;
                        imContact.nickname = user.TrueName;
                        imContact.OrgName = user.OrgName;
                        imContact.Phone = user.Phone;
                        imContact.Officeemail = user.Officeemail;
                        imContact.imusername = ChatInit.getQianZhui() + user.SoufunName;
                        imContacts.add(imContact);
                    }
                }

                if (imContacts.size() <= hashMap.get("add").size()) { //保存未获取到详情的联系人
                    ArrayList<String> add = hashMap.get("add");
                    // For each requested name, the inner loop scans the detailed contacts and
                    // breaks on a match. Only when it reaches the last contact without a match
                    // does it store a contact built from the pairs entry alone. With no details at
                    // all the single pass stores every name that way.
                    for (int i = 0; i < add.size(); i++) {
                        for (int j = 0; j < Math.max(imContacts.size(), 1); j++) { //一个详情都没有时也走一次
                            if (imContacts.isEmpty() || !add.get(i).equals(imContacts.get(j).imusername)) {
                                if (j >= imContacts.size() - 1) {
                                    ImContact imContact = new ImContact();
                                    String usernameNotGetDetail = add.get(i);
                                    ImContact pairContact = pairs.get(usernameNotGetDetail);
                                    imContact.imusername = usernameNotGetDetail;
                                    imContact.remarksname = pairContact.remarksname;
                                    imContact.online = pairContact.online;
                                    imContact.contact_group_id = pairContact.contact_group_id;
                                    imContact.myusername = ChatInit.getImusername();
                                    imContact.city = pairContact.city;
                                    imContact.OrgName = pairContact.OrgName;
                                    imContact.Phone = pairContact.Phone;
                                    imContact.Officeemail = pairContact.Officeemail;

                                    BaseDao.getImChatDao().insertContact(imContact);
                                    IconUtils.setImageCache(imContact.logourl);
                                    OSCache.getOSCacheInstance().setChatContactCache(imContact.imusername, imContact);
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }

                // Second pass: each detailed contact is matched to its pairs entry by imusername,
                // takes the remarks, online state and group from it, and is then inserted and
                // cached.
                String usernameGetDetail = null;
                for (int i = 0; i < imContacts.size(); i++) {
                    usernameGetDetail = imContacts.get(i).imusername;
                    // When pairs is null or empty, no detailed contact is stored.
                    if (pairs == null || pairs.size() <= 0) {
                        continue;
                    }
                    for (String key : pairs.keySet()) {
                        try {
                            if (key.equals(usernameGetDetail)) {
                                ImContact imContact = imContacts.get(i);
                                ImContact contact = pairs.get(key);
                                imContact.remarksname = contact.remarksname;
                                imContact.imusername = contact.imusername;
                                imContact.online = contact.online;
                                imContact.contact_group_id = contact.contact_group_id;
                                imContact.myusername = ChatInit.getImusername();

                                BaseDao.getImChatDao().insertContact(imContact);
                                IconUtils.setImageCache(imContact.logourl);
                                OSCache.getOSCacheInstance().setChatContactCache(imContact.imusername, imContact);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure ends the work early; done() still runs and starts group sync.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void done()
        {
            // Runs on the event thread once doInBackground finishes, whether or not any contacts
            // were added.
            LogManagerControl.ShowLog("========================", "开始同步联系人数据完成", "e");
            startGetGroupService();
        }
    }

    /**
     * 同步群组资料
     */
    private void startGetGroupService()
    {
        // A new group service instance is created each time this is called.
        ChatInstructionGetGroupService chatInstructionGetGroupService = new ChatInstructionGetGroupService();
        chatInstructionGetGroupService.start();
    }
}
