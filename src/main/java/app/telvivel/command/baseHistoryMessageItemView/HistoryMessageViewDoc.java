/*
 * Shows a fixed bracketed document placeholder; the Chat's content is ignored.
 */
package app.telvivel.command.baseHistoryMessageItemView;

import app.telvivel.bean.Chat;

public class HistoryMessageViewDoc extends BaseHistoryMessageItemView {

    @Override
    public void setData(Chat chat) {
        textPane.setText("[文档]");
    }
}
