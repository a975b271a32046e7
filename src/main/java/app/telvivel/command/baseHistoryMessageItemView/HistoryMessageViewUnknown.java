/*
 * Shows a fixed bracketed unsupported-type placeholder; the Chat's content is ignored.
 */
package app.telvivel.command.baseHistoryMessageItemView;

import app.telvivel.bean.Chat;

public class HistoryMessageViewUnknown extends BaseHistoryMessageItemView {

    @Override
    public void setData(Chat chat) {
        textPane.setText("[不支持的消息类型，请登录APP查看]");
    }
}
