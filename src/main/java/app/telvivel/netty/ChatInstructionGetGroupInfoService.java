/*
 * Refreshes one group's details. It sends getgroupinfoV2_ret with the group id as the message; the
 * reply's comma-separated fields replace the group's database row and cache entry. The view
 * observer is then told to refresh the panel.
 */
package app.telvivel.netty;

import app.ZenneVia.BaseObservableN;
import app.ZenneVia.ObserverCommandAll;
import app.ZenneVia.ViewObserver;
import app.ixvoVo.OSCache;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.command.Command;
import app.telvivel.sqlite.dao.BaseDao;

public class ChatInstructionGetGroupInfoService
{
    /**
     * Server id of the group whose details start() requests.
     */
    String houseid;

    public ChatInstructionGetGroupInfoService(String houseid)
    {
        this.houseid = houseid;
    }

    public void start()
    {
        getGroupInfo(houseid);
    }

    /**
     * 获取群/讨论组详情
     */
    private void getGroupInfo(String houseid)
    {
        final Command command = Command.getCommand("getgroupinfoV2_ret");

        Chat chat = command.makeChat(null);
        chat.message = houseid;

        BaseObservableN.addInstructionHandler(chat, new BaseObservableN.InstructionHandler() {

            @Override
            public void startInstruction(final Chat chat)
            {
                // Reply fields in order are server id, name, host agent id, logo url and member
                // count, while the description comes from msgContent; for example
                // "g1,Team,a7,logo,12" gives a count of 12.
                String[] arry = chat.message.split(",");
                ImChatGroup imChatGroup = new ImChatGroup();

                imChatGroup.serverid = arry[0];
                imChatGroup.name = arry[1];
                imChatGroup.grouphost_agentid = arry[2];
                imChatGroup.logourl = arry[3];
                imChatGroup.count = arry[4];
                imChatGroup.description = chat.msgContent;

                // Deleting before inserting replaces any existing row with the same server id.
                BaseDao.getImChatDao().deleteChatGroup(imChatGroup.serverid);

                IconUtils.setImageCache(imChatGroup.logourl);
                OSCache.getOSCacheInstance().setChatGroupCache(imChatGroup.serverid, imChatGroup);

                BaseDao.getImChatDao().insertChatGroup(imChatGroup);
                // Observers are notified only after the new row is stored.
                ViewObserver.getInstance().setData(ObserverCommandAll.FreashJpanel);
            }

            @Override
            public void endInstruction(Chat chat)
            {

            }
        });

        ChatService.getInstance().sendSocketMessage(chat.getString());
    }
}
