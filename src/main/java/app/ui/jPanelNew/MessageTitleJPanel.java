/*
 * Title bar of the chat window, showing the current chat's name; a group's name also gets its
 * member count and a toggle icon for the group popup. Dragging the bar moves the main frame, and
 * the minimise and close icons forward to ViewCommand. setTitle looks up the group in the cache on
 * a background thread, then updates the label on the EDT. ViewObserver's FreashJpanel command
 * re-runs setTitle with the last chat shown. isPopupShow and lastEventTime, with hideGroupPop,
 * keep the popup toggle in step.
 */
package app.ui.jPanelNew;

import app.ZenneVia.ObserverCommandAll;
import app.ZenneVia.ViewCommand;
import app.ZenneVia.ViewObserver;
import app.ixvoVo.OSCache;
import app.ui.JPopup.MainJFrame_MainJPanel_ChatJPanel_GroupJPopup;
import app.ui.ViewConstant;
import app.ui.widget.CloseIcon;
import app.ui.widget.MinIcon;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.dalbeTor.JViewUtils;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.ImChatGroup;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MessageTitleJPanel extends JPanel {

	/**
	 * Press point inside the panel, recorded on mousePressed and used as the drag origin.
	 */
	private int xx;
	private int yy;
	private JLabel titleJLabel;
	/**
	 * Whether the group popup is believed open; flipped by title clicks and cleared by
	 * hideGroupPop.
	 */
	private boolean isPopupShow;
	private Main_rightMessageJPanel rightMessageJPanel;
	private ChatList currentChatList;
	/**
	 * Time of the last hideGroupPop call; title clicks within 200 ms after it are ignored.
	 */
	long lastEventTime;

	public MessageTitleJPanel(Main_rightMessageJPanel rightMessageJPanel) {
		this.rightMessageJPanel = rightMessageJPanel;
		initSelf();
		initView();

		ViewObserver.getInstance().addObserver(new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				// Other commands fall through the switch; before any setTitle, currentChatList is
				// null and setTitle returns at once.
				ObserverCommandAll command = (ObserverCommandAll) arg;
				switch (command) {
				case FreashJpanel:
					setTitle(currentChatList);
					break;
				}

			}
		});
	}

	public void initSelf() {
		setBackground(ViewConstant.backColor);
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		addMouseListener(new MouseAdapter() {
			public void mousePressed(java.awt.event.MouseEvent e) {
				super.mousePressed(e);
				xx = e.getX();
				yy = e.getY();
			}
		});
		addMouseMotionListener(new MouseAdapter() {
			public void mouseDragged(MouseEvent e) {
				super.mouseDragged(e);
				// The offset from the press point is passed on, so the frame moves by as much as
				// the mouse moved.
				ViewCommand.getInstance().MainJFrame_new_subSetLocation(e.getX() - xx, e.getY() - yy);

			}
		});
	}

	public void initView() {
		add(Box.createHorizontalStrut(20));

		titleJLabel = new JLabel();
		titleJLabel.setHorizontalTextPosition(SwingConstants.LEFT);

		add(titleJLabel);
		add(Box.createHorizontalGlue());

		titleJLabel.setFont(ViewConstant.FONT_16);
		titleJLabel.setForeground(ViewConstant.COLOR_222222);

		MinIcon minJLabel = new MinIcon();
		CloseIcon closeJLabel = new CloseIcon();
		add(minJLabel);
		add(closeJLabel);

		closeJLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				ViewCommand.getInstance().MainJFrame_new_subClose();
			}
		});

		minJLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				ViewCommand.getInstance().MainJFrame_new_subLittle();
			}
		});
	}

	public void setTitle(final ChatList chatList) {
		if (chatList == null) {
			return;
		}
		currentChatList = chatList;
		// Clearing the label's listeners keeps repeated setTitle calls from stacking click
		// handlers; a private chat ends up with none, so its title does nothing when clicked.
		JViewUtils.removeAllListenersByJCompent(titleJLabel);
		// 判断是否是群聊天
		if (!StringUtils.isNullOrEmpty(currentChatList.houseid)) {
			// The cache lookup runs off the EDT, and only the label update is posted back to it.
			Utils.runInAsynThread(new Runnable() {

				public void run() {
					final ImChatGroup chatGroup = OSCache.getOSCacheInstance().getChatGroupCache(chatList.houseid);
					Utils.runInEDTThread(new Runnable() {
						public void run() {
							// Another chat shown meanwhile keeps its own title.
							if (currentChatList != chatList) {
								return;
							}
							if (chatGroup == null || chatGroup.count == null) {
								titleJLabel.setText(null);
								return;
							}

							// The count string is parsed as an integer; 5 gives "name (5) ", and 0
							// or less shows the name alone, with the down arrow either way.
							Integer count = Integer.valueOf(chatGroup.count);
							if (count > 0) {
								titleJLabel.setText(currentChatList.showname + " (" + Integer.valueOf(chatGroup.count) + ") ");
							} else {
								titleJLabel.setText(currentChatList.showname);
							}
							titleJLabel.setIcon(IconUtils.getImageIconResource(ViewConstant.MORE_DOWN));
						}

					});
				}
			});

			titleJLabel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					super.mouseClicked(e);
					// 防止过度点击
					if(System.currentTimeMillis()-lastEventTime<200){
						return;
					}
					if (StringUtils.isNullOrEmpty(currentChatList.houseid)) {
						return;
					}
					if (isPopupShow) {
						isPopupShow = false;
						titleJLabel.setIcon(IconUtils.getImageIconResource(ViewConstant.MORE_DOWN));

						hideGroupPop();
					} else {
						isPopupShow = true;
						titleJLabel.setIcon(IconUtils.getImageIconResource(ViewConstant.MORE_UP));

						showGroupPop(currentChatList);
					}
				}
			});

		} else {
			titleJLabel.setIcon(null);
			titleJLabel.setText(chatList.showname);
		}
	}

	public void showGroupPop(ChatList chatList) {
		// Centres a popup of width SIZE_CHAT_WINDOW_WIDTH under the bar; for example, a 600 px bar
		// and a 400 px width give x = 100, and y is the bar's height, just below it.
		int x = (this.getWidth() - ViewConstant.SIZE_CHAT_WINDOW_WIDTH) / 2;
		int y = this.getHeight();
		MainJFrame_MainJPanel_ChatJPanel_GroupJPopup mainJFrame_mainJPanel_chatJPanel_groupJPopup = new MainJFrame_MainJPanel_ChatJPanel_GroupJPopup(this, chatList, x, y);
		mainJFrame_mainJPanel_chatJPanel_groupJPopup.start();
	}

	public void hideGroupPop() {
		// Records the time that the click debounce checks, and resets the toggle and arrow so the
		// next click opens the popup.
		lastEventTime=System.currentTimeMillis();
		isPopupShow = false;
		titleJLabel.setIcon(IconUtils.getImageIconResource(ViewConstant.MORE_DOWN));
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics g2d = g.create();
		g2d.setColor(ViewConstant.COLOR_e8e8e8);

		int h = getHeight();
		int w = getWidth();

		// A 2 px light-grey band across the top and a 1 px line along the bottom edge.
		g2d.fillRect(0, 0, w, 2);
		g2d.drawLine(0, h - 1, w, h - 1);
		g2d.dispose();
	}
}
