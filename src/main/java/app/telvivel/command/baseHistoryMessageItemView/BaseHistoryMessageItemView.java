/*
 * Builds one row of a chat-history list: a day title, then the sender name and time, then a text
 * pane that holds the message body. The constructor fixes the layout, so setMainData must be
 * called afterwards. setMainData fills the shared header parts from the Chat and the previous
 * Chat, then passes the same Chat to the subclass's setData, which writes the body into textPane.
 * Whether the day title appears depends on comparing this message's time with the previous one's.
 */
package app.telvivel.command.baseHistoryMessageItemView;

import app.ui.ViewConstant;
import app.ui.widget.RJpanel;
import app.ui.widget.RTextPane;
import app.utils.StringUtils;
import app.telvivel.bean.Chat;
import app.telvivel.comment.ChatInit;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public abstract class BaseHistoryMessageItemView extends JPanel {
    public JLabel time = new JLabel();
    public JLabel name = new JLabel();
    public JLabel title = new JLabel();
    public RTextPane textPane = new RTextPane();
    Chat chat;

    public BaseHistoryMessageItemView() {
        setBackground(ViewConstant.backColor);
        // Columns are a 15px lead gap, an auto-width name column, a 10px gap and a growing column.
        // The three rows are 10px apart, and the last row grows so the body takes the spare
        // height.
        this.setLayout(new MigLayout("insets 0", "15[]10[grow]", "10[]10[]10[grow]"));
        initView();
    }

    private void initView() {
        RJpanel content = new RJpanel();
        content.setBackground(ViewConstant.backColor);
        content.setLayout(new MigLayout("insets 0", "[grow]", "[grow]"));
        content.setBorder(new EmptyBorder(0, 0, 0, 0));
        textPane.setFont(ViewConstant.FONT_14);
        textPane.setForeground(ViewConstant.COLOR_666666);
        content.addView(textPane);
        content.add(textPane, "grow");

        name.setFont(ViewConstant.FONT_12);
        name.setForeground(ViewConstant.COLOR_4b95f2);

        time.setFont(ViewConstant.FONT_12);
        time.setForeground(ViewConstant.COLOR_4b95f2);

        title.setHorizontalAlignment(SwingConstants.CENTER);
        title.setFont(ViewConstant.FONT_12);
        title.setForeground(ViewConstant.COLOR_b6b6b6);
        // "skip 1" puts the title in the second column, above the time, and "wrap" ends the first
        // row.
        add(title, "skip 1,al left,wrap,gapLeft 50");
        add(name, "");
        add(time, "align left,grow,wrap");


        // Spanning both columns lets the body sit under the name and the time together.
        add(content, "span 2 ,grow");
    }

    public void setMainData(Chat chat, Chat lastChat) {
        // With a null chat, no label changes and setData is never reached.
        if (chat == null) return;
        name.setText(chat.nickname);

        // lastChat is null for the first row, so a null previous time is passed. Element 0 of the
        // result picks whether to show the title, element 1 is the title text and element 2 is the
        // time text.
        String[] conresult = StringUtils.isSameDayForHistoryMsg(chat.messagetime, lastChat == null ? null : lastChat.messagetime);

        // The title is only set when element 0 is "0"; otherwise it keeps whatever text it already
        // had.
        if ("0".equals(conresult[0])) {
            title.setText(conresult[1]);
        }
        time.setText(conresult[2]);
        // Messages whose sender equals the logged-in user's name get dark name and time colors
        // instead of the blue set in initView.
        if (ChatInit.getImusername().equals(chat.form)) {
            time.setForeground(ViewConstant.COLOR_333333);
            name.setForeground(ViewConstant.COLOR_333333);
        }
        // This runs last, so subclasses fill the body after the header is already in place.
        setData(chat);
    }

    public abstract void setData(Chat chat);

}
