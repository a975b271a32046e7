/*
 * Shows the contacts screen: a search bar above a list of contacts and group chats, with a detail
 * pane to the right for the selected entry. The list model holds contact entries first and group
 * entries after them, and reFresh gives istop "1" to the first entry of each block. A ViewObserver
 * subscription keeps the model in step. A full refresh reloads both blocks from the local database
 * off the event thread, while single chat events insert or remove one buddy or group in place and
 * move the istop flag. Selecting a row rebuilds the detail pane for that entry.
 */
package app.ui.jPanelNew;

import app.ZenneVia.ObserverCommandAll;
import app.ZenneVia.ViewObserver;
import app.ui.ViewConstant;
import app.ui.jListjPanel.ContactListJpanel;
import app.utils.StyleUtils;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.bean.ImContact;
import app.telvivel.command.AddBuddy;
import app.telvivel.command.BatchInviteCreate;
import app.telvivel.command.Command;
import app.telvivel.command.DeleteBuddy;
import app.telvivel.command.ExitGroup;
import app.telvivel.sqlite.dao.BaseDao;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.miginfocom.swing.MigLayout;

/**
 * 主界面右侧部分
 */
public class Main_rightContactJPanel extends JPanel {
	private JList<Contacts> contactList;
	private DefaultListModel<Contacts> contactListModel;
	/**
	 * Last selected entry, compared by reference so the detail pane is rebuilt only when a
	 * different object is selected.
	 */
	private Contacts contact;

	/**
	 * Detail container; after construction it holds exactly one child, since every removeAll below
	 * is followed by an add.
	 */
	private JPanel mainContact;

