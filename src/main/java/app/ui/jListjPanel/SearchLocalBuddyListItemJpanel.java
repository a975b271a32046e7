/*
 * Renders a row of local search results as an avatar and a name; each row is a Contacts entry that
 * may be a person or a group. The row has a fixed w by h size, insets of 10/20/10/5 and two
 * MigLayout columns. Each call sets the background for the selection state and the name, then
 * requests a 32 by 32 icon, choosing the personal or group default by whether houseid is empty.
 */
package app.ui.jListjPanel;

import app.ui.ViewConstant;
import app.ui.widget.CircleImageView;
import app.utils.StringUtils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Contacts;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * 本地好友默认显示群组列表
 *
 */
public class SearchLocalBuddyListItemJpanel extends JPanel implements ListCellRenderer {

	public int w = ViewConstant.SIZE_LISTVIEW_WIDTH;
	public int h = ViewConstant.SIZE_LISTVIEW_HEIGHT;

	/**
	 * 头像
	 */
	public CircleImageView leftIcon = new CircleImageView();
	/**
	 * 标题
	 */
	public JLabel name = new JLabel();

	private Dimension min;

	public SearchLocalBuddyListItemJpanel() {
		initSelf();
		initView();
	}

	private void initSelf() {
		min = new Dimension(w, h);
		setPreferredSize(min);
		setMinimumSize(min);
		setMaximumSize(min);
		setSize(min);

		Dimension picSize = new Dimension(44, 44);
		// The avatar slot is 44 by 44, while getListCellRendererComponent requests the image at 32
		// by 32.
		leftIcon.setPreferredSize(picSize);
		leftIcon.setSize(picSize);

		setBorder(new EmptyBorder(0, 0, 0, 0));
		setLayout(new MigLayout("insets 10 20 10 5", "[]10[grow]", "[center]"));
	}

	private void initView() {
		add(leftIcon);
		add(name, "gapleft 10");
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		isSelect(isSelected);
		Contacts imContact = (Contacts) value;
		name.setText(imContact.name);
		if(StringUtils.isNullOrEmpty(imContact.houseid)) {
			IconUtils.setImageResourceByName(leftIcon,ViewConstant.PERSONAL_SMALL_ICON,imContact.icon,32,32);
		}else {
			IconUtils.setImageResourceByName(leftIcon, ViewConstant.GROUP_SMALL_ICON,imContact.icon,32,32);
		}
		return this;
	}

	public void isSelect(boolean bol) {
		if (bol) {
			// Compares by reference and returns early when the background is already that same
			// Color object, which skips a redundant setBackground.
			if (getBackground() == ViewConstant.COLOR_CHAT_LIST_SELECED_BACKGROUD) {
				return;
			}
			setBackground(ViewConstant.COLOR_CHAT_LIST_SELECED_BACKGROUD);
		} else {
			if (getBackground() == ViewConstant.COLOR_CHAT_LIST_ITEM_BACKGROUD) {
				return;
			}
			setBackground(ViewConstant.COLOR_CHAT_LIST_ITEM_BACKGROUD);
		}
	}
}
