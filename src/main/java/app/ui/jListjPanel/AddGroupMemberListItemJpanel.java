/*
 * Draws each row of the contact picker used when adding group members: a round avatar, the
 * contact's name and a check box, in three MigLayout columns with 10-pixel gaps. The constructor
 * runs initSelf before initView, so the layout exists before the children are added. JList reuses
 * this one instance for every row, so getListCellRendererComponent must reset the check box and
 * the name on each call.
 */
package app.ui.jListjPanel;

import app.ui.ViewConstant;
import app.ui.widget.CircleImageView;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Contacts;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * 添加群成员 （所有联系人选择）
 *
 */
public class AddGroupMemberListItemJpanel extends JPanel implements
		ListCellRenderer {

	public int w = ViewConstant.SIZE_LISTVIEW_WIDTH;
	public int h = ViewConstant.SIZE_LISTVIEW_HEIGHT;

	/**
	 * 头像
	 */
	private CircleImageView circleImageView = new CircleImageView();

	/**
	 * 标题
	 */
	private JLabel name = new JLabel();
	/**
	 * 选中标志
	 */
	private JCheckBox checkBox = new JCheckBox();

	private Dimension min;

	public AddGroupMemberListItemJpanel() {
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
		circleImageView.setPreferredSize(picSize);
		circleImageView.setSize(picSize);
		circleImageView.setMaximumSize(picSize);
		circleImageView.setMinimumSize(picSize);

		
		setBackground(ViewConstant.backColor);
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setLayout(new MigLayout("insets 0", "10[]10[grow]10[]", "[grow,center]"));
	}

	private void initView() {
		add(circleImageView);
		add(name);
		add(checkBox);
	}
	

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// The list model must hold only Contacts. Any other element throws ClassCastException, and
		// a null element throws NullPointerException on the field reads below.
		Contacts contact = (Contacts) value;
		
		
		// Either flag ticks the box. The explicit false branch matters because the shared
		// component keeps the state of the row drawn before.
		if(contact.isMemberUser) {
			checkBox.setSelected(true);
		} else if(contact.isAddMember) {
			checkBox.setSelected(true);
		} else {
			checkBox.setSelected(false);
		}
		name.setText(contact.name);
		IconUtils.setImageResourceByName(circleImageView,ViewConstant.PERSONAL_SMALL_ICON, contact.icon,44,44);
		return this;
	}

}
