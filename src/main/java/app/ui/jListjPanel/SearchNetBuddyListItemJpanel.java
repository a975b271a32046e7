/*
 * Renders a row of network search results as an avatar and a one-line summary of a
 * ChatSearchInfoUser. The width is fixed at 280 rather than SIZE_LISTVIEW_WIDTH. Each call
 * repaints the background for the selection state, rebuilds the text and sets a 32 by 32 personal
 * icon from logourl.
 */
package app.ui.jListjPanel;

import app.bean.ChatSearchInfo;
import app.ui.ViewConstant;
import app.ui.widget.CircleImageView;
import app.dalbeTor.IconUtils;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * app 搜索网络数据显示列表
 *
 */
public class SearchNetBuddyListItemJpanel extends JPanel implements ListCellRenderer {

	public int w = 280;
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

	public SearchNetBuddyListItemJpanel() {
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
		leftIcon.setPreferredSize(picSize);
		leftIcon.setSize(picSize);

		setBorder(new EmptyBorder(0, 0, 0, 0));
		setLayout(new MigLayout("insets 10 20 10 5", "[]2[grow]", "[center]"));
	}

	private void initView() {
		add(leftIcon, "w 44!,h 44!");
		add(name, "gapleft 10");
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {
		isSelect(isSelected);
		ChatSearchInfo.ChatSearchInfoUser imContact = (ChatSearchInfo.ChatSearchInfoUser) value;
		// The text reads realname - usertype/sname, so the values A, 2 and B give "A - 2/B". A
		// null field appears as the word null through string concatenation.
		name.setText(imContact.realname + " - " + imContact.usertype +"/" + imContact.sname);
		IconUtils.setImageResourceByName(leftIcon, ViewConstant.PERSONAL_SMALL_ICON,imContact.logourl,32,32);
		
		return this;
	}

	public void isSelect(boolean bol) {
		if (bol) {
			setBackground(ViewConstant.COLOR_CHAT_LIST_SELECED_BACKGROUD);
		} else {
			setBackground(ViewConstant.COLOR_CHAT_LIST_ITEM_BACKGROUD);
		}
	}
}
