/*
 * Runs the message tab: a list of conversations on the left and the open conversation on the
 * right, with one chat panel cached per user_key in mainChatJPanelMap. Events from ViewObserver
 * reload the list, move updated conversations to the top, apply recalls and delete group
 * conversations. Selecting a row clears its unread count and shows that conversation through
 * addMainChatJPanel. The inner MainChatJPanel draws stored history and holds the input area, and
 * it passes outgoing messages back to sendChat, which fills in addressing, stores and sends them,
 * then refreshes the list. Database reads and writes mostly run through Utils.runInAsynThread, and
 * model updates go back through Utils.runInEDTThread.
 */
package app.ui.jPanelNew;

import app.ZenneVia.ObserverCommandAll;
import app.ZenneVia.ViewCommand;
import app.ZenneVia.ViewObserver;
import app.ui.JPopup.EditAndSendFormJPopup;
import app.ui.ViewConstant;
import app.ui.interf.BaseMenuItemsPopup;
import app.ui.jListjPanel.MessageListJpanel;
import app.ui.widget.CustomJList;
import app.ui.widget.JIMSendTextPane;
import app.ui.widget.SendButton;
import app.ui.widget.emoji.EmojiIcon;
import app.ui.widget.emoji.EmojiPopUpUI;
import app.uicommand.UiCommandManager;
import app.utils.ChatJTextPaneUtils;
import app.utils.ChatURLParserSwingWorker;
import app.utils.EditJTexpPaneUtils;
import app.utils.FileUploadUtils;
import app.utils.ImageUploadSwingWorker;
import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.utils.StyleUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.ImChatGroupMember;
import app.telvivel.command.Command;
import app.telvivel.command.DeleteBuddy;
import app.telvivel.command.ExitGroup;
import app.telvivel.command.GroupError;
import app.telvivel.command.ReCallC;
import app.telvivel.command.basechatitem.BaseChatItemView;
import app.telvivel.comment.ChatInit;
import app.telvivel.netty.ChatService;
import app.telvivel.sqlite.dao.BaseDao;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

public class Main_rightMessageJPanel extends JPanel {
	/**
	 * Rows shown by chatJList. They must stay in the same order as chatLists, because
	 * reFreshMessageAndSelected finds an index in chatLists and uses it to read and replace
	 * entries in this model.
	 */
	DefaultListModel<ChatList> chatListModel;
	JList<ChatList> chatJList = new CustomJList<>();
	/**
	 * Stays null until the first reFresh finishes on the EDT. indexOf and remove on it go through
	 * ChatList equality.
	 */
	private List<ChatList> chatLists;
	/**
	 * The conversation whose panel is shown. It is null before any selection and after that
	 * conversation is deleted, and sendChat does nothing while it is null.
	 */
	private ChatList currentSelectChatListBean;
	private MainChatJPanel currentMainChatJPanel;
	/**
	 * Keeps each conversation's panel so that selecting it again reuses the rendered history, and
	 * so that new messages are appended even while another conversation is shown.
	 */
	private HashMap<String, MainChatJPanel> mainChatJPanelMap = new HashMap<>();
	private MessageTitleJPanel messageTitleJPanel = new MessageTitleJPanel(this);