	public Main_rightContactJPanel() {
		// 自身初始化
		inifSelf();
		// 添加组件
		initView();
		// 监听器
		ViewObserver.getInstance().addObserver(new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				// The argument is cast straight to the enum, and for chat events its object field
				// carries the Chat; any other argument type throws ClassCastException here.
				ObserverCommandAll emun = (ObserverCommandAll) arg;
				switch (emun) {
				case Freash:// 刷新联系人列表
					reFresh();
					break;
				case FreashChat:// 刷聊天列表
					Chat objChat = (Chat) emun.object;
					// The command derived from the Chat picks the edit; command types not tested
					// below leave the list unchanged.
					Command command = Command.getCommand(objChat);
					if (command instanceof BatchInviteCreate) {// 创建或加入群聊
						addNewGroup(objChat);
					} else if (command instanceof ExitGroup) {// 退出群聊天
						delecteGroupContact(objChat.houseid);
					} else if (command instanceof AddBuddy) {// 添加好友
						addNewBuddy(objChat);
					} else if (command instanceof DeleteBuddy) {// 删除好友通讯录
						deleteBuddy(objChat);
					}
					break;
				case DeleteGroupTalk:// 删除群聊
					Chat groupChat = (Chat) emun.object;
					delecteGroupContact(groupChat.houseid);
					break;
				default:
					break;
				}

			}
		});

	}

	/***
	 * 开始
	 */
	private void inifSelf() {
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setBackground(ViewConstant.backColor);
		setLayout(new MigLayout("insets 0","["+ViewConstant.SIZE_MESSAGE_AND_ADDRESS_WIDTH+"]0[grow]","["+ViewConstant.SIZE_SEARCH_HEIGHT+"]0[grow]"));//组件的间隙ltrb为0，第一行高度设为固定值
	}

	/***
	 * 添加组件
	 */
	private void initView() {
		add(new SearchTitleJPanel(), "grow");//搜索框控件

		mainContact=new JPanel(new MigLayout("insets 0","[grow]","[grow]"));//右侧外层控件
		mainContact.setBackground(ViewConstant.backColor);
		// Spanning one column and two rows puts the detail pane in the second column, beside both
		// the search bar and the list; wrap then sends the scroll pane to the cell below the
		// search bar.
		add(mainContact, "grow,span 1 2,wrap");
		// 通讯录消息列表
		contactList = new JList<Contacts>();
		contactListModel = new DefaultListModel<Contacts>();
		contactList.setModel(contactListModel);
		// 设置渲染处理器
		contactList.setCellRenderer(new ContactListJpanel());
		
		JScrollPane messageAndAddressScrollPane = new JScrollPane(contactList);
		StyleUtils.initMessageAndAddressScrollPaneStyle(
				messageAndAddressScrollPane, contactList);
		add(messageAndAddressScrollPane, "grow,h "
				+ ViewConstant.SIZE_MESSAGE_AND_ADDRESS_HEIGHT + "");// 第二行组件宽度自适应窗口的大小

		// 选择监听器
		contactList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (contactList.getSelectedValue() != null) {
					//防止点一次触发两次
					if(contact!=contactList.getSelectedValue()){
						contact = contactList.getSelectedValue();
						reFreshContanct(contact);
					}
				}
			}
		});

		createEmptyTitle();
	}

	/***
	 * 删除好友
	 */
	private void deleteBuddy(Chat chat) {
		try {
			Contacts contacts = new Contacts(new ChatList(chat));
			// 删除Jlit列表指定的行刷新
			int index = contactListModel.indexOf(contacts);
			if (index == -1) {
				return;
			} else {
				int size = contactListModel.size();
				// Removing the first row hands istop to the new first row when that row is a
				// contact, so the contact block still starts flagged.
				if (index == 0 && size > 1) {
					Contacts contactTo = contactListModel.getElementAt(1);
					if ("联系人".equals(contactTo.type)) {
						contactTo.istop = "1";
					}
				}
				contactListModel.removeElementAt(index);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/***
	 * 添加好友
	 * 
	 * @param chat
	 */
	private void addNewBuddy(Chat chat) {
		try {
			Contacts contacts = new Contacts(new ChatList(chat));
			// 判断是否已经存在Jlis列表里边
			boolean contain = contactListModel.contains(contacts);
			int size = contactListModel.size();
			// Duplicates are ignored. With a leading contact, the new buddy is inserted at
			// position 1, behind the flagged first contact; when the list is empty or starts with
			// a group there is no contact block yet, so the buddy goes first as the flagged head.
			if (contain) {
				return;
			} else {
				if (size == 0) {//防空
					contacts.istop = "1";
					contactListModel.addElement(contacts);
				} else {
					Contacts contacts1 = contactListModel.getElementAt(0);
					if ("联系人".equals(contacts1.type)) {
						contactListModel.insertElementAt(contacts, 1);
					} else {
						contacts.istop = "1";
						contactListModel.insertElementAt(contacts, 0);
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/***
	 * 添加新的群组
	 * 
	 * @param chat
	 */
	private void addNewGroup(Chat chat) {
		// 判断是否已有置顶的群组
		int size = contactListModel.getSize();
		// A group is appended with istop "1" only if no flagged group exists, so the first group
		// added to a list without groups becomes the head of its block; no duplicate check is
		// made.
		boolean contain=false;
		for (int i = 0; i < size; i++) {
			Contacts contacts = contactListModel.getElementAt(i);
			if ("群组".equals(contacts.type) && "1".equals(contacts.istop)) {
				contain=true;
				break;
			}
		}
		Contacts con=null;
		if(contain){
			con = new Contacts("群组", "0", chat.icon,
					chat.housetitle, "", chat.houseid, chat.agentcity, null,
					null,null);
		}else{
			con = new Contacts("群组", "1", chat.icon,
					chat.housetitle, "", chat.houseid, chat.agentcity, null,
					null,null);
		}
		contactListModel.addElement(con);
	}

	/***
	 * 删除指定的行群组
	 * 
	 * @param houseid
	 */
	private void delecteGroupContact(String houseid) {
		// The blank check also stops contact rows, whose houseid is "" after a refresh, from
		// matching.
		if (houseid == null || houseid.trim().length() == 0) {
			return;
		} else {
			int index = -1;
			int size = contactListModel.getSize();
			for (int i = 0; i < size; i++) {
				Contacts contacts = contactListModel.getElementAt(i);
				if (houseid.equals(contacts.houseid)) {
					index = i;
					break;
				}
			}
			//判断右侧显示的是否是当前删除的项目
			if (index >= 0) {
				Contacts contacts = contactListModel.getElementAt(index);
				// 将下一项的istop设置成1
				if ("1".equals(contacts.istop)) {
					if (index + 1 < size) {
						Contacts contacts2 = contactListModel
								.getElementAt(index + 1);
						contacts2.istop = "1";
						contactListModel.setElementAt(contacts2, index + 1);
					}
				}
				// 刷新列表
				contactListModel.removeElementAt(index);
				// If the detail pane is showing the removed group, it is replaced by an empty
				// GroupJPanel.
				if(mainContact!=null&&mainContact.getComponentCount()>=1){
					Component component=mainContact.getComponent(0);
					if(component instanceof GroupJPanel){
						GroupJPanel groupJPanel=(GroupJPanel) component;
						Contacts contact=groupJPanel.getContact();
						if(contact!=null){
							if(houseid.equals(contact.houseid)){
								mainContact.removeAll();
								JPanel contactJpanel = new GroupJPanel(
										null);
								mainContact.add(contactJpanel, "grow ,span ");
								mainContact.updateUI();
							}
						}
					}
				}
			}
		}
	}

	/***
	 * 添加一个空的标题
	 */
	private void createEmptyTitle() {
		// Adds the empty placeholder only while the pane has no child, which is the case at
		// construction.
		if (mainContact.getComponentCount() > 0)
			return;
		JPanel contactJpanel = new GroupJPanel(null);
		mainContact.add(contactJpanel, "grow ,span ");
		mainContact.updateUI();		
	}

	/***
	 * 从数据库重新加载联系人和群组列表
	 */
	private void reFresh() {
		// The database queries run on a background thread, and the model is changed only inside
		// the runInEDTThread task, since Swing models must be updated on the event dispatch
		// thread.
		Utils.runInAsynThread(new Runnable() {
			@Override
			public void run() {
				final List<Contacts> contactsList = new ArrayList<Contacts>();

				List<ImContact> contactList = BaseDao.getImChatDao()
						.selectContact("", "");

				for (int i = 0; i < contactList.size(); i++) {
					ImContact contact = contactList.get(i);
					// Index 0 of each query result gets istop "1", so each block has one flagged
					// head; contacts carry an empty houseid, and groups put serverid in that
					// position.
					if (i == 0) {
						contactsList.add(new Contacts("联系人", "1",
								contact.logourl, contact.truename,
								contact.imusername, "", contact.city,
								contact.OrgName, contact.Phone,
								contact.Officeemail));
					} else {
						contactsList.add(new Contacts("联系人", "0",
								contact.logourl, contact.truename,
								contact.imusername, "", contact.city,
								contact.OrgName, contact.Phone,
								contact.Officeemail));
					}
				}
				final List<ImChatGroup> groupsList = BaseDao.getImChatDao()
						.getListChatGroup("", "");

				for (int i = 0; i < groupsList.size(); i++) {
					ImChatGroup imChatGroup = groupsList.get(i);
					if (i == 0) {

						contactsList.add(new Contacts("群组", "1",
								imChatGroup.logourl, imChatGroup.name, "",
								imChatGroup.serverid, "", null, null, null));
					} else {
						contactsList.add(new Contacts("群组", "0",
								imChatGroup.logourl, imChatGroup.name, "",
								imChatGroup.serverid, "", null, null, null));
					}
				}
				Utils.runInEDTThread(new Runnable() {
					@Override
					public void run() {

						if (contactListModel == null || contactsList == null) {
							return;
						}

						// Clearing and refilling replaces every entry, so earlier in-place edits
						// give way to the database contents.
						contactListModel.clear();
						for (Contacts contact : contactsList) {
							contactListModel.addElement(contact);
						}
					}
				});
			}
		});

	}

	/***
	 * 刷新新的联系人
	 * 
	 * @param contact
	 */
	private void reFreshContanct(Contacts contact) {
		// 刷新右侧联系人
		mainContact.removeAll();
		// Entries typed 群组 open a GroupJPanel and all others a ContactJpanel; updateUI makes the
		// swapped child appear.
		if ("群组".equals(contact.type)) {
			GroupJPanel contactJpanel = new GroupJPanel(contact);
			mainContact.add(contactJpanel, "grow ,span ");
			mainContact.updateUI();		
		} else {
			JPanel contactJpanel = new ContactJpanel(contact);
			mainContact.add(contactJpanel, "grow ,span ");
			mainContact.updateUI();		
		}

	}

}
