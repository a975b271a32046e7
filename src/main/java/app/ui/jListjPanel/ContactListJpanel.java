/*
 * Renders a contacts list row with an optional grey header strip above the avatar and name, and
 * the strip's text comes from the contact's type. For each row, initType decides whether the strip
 * is 25 pixels tall or collapsed to zero and resizes the whole row to match. isSelect then paints
 * the background for the selection state. The layout rows are header then content, so the strip
 * spans the full width and wraps before the avatar.
 */
package app.ui.jListjPanel;

import app.ui.ViewConstant;
import app.ui.widget.CircleImageView;
import app.utils.StringUtils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Contacts;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * 通讯录列表项
 *
 */
public class ContactListJpanel extends JPanel implements ListCellRenderer {

	public int w = ViewConstant.SIZE_LISTVIEW_WIDTH;
	public int h = ViewConstant.SIZE_LISTVIEW_HEIGHT;


	/**
	 * 头像
	 */
	public CircleImageView circleImageView;

	/**
	 * 标题
	 */
	public JLabel name = new JLabel();

	/**
	 * 列表类型栏
	 */
	private JPanel typePanel = new JPanel();
	/**
	 * 列表类型
	 */
	public JLabel type = new JLabel();

	private Dimension min;
	private Dimension max;
	/**
	 * Header heights: open adds 25 pixels, so a row with a header is h + 25 tall (max), while a
	 * row without one stays at h (min).
	 */
	private Dimension typeSizeOpen;
	private Dimension typeSizeClose;

	public ContactListJpanel() {
		initSelf();
		initView();
	}
	public void isSelect(boolean bol) {
		if (bol) {
			setBackground(ViewConstant.COLOR_e8e8e8);
		} else {
			setBackground(ViewConstant.COLOR_f2f2f2);
		}
	}
	private void initSelf() {
		min = new Dimension(w, h);
		max = new Dimension(w, h + 25);
		typeSizeOpen = new Dimension(w, 25);
		typeSizeClose = new Dimension(w, 0);
		
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setLayout(new MigLayout("insets 0", "[]10[grow]",
				"[]0[grow,center]"));
		
		name.setFont(ViewConstant.FONT_14);
		name.setForeground(ViewConstant.COLOR_222222);

	}

	private void initView() {

		typePanel.setLayout(new BoxLayout(typePanel, BoxLayout.X_AXIS));
		typePanel.setBorder(new EmptyBorder(0, 0, 0, 0));
		typePanel.setBackground(Color.LIGHT_GRAY);
		typePanel.add(Box.createHorizontalStrut(15));
		typePanel.add(type);
		typePanel.add(Box.createHorizontalGlue());

		add(typePanel, "gapTop 0,span,wrap");

		circleImageView = new CircleImageView();
		Dimension size = new Dimension(44, 44);
		circleImageView.setPreferredSize(size);
		add(circleImageView, "gapLeft 20,w 44!,h 44!");
		add(name, "gapRight 10,grow");
	}



	/**
	 * Shows the header only when istop is the string "1"; a null or any other value collapses it.
	 * The text is set before the early returns, so it always updates even when the size is left
	 * alone.
	 */
	private void initType(Contacts contacts) {
		type.setText(contacts.type);
		if("1".equals(contacts.istop)) {
			// Returns early when the strip already has the wanted height, which skips the eight
			// size calls on consecutive rows of the same kind.
			if(typePanel.getPreferredSize().height == typeSizeOpen.height) {
				return ;
			}
			typePanel.setSize(typeSizeOpen);
			typePanel.setPreferredSize(typeSizeOpen);
			typePanel.setMaximumSize(typeSizeOpen);
			typePanel.setMinimumSize(typeSizeOpen);
			
			setSize(max);
			setPreferredSize(max);
			setMaximumSize(max);
			setMinimumSize(max);
		} else {
			if(typePanel.getPreferredSize().height == typeSizeClose.height) {
				return ;
			}
			typePanel.setSize(typeSizeClose);
			typePanel.setPreferredSize(typeSizeClose);
			typePanel.setMaximumSize(typeSizeClose);
			typePanel.setMinimumSize(typeSizeClose);
			
			setSize(min);
			setPreferredSize(min);
			setMaximumSize(min);
			setMinimumSize(min);
		}
	}
	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		Contacts contact = (Contacts) value;
		initType(contact);
		isSelect(isSelected);
		
		name.setText(contact.name);
		
		// A contact with no houseid gets the personal default icon; one with a houseid gets the
		// group default icon.
		if(StringUtils.isNullOrEmpty(contact.houseid)) {
			IconUtils.setImageResourceByName(circleImageView, ViewConstant.PERSONAL_SMALL_ICON, contact.icon,44,44);
		}else {
			IconUtils.setImageResourceByName(circleImageView, ViewConstant.GROUP_SMALL_ICON, contact.icon,44,44);
		}
		
		return this;
	}
}
