/*
 * Modal dialog for picking local contacts to invite into the group chatList.houseid. On
 * construction it sends getgroupuserlist. When the reply arrives, the member names in it are
 * compared with contacts from the database, each contact is flagged as member or not, and the list
 * is filled on the event thread. Clicking a row toggles its pick flag. The button sends
 * batchInvite with the picked non-members and closes the dialog when the server answers.
 */
package app.ui.jDialogNew;

import app.App;
import app.ZenneVia.BaseObservableN;
import app.ui.ViewConstant;
import app.ui.jListjPanel.AddGroupMemberListItemJpanel;
import app.ui.widget.CircleButton;
import app.ui.widget.CustomJList;
import app.utils.StringUtils;
import app.utils.StyleUtils;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImContact;
import app.telvivel.command.Command;
import app.telvivel.netty.ChatInstructionGetGroupInfoService;
import app.telvivel.netty.ChatService;
import app.telvivel.sqlite.dao.BaseDao;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class AddGroupMemberDialog extends JDialog {
	/**
	 * Fixed size: 50 pixels wider than the message/address panel and as tall as the main window.
	 */
	public int w = ViewConstant.SIZE_MESSAGE_AND_ADDRESS_WIDTH + 50;
	public int h = ViewConstant.SIZE_MAIN_WINDOW_HEIGHT;

	JPanel mainPanel = new JPanel();

	JList<Contacts> jList;
	DefaultListModel<Contacts> listModel;

	private ChatList chatList;

	/**
	 * initView must run before initData, because the reply handler fills listModel, which initView
	 * creates.
	 */
	public AddGroupMemberDialog(JFrame jFrame, ChatList chatList) {
		super(jFrame, true);
		this.chatList = chatList;
		initSelf();
		initView();
		initData();
	}

	private void initSelf() {
		setTitle("添加成员");
		setResizable(false);
		Point location = App.getInstance().getMainWindow().getLocation();
		// Placed to the right of the main window's left edge by the dialog width plus 50, at the
		// same height.
		setLocation(new Point(location.x + w + 50, location.y));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		Dimension size = new Dimension(w, h);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		setSize(size);
		setBackground(ViewConstant.backColor);

		mainPanel.setPreferredSize(size);
		mainPanel.setMinimumSize(size);
		mainPanel.setMaximumSize(size);
		mainPanel.setSize(size);
		mainPanel.setBackground(ViewConstant.backColor);
	}

	private void initView() {
		mainPanel.setLayout(new MigLayout("insets 0", "[grow]", "[grow][30]"));

		jList = new CustomJList<Contacts>();
		listModel = new DefaultListModel<Contacts>();
		jList.setModel(listModel);
		jList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jList.setCellRenderer(new AddGroupMemberListItemJpanel());

		JScrollPane messageAndAddressScrollPane = new JScrollPane();
		StyleUtils.initMessageAndAddressScrollPaneStyle(messageAndAddressScrollPane, jList);
		mainPanel.add(messageAndAddressScrollPane, "grow,wrap");

		CircleButton button = new CircleButton("添加");
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// Uses contactsList, which is set only after the getgroupuserlist reply arrives, so
				// a click before that does nothing. Picked non-members are joined with commas, e.g.
				// "a,b"; if none are picked, an empty string is sent.
				if (contactsList == null) {
					return;
				}
				String names = "";
				for (int i = 0; i < contactsList.size(); i++) {
					if (StringUtils.isNullOrEmpty(names) && !contactsList.get(i).isMemberUser && contactsList.get(i).isAddMember) {
						names = contactsList.get(i).imusername;
					} else if (!StringUtils.isNullOrEmpty(names) && !contactsList.get(i).isMemberUser && contactsList.get(i).isAddMember) {
						names = names + "," + contactsList.get(i).imusername;
					}
				}
				// Here msgContent carries the names and message carries the group id. The
				// getgroupuserlist request in initData puts the group id in msgContent instead.
				HashMap<String, String> map = new HashMap<>();
				map.put("msgContent", names);
				map.put("message", chatList.houseid);
				Command command = Command.getCommand("batchInvite");
				Chat chat = command.makeChat(map);
				// Both callbacks close the dialog. Only startInstruction also starts a fresh fetch
				// of the group's info, so the invite shows up elsewhere.
				BaseObservableN.addInstructionHandler(chat, new BaseObservableN.InstructionHandler() {
					@Override
					public void startInstruction(Chat chat) {
						new ChatInstructionGetGroupInfoService(chatList.houseid).start();
						dispose();
					}

					@Override
					public void endInstruction(Chat chat) {
						dispose();
					}
				});
				// The handler is registered before sending, so even a fast reply finds it.
				ChatService.getInstance().sendSocketMessage(chat.getString());
			}
		});
		button.setBorder(new EmptyBorder(5, 10, 5, 10));
		mainPanel.add(button, "align center");

		add(mainPanel);

		jList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// locationToIndex gives -1 only for an empty list. Otherwise it gives the nearest
				// row, even for a click below the last one.
				int index = jList.locationToIndex(e.getPoint());
				if (index == -1) {
					return;
				}
				Contacts at = listModel.getElementAt(index);
				if (at == null) {
					return;
				}
				// The flag lives on the Contacts object, so no model event fires. The repaint
				// makes the renderer redraw the changed state.
				if (at.isAddMember) {
					at.isAddMember = false;
				} else {
					at.isAddMember = true;
				}
				jList.repaint();
			}
		});
	}

	/**
	 * Names of current group members, filled from the getgroupuserlist reply.
	 */
	private List<String> listImUserName = new ArrayList<>();
	/**
	 * Stays null until the reply arrives. The button handler relies on that to ignore early
	 * clicks.
	 */
	private List<Contacts> contactsList;

	private void initData() {
		HashMap<String, String> map = new HashMap<>();
		map.put("msgContent", chatList.houseid);
		Command command = Command.getCommand("getgroupuserlist");
		Chat chat = command.makeChat(map);
		BaseObservableN.addInstructionHandler(chat, new BaseObservableN.InstructionHandler() {
			@Override
			public void startInstruction(Chat chat) {
				// The reply holds tab-separated entries, and only the first comma field of each is
				// kept. For example, "u1,x\tu2,y" yields u1 and u2.
				String[] userItems = chat.message.split("\\t");
				for (int i = 0; i < userItems.length; i++) {
					listImUserName.add(userItems[i].split(",")[0]);
				}
				contactsList = new ArrayList<>();
				List<ImContact> contactList = BaseDao.getImChatDao().selectContact("", "");
				for (int i = 0; i < contactList.size(); i++) {
					Contacts contacts = new Contacts("联系人", "0", contactList.get(i).logourl, contactList.get(i).truename, contactList.get(i).imusername, "", contactList.get(i).city, "", "", "");
					// A contact counts as a member when its imusername appears among the names
					// from the reply.
					if (listImUserName.indexOf(contacts.imusername) > -1) {
						contacts.isMemberUser = true;
					} else {
						contacts.isMemberUser = false;
					}
					contactsList.add(contacts);
				}
				// The handler may run off the event thread, so the model update is queued onto the
				// event thread.
				Utils.runInEDTThread(new Runnable() {
					@Override
					public void run() {
						reFresh();
					}
				});
			}

			@Override
			public void endInstruction(Chat chat) {
			}
		});
		ChatService.getInstance().sendSocketMessage(chat.getString());
	}

	/**
	 * Rebuilds the model from scratch, so calling it again does not duplicate rows.
	 */
	private void reFresh() {
		listModel.clear();
		for (Contacts contact : contactsList) {
			listModel.addElement(contact);
		}
	}
}
