/*
 * Renders an incoming message row: the avatar at left spanning two rows, the name beside it, and
 * the text pane drawn inside a nine-patch bubble. getView builds the bubble panel during
 * construction, initLayout places the parts, and initData binds a Chat by loading the avatar and
 * the name.
 */
package app.telvivel.command.basechatitem;

import app.ixvoVo.OSCache;
import app.ui.ViewConstant;
import app.ui.widget.NinePatchImageIcon;
import app.ui.widget.RJpanel;
import app.utils.StringUtils;
import app.dalbeTor.ImageLoaderForPanelNew;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ImContact;

import java.awt.FlowLayout;

import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

public abstract class ChatItemLeftView extends BaseChatItemView {
    public ChatItemLeftView() {
        super();
    }

    public ChatItemLeftView(Chat chat) {
        super(chat);
    }

    @Override
    public JComponent getView() {
        // The bubble image is loaded from the resource folder path joined with the left-item file
        // name.
        NinePatchImageIcon bubble = new NinePatchImageIcon(getClass().getResource(ViewConstant.PIC_9PNG_RESOURCE_PATH + ViewConstant.LEFT_CHATITEM));
        textPane.setEditable(false);
        textPane.setBackgroundIcon(bubble);

        RJpanel contentRJP = new RJpanel();
        // A left-aligned FlowLayout keeps the bubble at its preferred width against the left edge.
        contentRJP.setLayout(new FlowLayout(FlowLayout.LEFT));

        contentRJP.setBackground(ViewConstant.backColor);
        contentRJP.addView(textPane);
        contentRJP.add(textPane);

        return contentRJP;
    }

    @Override
    public void initData(Chat chat) {
        mChat = chat;
        try {
            // The right-click menu listener is added again on each initData call.
            initPopupMenuListener(textPane);
            // When houseid is set, the avatar comes from chat.icon. Otherwise it comes from the
            // cached contact for tousername, and a missing contact passes an empty URL to a loader
            // that has a default image set.
            if (!StringUtils.isNullOrEmpty(chat.houseid)) {
                new ImageLoaderForPanelNew()
                        .setDefaultImage(ViewConstant.PERSONAL_SMALL_ICON, ViewConstant.SIZE_PIC_CHAT_ICON, ViewConstant.SIZE_PIC_CHAT_ICON)
                        .setImageSize(ViewConstant.SIZE_PIC_CHAT_ICON, ViewConstant.SIZE_PIC_CHAT_ICON)
                        .display(headerIcon, chat.icon);
            } else {
                ImContact imContact = OSCache.getOSCacheInstance().getChatContactCache(chat.tousername);
                new ImageLoaderForPanelNew()
                        .setDefaultImage(ViewConstant.PERSONAL_SMALL_ICON, ViewConstant.SIZE_PIC_CHAT_ICON, ViewConstant.SIZE_PIC_CHAT_ICON)
                        .setImageSize(ViewConstant.SIZE_PIC_CHAT_ICON, ViewConstant.SIZE_PIC_CHAT_ICON)
                        .display(headerIcon, imContact != null ? imContact.logourl : "");
            }

            // The name label shows agentname, not nickname.
            name.setText(chat.agentname);

        } catch (Exception e) {
            // Any exception here, including a null chat, is printed, and the row keeps its earlier
            // avatar and name.
            e.printStackTrace();
        }

    }


    @Override
    public void initLayout() {
        // Insets are 2 top, 10 left, 2 bottom and 10 right; the columns are the avatar, a 10px gap
        // and a growing column; rows grow and align to the top.
        setLayout(new MigLayout("ins 2 10 2 10", "[]10[grow]", "[grow,top]"));
        add(time, "gaptop 10,span,wrap,al center");
        add(headerIcon, "wmax pref,span 1 2");
        add(name, "wrap");
        // The failure panel goes inside the bubble panel, after textPane in its flow.
        content.add(sendFailJpanel);
        // inner caps the bubble width at the window width minus 175. Example: a width of 600 gives
        // a width of 60 min, 180 preferred and 425 max, with at least 32 height.
        int inner = ViewConstant.SIZE_CHAT_WINDOW_WIDTH - 175;
        add(content, "growy,growx,align left,gaptop 0,w 60:" + "180:" + inner + ",h 32::");
    }
}
