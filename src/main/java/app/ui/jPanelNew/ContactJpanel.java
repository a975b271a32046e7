/*
 * Builds the detail view for one contact: a draggable title strip with minimise and close icons, a
 * 160-pixel round avatar, the name, and a column of labelled info rows. Below these sits a button
 * that hands the contact to ViewCommand's MainJFrame_new_addContact. The constructor sets the
 * MigLayout first and then adds each child in order, each with wrap so it lands on its own row.
 * The inner title panel keeps the last press point and turns drags into offsets for
 * MainJFrame_new_subSetLocation.
 */
package app.ui.jPanelNew;

import app.ZenneVia.ViewCommand;
import app.ui.ViewConstant;
import app.ui.widget.CircleButton;
import app.ui.widget.CircleImageView;
import app.ui.widget.CloseIcon;
import app.ui.widget.MinIcon;
import app.dalbeTor.ImageLoaderForPanelNew;
import app.telvivel.bean.Contacts;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class ContactJpanel extends JPanel {
	private ContactTitleJPanel mainTitle;

	public ContactJpanel(Contacts contact) {
		initSelf();
		initView(contact);
	}

	private void initSelf() {
		setLayout(new MigLayout("insets 0","[left,grow]","[top,grow]"));
		setBackground(ViewConstant.backColor);
	}

	private void initView(Contacts contact) {
		mainTitle = new ContactTitleJPanel(contact);
		// The title bar spans the full width, sits at the top with no gap and gets a fixed height
		// equal to ViewConstant.SIZE_SEARCH_HEIGHT.
		add(mainTitle, "span,growx ,gaptop 0,gapleft 0,h " + ViewConstant.SIZE_SEARCH_HEIGHT + ",wrap");//标题bar
		
		CircleImageView headView = new CircleImageView();
		int iconSize = 160;
		try {
			// The loader is given the big personal icon as its default image and the same 160×160
			// size. Any exception is only printed, so the panel is still built, with an empty
			// avatar.
			new ImageLoaderForPanelNew().setDefaultImage(ViewConstant.PERSONAL_BIG_ICON, iconSize, iconSize)
					.setImageSize(iconSize, iconSize).display(headView, contact.icon);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The trailing ! makes 160 both the minimum and the maximum width and height, so the
		// growing column cannot stretch the round avatar.
		add(headView, "gaptop 70,wrap,al center,w "+iconSize+"!,h "+iconSize+"!");//头像
		
		JLabel name = new JLabel();
		name.setFont(ViewConstant.FONT_18);
		name.setForeground(ViewConstant.COLOR_222222);
		if (contact != null) {
			name.setText(contact.name);
		} else {
			name.setText(null);
		}
		add(name, "gaptop 24,wrap,al center");//用户名
		// The first %s is the grey field label and the second is the dark value. The two &nbsp;
		// keep a gap between them.
		final String tempplate = "<html><p><font color='#838383'>%s&nbsp;&nbsp;</font><font color='#333333'>%s</font></p></html>";

		// The info rows are stacked in a vertical BoxLayout panel so they share one left edge
		// while the whole block is centred in the MigLayout column.
		JPanel infoJpanel = new JPanel();
		infoJpanel.setBackground(ViewConstant.backColor);
		infoJpanel.setLayout(new BoxLayout(infoJpanel, BoxLayout.Y_AXIS));
		
		JLabel area = new JLabel();
		area.setFont(ViewConstant.FONT_14);
		area.setHorizontalAlignment(JLabel.LEFT);
		area.setText(String.format(tempplate, "地区", contact.city));
		
		// Each row is preceded by a 10-pixel strut, giving the region, department, email and
		// desk-phone rows even spacing.
		infoJpanel.add(Box.createVerticalStrut(10));
		infoJpanel.add(area);
		
		JLabel department = new JLabel();
		department.setFont(ViewConstant.FONT_14);
		department.setHorizontalAlignment(JLabel.LEFT);
		department.setText(String.format(tempplate, "部门", contact.OrgName));
		
		infoJpanel.add(Box.createVerticalStrut(10));
		infoJpanel.add(department);
		
		JLabel email = new JLabel();
		email.setFont(ViewConstant.FONT_14);
		email.setHorizontalAlignment(JLabel.LEFT);
		email.setText(String.format(tempplate, "邮箱", contact.Officeemail));
		
		infoJpanel.add(Box.createVerticalStrut(10));
		infoJpanel.add(email);
		
		JLabel phone = new JLabel();
		phone.setFont(ViewConstant.FONT_14);
		phone.setHorizontalAlignment(JLabel.LEFT);
		phone.setText(String.format(tempplate, "座机", contact.Phone));
		
		infoJpanel.add(Box.createVerticalStrut(10));
		infoJpanel.add(phone);
		
		add(infoJpanel, "wrap,al center");//地区、部门、邮箱、座机
		
		// The full-width spaces on each side pad the text so the round button is wider than its
		// label.
		CircleButton send = new CircleButton("　　进入聊天　　");
		send.setFont(ViewConstant.FONT_14);
		send.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				ViewCommand.getInstance().MainJFrame_new_addContact(contact);
			}
		});
		send.setBorder(new EmptyBorder(5, 10, 5, 10));
		add(send, "gaptop 100,wrap,al center");//进入聊天
		// The desk-phone row is built and added like the others, then hidden here.
		phone.setVisible(false);
	}

	public class ContactTitleJPanel extends JPanel {

		/**
		 * Point of the last mouse press, in this panel's coordinates. Each drag reports its
		 * distance from it: a press at (10,5) and a drag to (25,8) give (15,3).
		 */
		private int xx, yy;

		public ContactTitleJPanel(Contacts contact) {
			initSelf();
			initView();
		}

		public void initSelf() {
			setBackground(ViewConstant.backColor);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					super.mousePressed(e);
					xx = e.getX();
					yy = e.getY();

				}
			});
			addMouseMotionListener(new MouseAdapter() {
				@Override
				public void mouseDragged(MouseEvent e) {
					super.mouseDragged(e);
					int x = e.getX();
					int y = e.getY();
					ViewCommand.getInstance().MainJFrame_new_subSetLocation(x - xx, y - yy);
				}
			});
		}

		public void initView() {

			// The glue takes all free width, pushing the minimise and close icons to the right
			// end.
			add(Box.createHorizontalGlue());
			MinIcon minJLabel = new MinIcon();
			CloseIcon closeJLabel = new CloseIcon();
			add(minJLabel);
			add(closeJLabel);
			closeJLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					ViewCommand.getInstance().MainJFrame_new_subClose();
				}
			});

			minJLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					ViewCommand.getInstance().MainJFrame_new_subLittle();
				}
			});

		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int h = getHeight();
			int w = getWidth();
			// Drawing happens on a copy of the Graphics, so the colour change does not reach the
			// caller's Graphics. It draws a 2-pixel band across the top and a 1-pixel line along
			// the bottom row.
			Graphics graphics = g.create();
			graphics.setColor(ViewConstant.COLOR_e8e8e8);
			graphics.fillRect(0, 0, w, 2);
			graphics.drawLine(0, h - 1, w, h - 1);
			graphics.dispose();
		}
	}

}
