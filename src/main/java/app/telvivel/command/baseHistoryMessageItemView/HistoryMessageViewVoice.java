/*
 * Shows a fixed bracketed voice placeholder; the Chat's content is ignored.
 */
package app.telvivel.command.baseHistoryMessageItemView;

import app.telvivel.bean.Chat;

public class HistoryMessageViewVoice extends BaseHistoryMessageItemView {

    @Override
    public void setData(Chat chat) {
        textPane.setText("[语音]");
    }
}
