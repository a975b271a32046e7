/*
 * Applies the shared chat look to Swing components. Each method removes borders and sets fonts and
 * colors from ViewConstant. The scroll-pane methods also install a BeautyEye vertical scroll bar
 * UI, remove horizontal scrolling and place the given component in the viewport. The methods are
 * independent of each other and change only the components passed in.
 */
package app.utils;

import app.ui.ViewConstant;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;

import org.jb2011.lnf.beautyeye.ch4_scroll.BEScrollBarUI;

/**
 *
 * @Description 样式控制
 */

public class StyleUtils {
    /***
     * 初始化聊天消息框窗口 JTextPane 滚动条样式
     * @param scrollPane
     *            消息 JScrollPane
     */
    public static void initChatScrollAndPaneStyle(JScrollPane scrollPane,
                                                  JTextPane jTextPane) {
        // The message display pane is read-only; unlike the input pane, it keeps its existing font
        // and text color.
        jTextPane.setEditable(false);
        jTextPane.setBorder(BorderFactory.createEmptyBorder());
        jTextPane.setBackground(ViewConstant.backColor);

        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        // The horizontal bar is removed here, and the NEVER policy below stops the pane from
        // asking for one, so only vertical scrolling remains.
        scrollPane.setHorizontalScrollBar(null);
        // A new BEScrollBarUI is created for each scroll bar rather than sharing one instance
        // between panes.
        scrollPane.getVerticalScrollBar().setUI(new BEScrollBarUI());
        // The text pane becomes the viewport view here, so callers do not need to add it to the
        // scroll pane themselves.
        scrollPane.setViewportView(jTextPane);
        scrollPane.setBackground(ViewConstant.backColor);
        scrollPane
                .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /***
     * 初始化聊天输入框 JTextPane 及滚动条样式
     * @param scrollPane
     *            输入框 JScrollPane
     */
    public static void initChatEditScrollAndPaneStyle(JScrollPane scrollPane,
                                                      JTextPane jTextPane) {
        // The input pane stays editable and gets the 12-point font with dark text; its scroll
        // setup matches the display pane's.
        jTextPane.setFont(ViewConstant.FONT_12);
        jTextPane.setForeground(ViewConstant.COLOR_222222);
        jTextPane.setBackground(ViewConstant.backColor);

        jTextPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        scrollPane.setHorizontalScrollBar(null);
        scrollPane.getVerticalScrollBar().setUI(new BEScrollBarUI());
        scrollPane.setViewportView(jTextPane);
        scrollPane.setBackground(ViewConstant.backColor);
        scrollPane
                .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    /**
     * 初始化消息记录标题的字体和颜色
     *
     */
    public static void initChatHistoryTitleStyle(JLabel messageHistory) {
        // History title text uses the 14-point font with a grey color.
        messageHistory.setFont(ViewConstant.FONT_14);
        messageHistory.setForeground(ViewConstant.COLOR_666666);
    }

    /***
     * 初始化聊天框中上方标题样式
     *
     ***/
    public static void initChatBoxMiddleTitleStyle(JLabel title) {
        title.setForeground(ViewConstant.COLOR_CHAT_MIDDLE_FONT);
        title.setFont(ViewConstant.FONT_12);
    }

    /***
     * 消息页面  通讯录二个界面的  JScrollPane
     * @param jScrollPane 列表所在的 JScrollPane
     * @param jList       列表
     */
    public static void initMessageAndAddressScrollPaneStyle(
            JScrollPane jScrollPane, JList jList) {
        // The list allows one selected row at a time and shares its background with the scroll
        // pane, so no gap shows below short lists.
        jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jList.setBackground(ViewConstant.COLOR_CHAT_LIST_ITEM_BACKGROUD);
        jList.setBorder(BorderFactory.createEmptyBorder());
        jList.setLayoutOrientation(JList.VERTICAL);

        jScrollPane.setBorder(BorderFactory.createEmptyBorder());
        jScrollPane.setHorizontalScrollBar(null);
        jScrollPane.getVerticalScrollBar().setUI(new BEScrollBarUI());
        jScrollPane.setViewportView(jList);
        jScrollPane.setBackground(ViewConstant.COLOR_CHAT_LIST_ITEM_BACKGROUD);
        jScrollPane
                .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }
}
