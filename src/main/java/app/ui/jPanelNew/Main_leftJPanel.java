/*
 * Builds the narrow left column of the main window: a round avatar at the top, with two icon
 * labels below it that switch the main view between chat and contacts. Selection is kept in
 * msgSelected. It is shown by swapping each label's normal and pressed icons and by painting a
 * darker strip behind the selected label. The strip rectangles are derived lazily from the
 * laid-out label positions and are shared by click routing and painting. Dragging on the panel
 * moves the main window, and showMessage and showContact are registered by name with the UI
 * command manager.
 */
package app.ui.jPanelNew;

import app.App;
import app.ZenneVia.ViewCommand;
import app.ui.JDialog.UserDetailDialog;
import app.ui.ViewConstant;
import app.ui.widget.CircleImageView;
import app.uicommand.UiCommandManager;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.dalbeTor.ImageLoaderForPanelNew;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/***
 * 
 * 主界面左侧部分
 * 
 */
public class Main_leftJPanel extends JPanel {
	/**
	 * Press position in panel coordinates; each drag reports the pointer's offset from it, so the
	 * window moves by the distance the pointer has travelled.
	 */
	private int x1;
	private int y1;

	/**
	 * Chooses the strip that paintComponent highlights: true selects the chat strip, false the
	 * contacts strip.
	 */
	private boolean msgSelected = true;
	private JLabel message = new JLabel();
	private JLabel address = new JLabel();
	/**
	 * Strips the width of the left column and 45 pixels high around each label; they stay null
	 * until caculateBoundsOnce runs, and nothing is highlighted while they are null.
	 */
	private Rectangle messageBounds;
	private Rectangle addressBounds;
	private ImageIcon message_n = IconUtils
			.getImageIconResource(ViewConstant.ICON_MAIN_LEFTJPANEL_MESSAGE_N);
	private ImageIcon message_p = IconUtils
			.getImageIconResource(ViewConstant.ICON_MAIN_LEFTJPANEL_MESSAGE_P);
	private ImageIcon address_n = IconUtils
			.getImageIconResource(ViewConstant.ICON_MAIN_LEFTJPANEL_CONTACT_N);
	private ImageIcon address_p = IconUtils
			.getImageIconResource(ViewConstant.ICON_MAIN_LEFTJPANEL_CONTACT_P);

	public Main_leftJPanel() {
		//命令
		initCommand();
		// 自身
		initSelf();
		// 添加组件
		initView();
		// 初始化监听器
		initListener();
	}

	private void initSelf() {
		this.setLayout(new MigLayout("insets 10 0 0 0", "[50]"));
		this.setBackground(ViewConstant.COLOR_df3031);
		setWindowDragged();
	}

	/**
	 * The names must match the public no-argument methods showMessage and showContact below; each
	 * empty Class array stands for an empty parameter list.
	 */
	private void initCommand() {
		HashMap<String, Class[]> hashMap = new HashMap<String, Class[]>();
		hashMap.put("showMessage", new Class[] {});
		hashMap.put("showContact", new Class[] {});
		UiCommandManager.getInstance().initClassAndMethod(this, hashMap);
	}

