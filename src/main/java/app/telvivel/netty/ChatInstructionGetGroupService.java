/*
 * Synchronises the group list, then starts history message sync. It sends getgrouplist, inserts
 * groups missing locally, deletes local groups no longer listed, and sends a getgroupinfoV2_ret
 * request for each listed group. Each detail reply overwrites that group's row and cache entry.
 * The shared counter position tracks detail requests that are still unanswered. Each handler calls
 * startHistoryMessageService, which starts SyncChatHistoryMessage only when the counter reads
 * zero.
 */
package app.telvivel.netty;

import app.ZenneVia.BaseObservableN;
import app.ixvoVo.OSCache;
import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.command.Command;
import app.telvivel.sqlite.dao.BaseDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ChatInstructionGetGroupService
{
    /**
     * Incremented before each detail request and decremented in whichever handler answers it;
     * AtomicInteger keeps each change atomic.
     */
    private volatile AtomicInteger position = new AtomicInteger(0);

    public ChatInstructionGetGroupService()
    {

    }

    public void start()
    {
        LogManagerControl.ShowLog("========================", "开始同步群组数据", "e");
        getGroups();
    }

    /**
     * 获取群组名称列表
     */
    private void getGroups()
    {
        final Command command = Command.getCommand("getgrouplist");
        Chat chat = command.makeChat(null);

        BaseObservableN.addInstructionHandler(chat, new BaseObservableN.InstructionHandler() {

            @Override
            public void startInstruction(final Chat chat)
            {
                List<String> list = new ArrayList<>();

                // Server ids of groups already stored locally, used for both the insert and the
                // delete decisions.
                List<ImChatGroup> imChatGroups = BaseDao.getImChatDao().getListChatGroup("", "");
                List<String> existChatGroupIds = new ArrayList<>();
                for (ImChatGroup imChatGroup : imChatGroups) {
                    existChatGroupIds.add(imChatGroup.serverid);
                }

                try {
                    ImChatGroup imChatGroup;
                    // message is a comma-separated list of group ids and msgContent a parallel
                    // list of notify states, with a missing state becoming an empty string; for
                    // example, ids "g1,g2" with states "1" give g1 the state 1 and g2 an empty
                    // one.
                    String[] arry = chat.message.split(",");
                    String[] state = chat.msgContent.split(",");
                    for (int i = 0; i < arry.length; i++) {
                        // Empty ids, such as those between consecutive commas, are skipped.
                        if (!StringUtils.isNullOrEmpty(arry[i])) {
                            imChatGroup = new ImChatGroup();
                            imChatGroup.serverid = arry[i];
                            imChatGroup.notifyState = i < state.length ? state[i] : "";
                            // Default name, overwritten when the detail reply for this group is
                            // stored.
                            imChatGroup.name = "群聊";
                            list.add(imChatGroup.serverid);

                            // Raised before the request goes out, so the matching decrement in its
                            // handler is already accounted for.
                            position.incrementAndGet();
                            getGroupNames(imChatGroup.serverid, imChatGroup.notifyState);

                            if (!existChatGroupIds.contains(imChatGroup.serverid)) { //数据库不存在的
                                BaseDao.getImChatDao().insertChatGroup(imChatGroup);
                            }
                        }
                    }

                    for (String existId : existChatGroupIds) {
                        if (!list.contains(existId)) { //数据库多余的
                            BaseDao.getImChatDao().deleteChatGroup(existId);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after the loop even on error. If no group was listed the counter is
                    // zero and history sync starts here; otherwise it starts here only if every
                    // detail reply has already been handled.
                    startHistoryMessageService();
                }
            }

            @Override
            public void endInstruction(Chat chat)
            {
                // The list request's failure path still tries to start history sync, subject to
                // the counter check.
                startHistoryMessageService();
            }
        });

        ChatService.getInstance().sendSocketMessage(chat.getString());
    }

    /**
     * Requests the details of one group; the notifyState taken from the list reply is kept on the
     * stored group.
     */
    public void getGroupNames(final String servied, final String notifyState)
    {
        final Command command = Command.getCommand("getgroupinfoV2_ret");
        Chat chat = command.makeChat(null);
        chat.message = servied;

        BaseObservableN.addInstructionHandler(chat, new BaseObservableN.InstructionHandler() {
            @Override
            public void startInstruction(final Chat chat)
            {
                // Decremented first, so the check at the end of this handler counts this reply as
                // answered.
                position.decrementAndGet();

                String[] arry = chat.message.split(",");
                ImChatGroup imChatGroup = new ImChatGroup();

                imChatGroup.serverid = arry[0];
                imChatGroup.name = arry[1];
                imChatGroup.grouphost_agentid = arry[2];
                imChatGroup.logourl = arry[3];
                imChatGroup.count = arry[4];
                imChatGroup.description = chat.msgContent;
                imChatGroup.notifyState = notifyState;

                // Delete then insert replaces the row written by getGroups with the full details.
                BaseDao.getImChatDao().deleteChatGroup(imChatGroup.serverid);

                IconUtils.setImageCache(imChatGroup.logourl);
                OSCache.getOSCacheInstance().setChatGroupCache(imChatGroup.serverid, imChatGroup);

                BaseDao.getImChatDao().insertChatGroup(imChatGroup);

                startHistoryMessageService();
            }

            @Override
            public void endInstruction(Chat chat)
            {
                // A failed detail request still counts as answered, so it does not hold back
                // history sync.
                position.decrementAndGet();
                startHistoryMessageService();
            }
        });

        ChatService.getInstance().sendSocketMessage(chat.getString());
    }

    /**
     * 同步历史消息
     */
    private void startHistoryMessageService()
    {
        // Calls made while detail replies are still outstanding do nothing.
        if (position.get() == 0) {
            //同步完成群组数据
            LogManagerControl.ShowLog("========================", "同步群组数据完成", "e");

            SyncChatHistoryMessage syncChatHistoryMessage = new SyncChatHistoryMessage();
            syncChatHistoryMessage.start();
        }
    }
}
