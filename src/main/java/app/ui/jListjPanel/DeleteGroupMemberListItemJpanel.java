/*
 * Draws each row of the group member list used for removing members: a round avatar, the member's
 * truename and a check box, in a fixed-size MigLayout row with 10-pixel gaps. initSelf sets the
 * sizes and layout before initView adds the three children in column order. The one instance is
 * reused for every row, so each call rewrites the check box, the name and the avatar.
 */
package app.ui.jListjPanel;

import app.ui.ViewConstant;
import app.ui.widget.CircleImageView;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.ImChatGroupMember;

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
 * 删除群成员 （显示群成员中选择）
 *
 */
public class DeleteGroupMemberListItemJpanel extends JPanel implements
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

	public DeleteGroupMemberListItemJpanel() {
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
		// Every element must be an ImChatGroupMember; any other type fails the cast.
		ImChatGroupMember contact = (ImChatGroupMember) value;
		
		// The box mirrors isDelete. It is set to false explicitly so that a ticked state does not
		// carry over from the row drawn before.
		if(contact.isDelete) {
			checkBox.setSelected(true);
		} else {
			checkBox.setSelected(false);
		}
		
		name.setText(contact.truename);
		IconUtils.setImageResourceByName(circleImageView,ViewConstant.PERSONAL_SMALL_ICON, contact.logourl,44,44);
		return this;
	}

}
