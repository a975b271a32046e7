/*
 * Renders one conversation in the message list: an avatar whose new-message flag is set through
 * setNewMsg, the display name, the message time and a preview of the last message. The avatar
 * spans two layout rows. Name and time fill the first row, and the preview fills the second at a
 * fixed 150 pixels wide and at most 30 tall. Each call sets everything because the same panel
 * draws every row.
 */
package app.ui.jListjPanel;

import app.ixvoVo.OSCache;
import app.ui.ViewConstant;
import app.ui.widget.CircleImageView;
import app.utils.StringUtils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.ImContact;
import app.telvivel.command.ChatC;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * 消息列表Jpanel 的Item项
 *
 */
public class MessageListJpanel extends JPanel implements ListCellRenderer {

	public int w = ViewConstant.SIZE_LISTVIEW_WIDTH;
	public int h = ViewConstant.SIZE_LISTVIEW_HEIGHT;

	/**
	 * 标题
	 */
	private JLabel name = new JLabel();
	/**
	 * 时间
	 */
	private JLabel msgTime = new JLabel();
	/**
	 * 最后一条消息
	 */
	private JLabel content = new JLabel();
	/**
	 * 头像
	 */
	private CircleImageView circleImageView = new CircleImageView();

	public MessageListJpanel() {
		initSelf();
		initView();
	}

	private void initSelf() {
		Dimension size = new Dimension(w, h);
		setPreferredSize(size);
		setSize(size);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setLayout(new MigLayout("insets 2", "[]10[grow]0[]", "[]"));

		name.setForeground(ViewConstant.COLOR_222222);
		name.setFont(ViewConstant.FONT_14);

		content.setFont(ViewConstant.FONT_12);
		content.setForeground(ViewConstant.COLOR_888888);
		msgTime.setForeground(ViewConstant.COLOR_c6c6c6);
		msgTime.setFont(ViewConstant.FONT_12);
	}

	private void initView() {
		add(circleImageView, "gapLeft 16,gapTop 10,w 44!,h 44!,gapBottom 10,span 1 2");
		add(name, "grow,gapTop 10");
		add(msgTime, "gapRight 10,gapTop 10,wrap");

		content.setHorizontalAlignment(SwingUtilities.LEFT);
		add(content, "gapBottom 10,span,w 150!,h ::30,gapright 20");
	}

	public void isSelect(boolean bol) {
		if (bol) {
			setBackground(ViewConstant.COLOR_e8e8e8);
		} else {
			setBackground(ViewConstant.COLOR_f2f2f2);
		}
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		isSelect(isSelected);
		
		ChatList chatList = (ChatList) value;
		
		// Without a houseid, the personal default icon is used. The chat's own icon is taken when
		// present; otherwise the logourl of the contact cached under tousername is used, or an
		// empty name when that cache entry is missing. With a houseid, the group default icon is
		// used.
		if (StringUtils.isNullOrEmpty(chatList.houseid)) {
			if(!StringUtils.isNullOrEmpty(chatList.icon)) {
				IconUtils.setImageResourceByName(circleImageView, ViewConstant.PERSONAL_SMALL_ICON,chatList.icon,44,44);
			}else {
				ImContact imContact = OSCache.getOSCacheInstance().getChatContactCache(chatList.tousername);
				String logourl = imContact != null ? imContact.logourl : "";
				IconUtils.setImageResourceByName(circleImageView, ViewConstant.PERSONAL_SMALL_ICON,logourl,44,44);
				
			}
		} else {
			IconUtils.setImageResourceByName(circleImageView, ViewConstant.GROUP_SMALL_ICON, chatList.icon,44,44);
		}
		// The flag is set only for a non-empty newcount other than "0". For example, "3" sets it,
		// while null, empty or "0" clear it.
		circleImageView.setNewMsg(!StringUtils.isNullOrEmpty(chatList.newcount) && !"0".equals(chatList.newcount));

		// Names longer than 8 characters are cut to their first 8 plus "...", so a 10-character
		// name becomes 11 characters. A null name is passed to setText as it is.
		if(!StringUtils.isNullOrEmpty(chatList.showname) && chatList.showname.length() > 8) {
			name.setText(chatList.showname.substring(0, 8) + "...");
		} else {
			name.setText(chatList.showname);
		}
		
		
		msgTime.setText(StringUtils.isSameDay(chatList.messagetime));

		// The width 150 passed here matches the preview label's fixed w 150! constraint.
		content.setText(ChatC.getChatListItemString(content, chatList.msgContent, 150));
		
		return this;
	}
}