	public Main_rightMessageJPanel() {
		initCommand();
		inifSelf();
		initView();
		// Every event argument is cast to ObserverCommandAll, and any payload comes from its
		// object field. A different argument type would throw ClassCastException here.
		ViewObserver.getInstance().addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				ObserverCommandAll emun = (ObserverCommandAll) arg;
				switch (emun) {
				case Freash:
					reFresh();
					break;
				case FreashChat:
					Chat freashChat = (Chat) emun.object;
					// The command type is taken from the chat. A recall edits the preview and the
					// shown message, an exit-group deletes the conversation, group errors and
					// buddy deletions are ignored, and anything else counts as a new message that
					// keeps the current selection.
					Command command = Command.getCommand(freashChat);
					if (command instanceof ReCallC) {
						subReCallMessage(freashChat);
					} else if (command instanceof ExitGroup) {
						deleteGroupTalk(freashChat);
					} else if (command instanceof GroupError) {
						// group_error 时不更新 暂无操作
					}else if (command instanceof  DeleteBuddy){
						//删除好友 暂无操作
					} else {
						reFreshMessageAndSelected(freashChat, false);
					}
					break;
				case AddAndSelectedMessage:
					Chat msgChat = (Chat) emun.object;
					// Same update as a normal message, but the moved conversation is then selected
					// and opened.
					reFreshMessageAndSelected(msgChat, true);
					break;
				case DeleteGroupTalk:
					Chat delGroupChat = (Chat) emun.object;
					deleteGroupTalk(delGroupChat);
					break;
				default:
					break;
				}
			}
		});
	}

	public void initCommand() {
		HashMap<String, Class[]> hashMap = new HashMap<>();
		UiCommandManager.getInstance().initClassAndMethod(this, hashMap);
	}

	public void inifSelf() {
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setBackground(ViewConstant.backColor);
		// Two columns (fixed list width, then growing content) and two rows (search height, then
		// growing). The search panel and the title panel fill the first row, and the list and the
		// chat panel fill the second.
		setLayout(new MigLayout("insets 0", "[" + ViewConstant.SIZE_MESSAGE_AND_ADDRESS_WIDTH + "]0[grow]",
				"[" + ViewConstant.SIZE_SEARCH_HEIGHT + "]0[grow]"));
	}

	public void initView() {
		add(new SearchTitleJPanel(), "grow");
		add(messageTitleJPanel, "span,grow,wrap");
		chatListModel = new DefaultListModel<>();
		chatJList.setModel(chatListModel);
		chatJList.setCellRenderer(new MessageListJpanel());
		JScrollPane messageAndAddressScrollPane = new JScrollPane(chatJList);
		StyleUtils.initMessageAndAddressScrollPaneStyle(messageAndAddressScrollPane, chatJList);
		add(messageAndAddressScrollPane, "grow,h " + ViewConstant.SIZE_MESSAGE_AND_ADDRESS_HEIGHT + "");
		chatJList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// 选中项为空或与当前会话相同时忽略
				if (chatJList.getSelectedValue() == null
						|| currentSelectChatListBean == chatJList.getSelectedValue()) {
					return;
				}
				// A different object with the same user_key is also ignored, for example after
				// reFresh rebuilds the rows, so the open panel is not rebuilt.
				if (currentSelectChatListBean != null
						&& currentSelectChatListBean.user_key.equals(chatJList.getSelectedValue().user_key)) {
					return;
				}
				// The unread count is reset in memory at once so the row repaints as read. The
				// database row is updated on a background thread.
				if (!"0".equals(chatJList.getSelectedValue().newcount)) {
					chatJList.getSelectedValue().newcount = "0";
					final String userKey = chatJList.getSelectedValue().user_key;
					Utils.runInAsynThread(new Runnable() {

						@Override
						public void run() {
							// Each single quote is doubled before the key goes into the quoted
							// where clause, so O'Neil becomes O''Neil.
							String safeKey = userKey == null ? null : userKey.replace("'", "''");
							String where = " user_key = '" + safeKey + "'";
							BaseDao.getChatDao().updateChatListColum(where, "newcount", "0");
						}
					});
				}
				addMainChatJPanel(chatJList.getSelectedValue());
				Utils.updateUserUseOAStatusIgnoreResult();
			}
		});
		chatJList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// Only a right-click opens the context menu, and it targets the row under the
				// pointer, not the selected row.
				if (SwingUtilities.isRightMouseButton(e)) {
					// locationToIndex gives the nearest cell even for a click below the last row.
					// It returns -1 only when the list is empty, so the click is also checked
					// against the row box below.
					final int index = chatJList.locationToIndex(e.getPoint());
					if (index == -1) {
						return;
					}
					final ChatList at = chatListModel.getElementAt(index);
					if (at == null) {
						return;
					}
					Point ePoint = e.getPoint();
					Point point = chatJList.indexToLocation(index);
					int w = ViewConstant.SIZE_LISTVIEW_WIDTH;
					int h = ViewConstant.SIZE_LISTVIEW_HEIGHT;
					// Shows the menu only if the click falls in the box of that row. With three
					// rows, a click below the third row gets index 2 from locationToIndex, but its
					// y is beyond point.y + h, so no menu appears.
					if (ePoint.x >= point.x && ePoint.x <= point.x + w && ePoint.y >= point.y
							&& ePoint.y <= point.y + h) {
						BaseMenuItemsPopup pop = new BaseMenuItemsPopup();

						// Builds a single menu entry, "删除聊天", whose event deletes the clicked
						// conversation.
						Map<String, Object> map = new HashMap<>(1);
						map.put("name", "删除聊天");
						map.put("icon", null);
						map.put("event", new Runnable() {
							@Override
							public void run() {
								deleteChat(at);
							}
						});
						pop.getItems().add(map);
						pop.reflashItems();
						pop.show(chatJList, e.getX(), e.getY());
					}
				}
			}
		});
	}

	/**
	 * Reloads every conversation from the database and replaces both chatLists and the model with
	 * new objects. currentSelectChatListBean still points at the old object afterwards.
	 */
	public void reFresh() {
		Utils.runInAsynThread(new Runnable() {
			@Override
			public void run() {
				// chatLists is read here and assigned on the EDT together with the model reload.
				// Until the first load finishes it stays null, and message refreshes return early.
				final List<ChatList> loaded = BaseDao.getChatDao().getAllList();
				Utils.runInEDTThread(new Runnable() {
					@Override
					public void run() {
						chatLists = loaded;
						if (chatListModel != null && chatLists != null) {
							chatListModel.clear();
							for (ChatList chatList : chatLists) {
								chatListModel.addElement(chatList);
							}
						}
					}
				});
			}
		});
	}

	public void deleteGroupTalk(Chat chat) {
		// Only chats that carry a houseid (group conversations) are handled; anything else is
		// ignored.
		if (chat == null || chat.houseid == null) {
			return;
		}
		// A temporary row with only houseid and user_key is built. deleteChat finds the stored row
		// through equals, so the match depends on how ChatList compares.
		final ChatList c = new ChatList();
		c.houseid = chat.houseid;
		c.user_key = chat.user_key;
		deleteChat(c);
	}

	/**
	 * The database delete runs in the background, while the model, list, open panel and cache are
	 * updated on the calling thread. Any exception is printed, for example a NullPointerException
	 * from chatLists before the first load, after the model row is already gone.
	 */
	public void deleteChat(final ChatList chatList) {
		try {
			Utils.runInAsynThread(new Runnable() {
				@Override
				public void run() {
					BaseDao.getChatDao().deleteUserChat(chatList.user_key);
				}
			});
			chatListModel.removeElement(chatList);
			chatLists.remove(chatList);
			// Deleting the open conversation removes its panel, blanks the title and clears the
			// selection so that nothing points at the removed row.
			if (currentSelectChatListBean != null && currentSelectChatListBean.equals(chatList)) {
				this.remove(currentMainChatJPanel);
				currentMainChatJPanel = null;
				messageTitleJPanel.setTitle(new ChatList());
				currentSelectChatListBean = null;
				updateUI();
			}
			// Dropping the cached panel means reopening the conversation builds a new panel from
			// the database.
			mainChatJPanelMap.remove(chatList.user_key);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public void reFreshMessageAndSelected(final Chat chat, final boolean selected) {
		Utils.runInEDTThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Builds a list row from the chat. It returns without changes until the first
					// load has filled chatLists.
					ChatList chatList = new ChatList(chat);
					if (chatLists == null) {
						return;
					}
					int index = chatLists.indexOf(chatList);
					if (index > -1) {
						ChatList chatListOld = chatListModel.getElementAt(index);
						// For an incoming message (isComMsg "1") the unread count goes up from the
						// old row's count, and a blank count counts as 0, so "2" becomes "3". A
						// count that is not a number throws NumberFormatException, which is
						// printed, and the update stops.
						if ("1".equals(chat.isComMsg)) {
							if (chatListOld.newcount == null || "".equals(chatListOld.newcount.trim())) {
								chatListOld.newcount = "0";
							}
							chatList.newcount = String.valueOf(Integer.valueOf(chatListOld.newcount) + 1);
						}
						// The top row is replaced in place. Any other row is removed and inserted
						// at index 0 in both chatLists and the model, which keeps the two in the
						// same order.
						if (index == 0) {
							chatLists.set(0, chatList);
							chatListModel.setElementAt(chatList, 0);
						} else {
							chatLists.remove(index);
							chatListModel.removeElementAt(index);
							chatLists.add(0, chatList);
							chatListModel.insertElementAt(chatList, 0);
						}
					} else {
						// A new conversation starts with 1 unread if the message is incoming,
						// otherwise 0.
						chatList.newcount = "0";
						if ("1".equals(chat.isComMsg)) {
							chatList.newcount = "1";
						}
						chatLists.add(0, chatList);
						chatListModel.insertElementAt(chatList, 0);
					}
					// The message is appended only if this conversation already has a cached
					// panel. Otherwise the panel loads it from the database when it is first
					// opened.
					if (mainChatJPanelMap.get(chatList.user_key) != null) {
						mainChatJPanelMap.get(chatList.user_key).reFreshChat(chat);
					}
					if (selected) {
						chatJList.setSelectedIndex(0);
						addMainChatJPanel(chatJList.getSelectedValue());
					} else {
						// Moving rows shifts indexes, so the current conversation is selected
						// again at its new position.
						if (currentSelectChatListBean != null) {
							int currentIndex = chatLists.indexOf(currentSelectChatListBean);
							chatJList.setSelectedIndex(currentIndex);
						}
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void subReCallMessage(final Chat chat) {
		Utils.runInEDTThread(new Runnable() {
			@Override
			public void run() {
				int size = chatListModel.getSize();
				for (int i = 0; i < size; i++) {
					ChatList at = chatListModel.getElementAt(i);
					// The first row whose user_key ends with the chat's user_key gets the recall
					// text as its preview. Setting the element again makes the list repaint that
					// row.
					if (at.user_key.endsWith(chat.user_key)) {
						at.msgContent = chat.message;
						chatListModel.setElementAt(at, i);
						break;
					}
				}
				if (mainChatJPanelMap.get(chat.user_key) != null) {
					mainChatJPanelMap.get(chat.user_key).reCallMessage(chat);
				}

			}
		});
	}

	public void addMainChatJPanel(ChatList chatList) {
		// Conversations named "系统通知" get a panel with no input area.
		boolean isOpenEditPanel = !"系统通知".equals(chatList.showname);
		messageTitleJPanel.setTitle(chatList);
		currentSelectChatListBean = chatList;
		// There are three cases: no panel shown yet gives a new panel, a conversation with no
		// cached panel replaces the shown panel with a new one, and a cached conversation swaps
		// its stored panel back in. The first case does not check the cache, so after the open
		// conversation was deleted, a cached panel is replaced by a new one.
		if (currentMainChatJPanel == null) {
			currentMainChatJPanel = new MainChatJPanel(isOpenEditPanel);
			currentMainChatJPanel.reFresh(currentSelectChatListBean);
			add(currentMainChatJPanel, "grow");
		} else if (mainChatJPanelMap.get(chatList.user_key) == null) {
			remove(currentMainChatJPanel);
			currentMainChatJPanel = new MainChatJPanel(isOpenEditPanel);
			currentMainChatJPanel.reFresh(currentSelectChatListBean);
			add(currentMainChatJPanel, "grow");
		} else {
			remove(currentMainChatJPanel);
			currentMainChatJPanel = mainChatJPanelMap.get(chatList.user_key);
			currentMainChatJPanel.updateUI();
			add(currentMainChatJPanel, "grow");
		}
		mainChatJPanelMap.put(currentSelectChatListBean.user_key, currentMainChatJPanel);
		this.updateUI();

	}

	/**
	 * For a direct chat, sendto is tousername and toTruename is the shown name. For a group
	 * (houseid set), sendto is empty, houseid is added and toTruename is the user's own truename
	 * from ChatInit.
	 */
	public void sendChat(HashMap<String, String> map, boolean isSend) {
		if (currentSelectChatListBean == null) {
			return;
		}
		map.put("sendto", currentSelectChatListBean.tousername);
		if (!StringUtils.isNullOrEmpty(currentSelectChatListBean.houseid)) {
			map.put("houseid", currentSelectChatListBean.houseid);
			map.put("sendto", "");
		}
		map.put("toTruename", currentSelectChatListBean.showname);
		if (!StringUtils.isNullOrEmpty(currentSelectChatListBean.houseid)) {
			map.put("toTruename", ChatInit.getTruename());
		}
		// The "command" entry picks the Command that turns the map into a Chat.
		final Command command = Command.getCommand(map.get("command"));
		final Chat chat = command.makeChat(map);
		// When isSend is true the chat is stored in the background and sent over the socket. When
		// it is false (the file path), it is only added to the list and the open panel.
		if (isSend) {
			Utils.runInAsynThread(new Runnable() {
				@Override
				public void run() {
					BaseDao.getChatDao().insertToIM(chat, true, true);
				}
			});
			ChatService.getInstance().sendSocketMessage(chat.getString());
		}
		reFreshMessageAndSelected(chat, false);
	}

	public void addWidth() {

	}
	/**
	 * 内容面板删除消息历史面板
	 */
	public void deleteWidth() {
		// Removes the history pane from every cached chat panel, not only the one shown.
		for (Map.Entry<String, MainChatJPanel> entry : mainChatJPanelMap.entrySet()) {
			entry.getValue().deleteMessageHistoryView();
		}
	}
	/****************** START 聊天内容面板 START********************/

	public class MainChatJPanel extends JPanel implements EmojiPopUpUI.EmojiPopUpUISelect {
		/**
		 * jTextPane shows the conversation and edit is the input box.
		 */
		private JTextPane jTextPane = new JTextPane();
		private JTextPane edit = new JIMSendTextPane();
		/**
		 * Whether the history pane is open. Each click on the history label flips it.
		 */
		private boolean isOpenHistory;
		private ChatList chatList;
		private List<Chat> list;
		/**
		 * The message before the next one to append. appendChatView receives it together with each
		 * new message.
		 */
		private Chat lastChat;
		private MessageHistory messageHistory;
		private JPanel sendAndEditJPanel;
		private EditTextListener textListener = new EditTextListener();
		/**
		 * Group members mentioned with @ since the last send. sendMessage clears it.
		 */
		private ArrayList<ImChatGroupMember> remindName = new ArrayList<>();

		// 内容面板 包含聊天内容浏览面板 输入面板 消息历史面版
		public MainChatJPanel(boolean isOpenSend) {
			setBackground(ViewConstant.backColor);
			JScrollPane chatScrollPane = new JScrollPane();
			StyleUtils.initChatScrollAndPaneStyle(chatScrollPane, jTextPane);
			// The first column holds the chat area and the second is left for the history pane
			// added later.
			setLayout(new MigLayout("insets 0", "[grow]0[]", "[" + ViewConstant.SIZE_MESSAGE_AND_ADDRESS_HEIGHT + "]"));
			if (isOpenSend) {
				JPanel chatJpanel = new JPanel();
				chatJpanel.setLayout(new MigLayout("insets 0", "[grow]", "[grow]0[]"));
				// The message view takes the full height minus the height of the input area below
				// it.
				chatJpanel.add(chatScrollPane, "growx,h "
						+ (ViewConstant.SIZE_MESSAGE_AND_ADDRESS_HEIGHT - ViewConstant.SIZE_CHAT_EDIT_WINDOW_HEIGHT)
						+ " ,span,wrap");
				// Rows hold the separator, the tool icons with the history label, the input box,
				// and the send button.
				sendAndEditJPanel = new JPanel(new MigLayout("insets 0 0 15 0", "[]20[]0[grow]", "[]10[][grow][]"));
				sendAndEditJPanel.setBackground(ViewConstant.backColor);
				JSeparator separator = new JSeparator();
				separator.setBackground(ViewConstant.COLOR_e7e7e7);
				separator.setForeground(ViewConstant.COLOR_e7e7e7);
				sendAndEditJPanel.add(separator, "wrap,span,grow,push,h 1!");
				final JLabel emojiLabel = new JLabel(IconUtils.getImageIconResource("emoji_default.png"));// emoji表情
				emojiLabel.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						super.mouseClicked(e);
						EmojiPopUpUI emojiMenu = new EmojiPopUpUI(MainChatJPanel.this);
						Point source = ((JComponent) e.getSource()).getLocation();
						// Places the popup so that it opens above the emoji icon: the icon's y
						// minus the popup height.
						emojiMenu.show(sendAndEditJPanel, source.getLocation().x,
								source.getLocation().y - emojiMenu.getPreferredSize().height);
					}

					@Override
					public void mouseEntered(MouseEvent e) {
						emojiLabel.setIcon(IconUtils.getImageIconResource("emoji_press.png"));
					}

					@Override
					public void mouseExited(MouseEvent e) {
						emojiLabel.setIcon(IconUtils.getImageIconResource("emoji_default.png"));
					}
				});
				sendAndEditJPanel.add(emojiLabel, "gapleft 20,al left");
				final JLabel fileLabel = new JLabel(IconUtils.getImageIconResource("file_default.png"));
				fileLabel.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						final String s = Utils.showFileChooseDialog(sendAndEditJPanel);
						if (StringUtils.isNullOrEmpty(s)) {
							return;
						}
						final File localFile = new File(s);
						// If ImageIO can decode the file, it replaces the input contents as an
						// inline image. If it returns null (no reader) or throws, the file is sent
						// as an attachment.
						try {
							//直接从文件读取图片 能读出有效图片则插入输入框 否则按文件发送
							Image image = ImageIO.read(localFile);
							if (image != null) {
								edit.setText(null);
								EditJTexpPaneUtils.insertImageIcon(edit, new ImageIcon(image));
							} else {
								sendMessageByFile(localFile);
							}
						} catch (Exception e1) {
							LogManagerControl.ShowLog("EditJTextPane", "content is not image,will send as file:" + e1.getMessage());
							sendMessageByFile(localFile);
						}
					}

					@Override
					public void mouseEntered(MouseEvent e) {
						fileLabel.setIcon(IconUtils.getImageIconResource("file_press.png"));
					}

					@Override
					public void mouseExited(MouseEvent e) {
						fileLabel.setIcon(IconUtils.getImageIconResource("file_default.png"));
					}
				});
				sendAndEditJPanel.add(fileLabel);

				final JLabel messageHistory = new JLabel("聊天记录");
				StyleUtils.initChatHistoryTitleStyle(messageHistory);
				messageHistory.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						super.mouseClicked(e);
						// Closing asks the main frame through ViewCommand to remove the extra
						// width, and opening adds the history pane.
						if (isOpenHistory) {
							isOpenHistory = false;
							ViewCommand.getInstance().MainJFrame_new_deleteMainJpanelWidth();
						} else {
							isOpenHistory = true;
							addMessageHistoryView();
						}
					}
				});
				sendAndEditJPanel.add(messageHistory, "align right,wrap,gapright 20");
				JScrollPane js = new JScrollPane();
				StyleUtils.initChatEditScrollAndPaneStyle(js, edit);
				edit.addKeyListener(textListener);
				Document document = edit.getDocument();
				if (document instanceof AbstractDocument) {
					AbstractDocument doc = (AbstractDocument) document;
					// Each removal, insertion or replacement goes first to EditJTexpPaneUtils. The
					// default edit runs only when that helper returns false.
					DocumentFilter docFilter = new DocumentFilter() {
						@Override
						public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
							if (!EditJTexpPaneUtils.removeAccessInEditPane(fb, offset, length)) {
								super.remove(fb, offset, length);
							}
						}

						@Override
						public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
								throws BadLocationException {
							if (!EditJTexpPaneUtils.insertAccessInEditPane(fb, offset, string, attr)) {
								super.insertString(fb, offset, string, attr);
							}
						}

						@Override
						public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
								throws BadLocationException {
							// 输入回车时直接发送 不写入文档
							if (length == 0 && "\n".equals(text)) {
								sendMessageBySendOrEnter();
							} else {
								if (!EditJTexpPaneUtils.insertReplaceAccessInEditPane(fb, offset, length, text,
										attrs)) {
									super.replace(fb, offset, length, text, attrs);
								}
							}
						}
					};
					doc.setDocumentFilter(docFilter);
				}
				sendAndEditJPanel.add(js, "gapleft 20,grow,span ,wrap,gapright 20");
				SendButton send = new SendButton("发送");
				send.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						sendMessageBySendOrEnter();
					}
				});
				sendAndEditJPanel.add(send, "align right,span,gapright 20");
				// The input area has a fixed width and height.
				chatJpanel.add(sendAndEditJPanel, "grow,w " + ViewConstant.SIZE_CHAT_WINDOW_WIDTH + ",h "
						+ ViewConstant.SIZE_CHAT_EDIT_WINDOW_HEIGHT + " ,span");
				add(chatJpanel, "grow");
			} else {
				// The read-only layout: the message view fills the panel.
				JPanel chatJpanel = new JPanel();
				chatJpanel.setLayout(new MigLayout("insets 0", "[grow]", "[grow]0[]"));
				StyleUtils.initChatScrollAndPaneStyle(chatScrollPane, jTextPane);
				chatJpanel.add(chatScrollPane, "grow,span,wrap");
				add(chatJpanel, "grow");
			}
		}
		/**
		 * 聊天界面添加消息历史面板
		 */
		public void addMessageHistoryView() {
			// Each opening builds a new history pane loaded for this panel's conversation, then
			// widens the main frame.
			messageHistory = new MessageHistory();
			messageHistory.reFresh(chatList);
			add(messageHistory, "w " + ViewConstant.SIZE_MAIN_WINDOW_ADD_WIDTH + ",grow");
			ViewCommand.getInstance().MainJFrame_new_addMainJpanelWidth();
		}
		/**
		 * 聊天界面删除消息历史面板
		 */
		public void deleteMessageHistoryView() {
			// The null check lets this run more than once, as deleteWidth does for every cached
			// panel.
			if (messageHistory != null) {
				remove(messageHistory);
				messageHistory.setVisible(false);
				messageHistory = null;
			}

		}
		/**
		 * 撤回的消息记录原来的位置 用来替换原来的消息展示
		 */
		public void reCallMessage(Chat chat) {
			// msgContent holds the key of the original message. Its view is emptied and replaced
			// by a centered label with the recall text.
			String msgkey = chat.msgContent;
			if (msgkey == null) {
				return;
			}
			final BaseChatItemView chatView = ChatJTextPaneUtils.getChatView(jTextPane, msgkey);
			if (chatView != null) {
				chatView.removeAll();
				chatView.setLayout(new BoxLayout(chatView, BoxLayout.X_AXIS));
				chatView.add(Box.createHorizontalGlue());
				JLabel title = new JLabel();
				StyleUtils.initChatBoxMiddleTitleStyle(title);
				title.setText(chat.message);
				chatView.add(title);
				chatView.add(Box.createHorizontalGlue());
				chatView.repaint();
			}

		}
		/**
		 * 刷新聊天记录
		 */
		public void reFresh(ChatList chatList) {
			// Loads the conversation's first page in the background, then appends each message on
			// the EDT with the message before it. lastChat is then set to the final loaded
			// message.
			this.chatList = chatList;
			Utils.runInAsynThread(new Runnable() {
				@Override
				public void run() {
					list = BaseDao.getChatDao().getChatList(MainChatJPanel.this.chatList.user_key, 1);
					Utils.runInEDTThread(new Runnable() {
						@Override
						public void run() {
							if (list != null && list.size() > 0) {
								jTextPane.getStyledDocument();
								for (int i = 0; i < list.size(); i++) {
									Chat chat = list.get(i);
									lastChat = i == 0 ? null : list.get(i - 1);
									ChatJTextPaneUtils.appendChatView(jTextPane, chat, lastChat);
								}
								// The next message arriving follows the last one loaded.
								lastChat = list.get(list.size() - 1);
								list.clear();
							}
						}
					});
				}
			});
		}
		/**
		 * 刷新只要追加就行
		 */
		public void reFreshChat(Chat chat) {
			// Empty "chat" and "group_chat" messages are skipped. Other commands are appended even
			// without text.
			if ((chat.message == null || chat.message.trim().length() == 0)
					&& ("chat".equals(chat.command) || "group_chat".equals(chat.command))) {
				return;
			}
			ChatJTextPaneUtils.appendChatView(jTextPane, chat, lastChat);
			lastChat = chat;
		}

		@Override
		public void selectEmoji(EmojiIcon icon) {
			EditJTexpPaneUtils.insertEmojiIcon(edit, icon);
		}

		/**
		 * 发送文件
		 */
		private void sendMessageByFile(File localFile){
			// Builds the file metadata. For report.pdf of 2048 bytes:
			// {"filename":"report.pdf","mimetype":"<type>","size":"2048"}. sendChat receives
			// isSend false, so only the local list and view are updated there, and dataName
			// carries the full path.
			StringBuilder sb = new StringBuilder("{");
			sb.append("\"filename\":\"").append(localFile.getName());
			sb.append("\",\"mimetype\":\"").append(FileUploadUtils.getFileType(localFile.getAbsolutePath()));
			sb.append("\",\"size\":\"").append(localFile.length()).append("\"}");
			HashMap<String, String> map = new HashMap<>(3);
			map.put("command", "file");
			map.put("msgContent", sb.toString());
			map.put("dataName",localFile.getAbsolutePath());
			Main_rightMessageJPanel.this.sendChat(map, false);
		}
		/**
		 * 当输入只有url的时候 先解析 如果成功 带解析结果发送 如果失败 当字符串发送
		 * 输入以图片开头时 按图片上传后发送
		 * 其余按文字发送 并附带@的成员
		 */
		private void sendMessageBySendOrEnter() {
			// There are three paths: a bare URL is parsed and then sent, content that starts with
			// an image is uploaded, and anything else is sent as text with any mentions.
			final String text = edit.getText();
			if (StringUtils.isNullOrEmpty(text)) {
				return;
			}
			// The parse runs in a SwingWorker, and the input is cleared at once, before the result
			// arrives. On success the original text goes out with the parse result in msgContent.
			// On failure it goes out as plain text.
			if (Utils.isOnlyUrl(text.trim())) {
				new ChatURLParserSwingWorker(text, new ChatURLParserSwingWorker.URLParserListener() {
					@Override
					public void onSuccess(String origin, String result) {
						HashMap<String, String> hashMap = new HashMap<>(3);
						hashMap.put("command", "chat");
						hashMap.put("message", origin);
						hashMap.put("msgContent", result);
						sendMessage(hashMap);
					}

					@Override
					public void onFail(String origin) {
						edit.requestFocus(true);
						HashMap<String, String> hashMap = new HashMap<>(2);
						hashMap.put("command", "chat");
						hashMap.put("message", origin);
						sendMessage(hashMap);
					}
				}).execute();
				edit.setText(null);
				edit.requestFocus(true);
				return;
			}
			// If no image is found in the first leaf, the content falls through and is sent as
			// text.
			if (text.startsWith("<image>")) {
				final Image img = EditJTexpPaneUtils.getImageFromJTextPaneFirstLeaf(edit);
				if (img != null) {
					edit.setText(null);
					edit.requestFocus(true);
					try {
						sendMessageByImage(img);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return;
				}
			}
			edit.setText(null);
			edit.requestFocus(true);
			HashMap<String, String> hashMap = new HashMap<>();
			// Every mentioned member's imusername is followed by a comma, so members a and b give
			// {"atlist":"a,b,"}.
			if (remindName.size() > 0) {
				StringBuilder str = new StringBuilder();
				for (int i = 0; i < remindName.size(); i++) {
					str.append(remindName.get(i).imusername + ",");
				}
				hashMap.put("msgContent", "{\"atlist\":\"" + str + "\"}");
			}
			hashMap.put("command", "chat");
			hashMap.put("message", text);
			sendMessage(hashMap);
		}

		private void sendMessageByImage(Image image) throws Exception {
			final Chat chat = new Chat();
			chat.command = "img";
			// Records the size as width*height, so a 640x480 image gives {"size":"640*480"}.
			String picSize = "{\"size\":\"%s*%s\"}";
			chat.msgContent = String.format(picSize, String.valueOf(image.getWidth(null)),
					String.valueOf(image.getHeight(null)));
			// The image is sent as "img" with its uploaded URL only after a successful upload. A
			// failed upload is only logged, and the input has already been cleared.
			new ImageUploadSwingWorker(image, chat, new ImageUploadSwingWorker.FileUploadCallback() {
				@Override
				public void success(String localFilename, String url, Chat chat) {
					HashMap<String, String> hashMap = new HashMap<>();
					hashMap.put("command", "img");
					hashMap.put("message", url);
					hashMap.put("msgContent", chat.msgContent);
					sendMessage(hashMap);
				}

				@Override
				public void failed(String localFilename, String msg, Chat chat) {
					StringBuilder sb = new StringBuilder();
					sb.append("发送图片前：上传图片失败:\n");
					sb.append("localFilename:").append(localFilename).append('\n');
					sb.append("msg:").append(msg).append('\n');
					sb.append("chat:").append(chat.toString()).append('\n');
					LogManagerControl.ShowLog("EditJTextPane", sb.toString());
				}

				@Override
				public void pushProgress(int progress) {

				}
			}).execute();
		}

		private void sendMessage(HashMap<String, String> map) {
			// Mentions are cleared before sending, so they apply to one message only.
			remindName.clear();
			sendChat(map, true);
		}

		/**
		 * Remembers the member for the next text message and inserts the mention into the input.
		 */
		public void insertContacts(ImChatGroupMember imChatGroupMember) {
			remindName.add(imChatGroupMember);
			EditJTexpPaneUtils.insertAtContacts(edit, imChatGroupMember);
		}

		class EditTextListener extends KeyAdapter {
			@Override
			public void keyReleased(KeyEvent e) {
				try {
					// When StringUtils.getNumChar returns false for the input, a popup opens at
					// the caret position for this conversation's houseid.
					if (!StringUtils.getNumChar(edit.getText())) {
						if (chatList != null) {
							Rectangle rectangle = edit.modelToView(edit.getCaretPosition());
							EditAndSendFormJPopup editAndSendFormJPopup = new EditAndSendFormJPopup(sendAndEditJPanel,
									currentMainChatJPanel, chatList.houseid, (int) rectangle.getX(), (int) rectangle.getY());
							editAndSendFormJPopup.startShow();
						}
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			@Override
			public void keyPressed(KeyEvent e) {
				try {
					// Ctrl+Enter and Shift+Enter add a newline at the end of the document, not at
					// the caret.
					if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_ENTER) {
						edit.getDocument().insertString(edit.getDocument().getLength(), "\n", null);
					} else if (e.isShiftDown() && e.getKeyCode() == KeyEvent.VK_ENTER) {
						edit.getDocument().insertString(edit.getDocument().getLength(), "\n", null);
					} else if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_V) {
						// Ctrl+V also checks the clipboard for an image.
						PasteImage();
					} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {

					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}

			private void PasteImage() {
				try {
					// A clipboard image replaces all current input. If there is no image, nothing
					// changes here.
					final Image img = Utils.getImageFromClipboard();
					if (img != null) {
						final ImageIcon pic = new ImageIcon(img);
						edit.setText(null);
						EditJTexpPaneUtils.insertImageIcon(edit, pic);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
/****************** END 聊天内容面板 END********************/