	/***
	 * 添加组件
	 */
	private void initView() {
		// 头像
		final CircleImageView mIcon = new CircleImageView();
		Dimension headSize = new Dimension(30, 30);
		mIcon.setPreferredSize(headSize);
		mIcon.setSize(headSize);
		this.add(mIcon, "alignx center,span,wrap");
		// Any exception from loading the avatar is printed and swallowed, so construction
		// continues without it.
		try {
			new ImageLoaderForPanelNew().setDefaultImage(
					ViewConstant.PERSONAL_SMALL_ICON, 30, 30).setImageSize(30,
					30).display(mIcon,
					App.getInstance().getUserInfo().getData().getImgUrl());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		mIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				 UserDetailDialog userDetailDialog=new UserDetailDialog(App.getInstance().getUserInfo().getData().getId()+"");
				 userDetailDialog.show(mIcon,e.getX(),e.getY());

			}
		});

		message.setToolTipText("聊天");
		message.setIcon(message_n);
		this.add(message, "alignx center ,span , gaptop 20,wrap");

		address.setToolTipText("通讯录");
		address.setIcon(address_n);
		this.add(address, "alignx center ,span , gaptop 20,wrap");
	}

	private void initListener() {
		// Swing delivers a click to the deepest component with mouse listeners, so clicks on a
		// label's icon reach the label directly; this handler covers the rest of each strip and
		// forwards the event so the same label handler runs.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				caculateBoundsOnce();
				Point point = e.getPoint();
				if (messageBounds.contains(point)) {
					message.dispatchEvent(e);
				} else if (addressBounds.contains(point)) {
					address.dispatchEvent(e);
				}
			}

		});
		message.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				showMessage();
				ViewCommand.getInstance().MainJFrame_new_showMessageView();
			}
		});
		address.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Utils.updateUserUseOAStatusIgnoreResult();
				showContact();
				ViewCommand.getInstance().MainJFrame_new_showContactView();
			}
		});
	}

	private void setWindowDragged() {// 拖动主窗口
		this.addMouseListener(new MouseAdapter() {// 记录鼠标按下的位置

					@Override
					public void mousePressed(MouseEvent e) {
						x1 = e.getX();
						y1 = e.getY();
					}

				});

		this.addMouseMotionListener(new MouseAdapter() {// 拖动窗口

					@Override
					public void mouseDragged(MouseEvent e) {
						ViewCommand.getInstance()
								.MainJFrame_new_subSetLocation(e.getX() - x1,
										e.getY() - y1);
					}

				});
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The strips exist only after the first click or show call, so before that only the
		// background is painted; g.create gives a copy, so the colour change does not carry into
		// later painting.
		if (messageBounds != null && addressBounds != null) {
			Graphics graphics = g.create();
			graphics.setColor(ViewConstant.COLOR_c5191b);
			if (msgSelected)
				graphics.fillRect(messageBounds.x, messageBounds.y,
						messageBounds.width, messageBounds.height);
			else
				graphics.fillRect(addressBounds.x, addressBounds.y,
						addressBounds.width, addressBounds.height);
			graphics.dispose();
		}
	}

	private void caculateBoundsOnce() {
		// Before layout a label's bounds are all zero, which gives the address strip a y of 0; the
		// y == 0 checks then force a recalculation on a later call instead of keeping those
		// values.
		if (messageBounds == null || addressBounds == null
				|| messageBounds.y == 0 || addressBounds.y == 0) {
			Rectangle mBounds = message.getBounds();
			Rectangle aBounds = address.getBounds();
			// The split line lies midway between the bottom of the chat label and the top of the
			// contacts label: with the chat label at y 60, height 32, and the contacts label at y
			// 112, my is 92 and v is 102, so the chat strip covers y 57 to 102 and the contacts
			// strip 102 to 147.
			double my = mBounds.getY() + mBounds.getHeight();
			double v = ((aBounds.getY() + my) * 0.5);
			messageBounds = new Rectangle(0, (int) v - 45, ViewConstant.SIZE_LEFT_COLUMN_WIDTH, 45);
			addressBounds = new Rectangle(0, (int) v, ViewConstant.SIZE_LEFT_COLUMN_WIDTH, 45);
		}
	}

	/***
	 * 控件消息显示
	 */
	public void showMessage() {
		// Bounds are computed here as well because this can be invoked by command before any click
		// has created them.
		message.setIcon(message_p);
		address.setIcon(address_n);
		msgSelected = true;
		caculateBoundsOnce();
		// Only the area of both highlight strips is repainted.
		repaint(messageBounds.union(addressBounds));
	}

	/***
	 * 控件联系人显示
	 */
	public void showContact() {
		// Mirror of showMessage with the contacts label selected; the repaint region covers both
		// strips, so the old highlight is cleared while the new one is drawn.
		message.setIcon(message_n);
		address.setIcon(address_p);
		msgSelected = false;
		caculateBoundsOnce();
		repaint(messageBounds.union(addressBounds));
	}

}
