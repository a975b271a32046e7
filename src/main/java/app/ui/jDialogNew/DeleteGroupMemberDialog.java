/*
 * Modal dialog listing the members of group chatList.houseid page by page so the user can mark
 * some for removal. initData requests one page of PAGE_CAPACITY members with
 * getgroupuserlistpaging. Its reply handler reads the total count, appends the parsed members to
 * membersList and rebuilds the list model on the event thread. A scroll listener requests the next
 * page near the bottom, using isSendMessage to keep one request pending at a time. The button
 * sends batchkick with the marked members and closes on reply.
 */
package app.ui.jDialogNew;

import app.App;
import app.ZenneVia.BaseObservableN;
import app.ui.ViewConstant;
import app.ui.jListjPanel.DeleteGroupMemberListItemJpanel;
import app.ui.widget.CircleButton;
import app.ui.widget.CustomJList;
import app.utils.StringUtils;
import app.utils.StyleUtils;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.ImChatGroupMember;
import app.telvivel.command.Command;
import app.telvivel.netty.ChatInstructionGetGroupInfoService;
import app.telvivel.netty.ChatService;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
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
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteGroupMemberDialog extends JDialog {
	public int w = ViewConstant.SIZE_MESSAGE_AND_ADDRESS_WIDTH + 50;
	public int h = ViewConstant.SIZE_MAIN_WINDOW_HEIGHT;

	JPanel mainPanel = new JPanel();

	JList<ImChatGroupMember> jList;
	DefaultListModel<ImChatGroupMember> listModel;

	private ChatList chatList;
	/**
	 * Total member count from the server. It stays 0 until the first reply, so no paging happens
	 * before then.
	 */
	private int AllMemeberCount;
	/**
	 * 1-based number of the last page requested.
	 */
	private int searchIndex = 1;
	private int PAGE_CAPACITY = 21;
	/**
	 * Set when a page request is sent and cleared in reflashContent, so scroll events during a
	 * pending request do not send more.
	 */
	private boolean isSendMessage;

	public DeleteGroupMemberDialog(JFrame jFrame, ChatList chatList) {
		super(jFrame, true);
		this.chatList = chatList;
		initSelf();
		initView();
		initData();
	}

	private void initSelf() {
		setTitle("删除成员");
		setResizable(false);
		Point location = App.getInstance().getMainWindow().getLocation();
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

		jList = new CustomJList<ImChatGroupMember>();
		listModel = new DefaultListModel<ImChatGroupMember>();
		JScrollPane messageAndAddressScrollPane = new JScrollPane();
		jList.setModel(listModel);
		jList.setCellRenderer(new DeleteGroupMemberListItemJpanel());
		StyleUtils.initMessageAndAddressScrollPaneStyle(messageAndAddressScrollPane, jList);
		mainPanel.add(messageAndAddressScrollPane, "grow,wrap");

		CircleButton button = new CircleButton("删除");
		button.setBorder(new EmptyBorder(5, 10, 5, 10));
		mainPanel.add(button, "align center");
		add(mainPanel);

		// Loads the next page once the list is scrolled to its end
		messageAndAddressScrollPane.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				// With 21 per page and a total of 50: page 1 gives 21 < 50, so page 2 loads; 42 <
				// 50, so page 3 loads; 63 is not below 50, so loading stops.
				if (isSendMessage == false && searchIndex * PAGE_CAPACITY < AllMemeberCount) {
					// The part of the list from the current scroll offset to its end. Once it fits
					// in the viewport, the bottom is visible.
					int totalHeight = jList.getHeight() - e.getValue();
					if (totalHeight <= messageAndAddressScrollPane.getHeight()) {
						System.out.println("翻页");
						isSendMessage = true;
						// searchIndex is incremented before initData, because initData reads it
						// for the page to request.
						searchIndex++;
						initData();
					}
				}
			}
		});

		jList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				int index = jList.locationToIndex(e.getPoint());
				if (index == -1) {
					return;
				}
				ImChatGroupMember at = listModel.getElementAt(index);
				if (at == null) {
					return;
				}
				// Toggles the removal mark on the member object itself. The repaint lets the
				// renderer show it.
				if (at.isDelete) {
					at.isDelete = false;
				} else {
					at.isDelete = true;
				}
				jList.repaint();
			}
		});
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// Marked members' imusernames are joined with commas, e.g. "a,b". With none
				// marked, an empty string is sent.
				String names = "";
				for (int i = 0; i < membersList.size(); i++) {
					if (StringUtils.isNullOrEmpty(names) && membersList.get(i).isDelete) {
						names = membersList.get(i).imusername;
					} else if (!StringUtils.isNullOrEmpty(names) && membersList.get(i).isDelete) {
						names = names + "," + membersList.get(i).imusername;
					}
				}
				// msgContent carries the names and message carries the group id.
				HashMap<String, String> map = new HashMap<>();
				map.put("msgContent", names);
				map.put("message", chatList.houseid);
				Command command = Command.getCommand("batchkick");
				Chat chat = command.makeChat(map);
				BaseObservableN.addInstructionHandler(chat, new BaseObservableN.InstructionHandler() {
					@Override
					public void startInstruction(Chat chat) {
						// Both callbacks close the dialog. Only a started instruction also
						// refreshes the group info.
						new ChatInstructionGetGroupInfoService(chatList.houseid).start();
						dispose();
					}

					@Override
					public void endInstruction(Chat chat) {
						dispose();
					}
				});
				ChatService.getInstance().sendSocketMessage(chat.getString());
			}
		});
	}

	private void initData() {
		HashMap<String, String> map = new HashMap<>();
		map.put("msgContent", chatList.houseid);
		// Page size and page number as "size,page", e.g. "21,1" for the first page.
		map.put("message", PAGE_CAPACITY + "," + searchIndex);
		Command command = Command.getCommand("getgroupuserlistpaging");
		Chat chat = command.makeChat(map);
		// The handler is registered by command name rather than by this chat object, and it
		// receives the raw response text.
		BaseObservableN.addTeShuInstructionHandler(chat.command, new BaseObservableN.TeShuInstructionHandler() {
			@Override
			public void startInstruction(String response) {
				if (!StringUtils.isNullOrEmpty(response)) {
					JSONObject object = null;
					try {
						object = new JSONObject(response);
						try {
							// If total is missing or not a number, the error is printed and the
							// previous count is kept.
							AllMemeberCount = Integer.parseInt(object.getString("total"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The same response is parsed again as a Chat to read its message field.
						Chat chat = new Chat(response);
						String[] members = chat.message.split("\t");
						// Splitting an empty message still gives one empty element, so an empty
						// first element means no members in this page.
						if (members.length > 0 && !StringUtils.isNullOrEmpty(members[0])) {
							for (int i = 0; i < members.length; i++) {
								String[] fields = members[i].split(",");
								if (null != fields && fields.length > 0) {
									ImChatGroupMember imChatGroupMember = new ImChatGroupMember();
									if (fields.length >= 1) {
										// truename starts as the whole first field. userid is the
										// text after the first colon, e.g. "x:42" gives 42, or the
										// whole field if there is no colon.
										String name = fields[0];
										imChatGroupMember.truename = name;
										if (name.contains(":")) {
											name = name.substring(name.indexOf(":") + 1);
										}
										imChatGroupMember.userid = name;
									}
									// With three or more fields, imusername keeps the full first
									// field, and both nickname and truename become the third
									// field.
									if (fields.length >= 3) {
										imChatGroupMember.nickname = fields[2];
										imChatGroupMember.imusername = fields[0];
										imChatGroupMember.truename = fields[2];
									}
									if (fields.length >= 4) {
										imChatGroupMember.logourl = fields[3];
									}
									// Members are appended, so membersList accumulates every page
									// loaded so far.
									membersList.add(imChatGroupMember);
								}
							}
							Utils.runInEDTThread(new Runnable() {
								@Override
								public void run() {
									// The whole accumulated list is passed, and reflashContent
									// rebuilds the model from it.
									reflashContent(membersList);
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void endInstruction(String response) {
			}
		});
		ChatService.getInstance().sendSocketMessage(chat.getString());
	}

	/**
	 * Holds members from all loaded pages. The removal marks live on these objects and are read by
	 * the button handler.
	 */
	List<ImChatGroupMember> membersList = new ArrayList<>();

	private void reflashContent(List<ImChatGroupMember> membersList) {
		// Clearing the flag here lets the scroll listener request the next page.
		isSendMessage = false;
		listModel.clear();
		for (ImChatGroupMember contact : membersList) {
			listModel.addElement(contact);
		}
	}
}
