package app.ZenneVia;

/**
 * 命令集合
 */
public enum ObserverCommandAll {

    Freash,//刷新View

    FreashChat,//刷新聊天数据

    FreashJpanel,//刷新JPanel

    DeleteGroupTalk,//删除群聊

    AddAndSelectedMessage;//添加并返回MessageView


    /**
     * One shared payload per constant; each send overwrites the previous value.
     */
    public Object object;
}
