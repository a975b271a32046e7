/*
 * Shows one group's members page by page, 24 to a page, under a draggable title strip with the
 * group name and cached member count. Pages come from the server through the
 * getgroupuserlistpaging command and are appended to membersList, which serves as a cache in page
 * order. initIndex decides whether the requested page is already cached or must be fetched.
 * SendSocketMessage registers a reply handler and then sends the request; the handler parses
 * members, updates OSCache and, on the EDT, appends them and calls initGroupMemberView. That
 * method fills the grid and sets the paging buttons from the server's total.
 */
package app.ui.jPanelNew;

import app.ZenneVia.BaseObservableN;
import app.ZenneVia.ViewCommand;
import app.ixvoVo.OSCache;
import app.ui.JDialog.UserDetailDialog;
import app.ui.ViewConstant;
import app.ui.widget.CircleButton;
import app.ui.widget.CloseIcon;
import app.ui.widget.ImageJpanelNew;
import app.ui.widget.MinIcon;
import app.utils.BeanUtils;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.ImageLoaderForPanelNew;
import app.telvivel.bean.Chat;
import app.telvivel.bean.Contacts;
import app.telvivel.bean.ImChatGroup;
import app.telvivel.bean.ImChatGroupMember;
import app.telvivel.bean.ImContact;
import app.telvivel.command.Command;
import app.telvivel.netty.ChatService;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupJPanel extends JPanel {

	private GroupTitleJpanel mainTitle;
	/**
	 * Member grid: FlowLayout wraps the fixed-size GroupMemberHolder cells within the fixed width
	 * set in initView.
	 */
	private JPanel content = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 3));
	/**
	 * Every member received so far, in page order, so once fetched, page n occupies indexes
	 * (n-1)*24 up to n*24.
	 */
	private List<ImChatGroupMember> membersList = new ArrayList<>();

	private CircleButton prePage = new CircleButton("上一页");
	private CircleButton nextPage = new CircleButton("下一页");
	private CircleButton currentPage = new CircleButton("当前第1页,共1页");
	private Contacts contact;
	/**
	 * One-based number of the page being shown.
	 */
	private int searchIndex = 1;

	private int PAGE_CAPACITY = 24;

	/**
	 * Total member count from the server's last reply. It stays 0 until a reply parses, and then
	 * the page count is 0.
	 */
	private int AllMemeberCount;

	public GroupJPanel(Contacts contact) {
		this.contact = contact;
		initSelf();//初始化自身
		// When contact is null, initView adds only the title and returns false, so no page is
		// requested.
		if (initView()) {
			initIndex();
		}
	}

	private void initSelf() {
		// Three rows with no gaps: the title at the search height, a 450-pixel member area, and a
		// growing row for the paging and chat buttons.
		setLayout(new MigLayout("insets 0","[center,grow]","0["+ViewConstant.SIZE_SEARCH_HEIGHT+"]0[450]0[grow]"));
		setBackground(ViewConstant.backColor);
	}

	private boolean initView() {
		mainTitle = new GroupTitleJpanel(contact);//标题栏
		add(mainTitle, "growx,wrap,h " + ViewConstant.SIZE_SEARCH_HEIGHT + "!");
		if (contact == null) {
			return false;
		}
		content.setBackground(ViewConstant.backColor);//成员面板
		
		add(content,
				"align center,w "+(ViewConstant.SIZE_MESSAGE_AND_ADDRESS_HEIGHT-30)+"!,growy,wrap");
		
		JPanel pagingPanel = new JPanel();//分页按钮
		prePage.setBorder(new EmptyBorder(5, 10, 5, 10));
		// Both paging buttons start disabled and stay so until a page is displayed.
		prePage.setEnabled(false);
		nextPage.setBorder(new EmptyBorder(5, 10, 5, 10));
		nextPage.setEnabled(false);
		currentPage.setBorder(new EmptyBorder(5, 10, 5, 10));
		pagingPanel.setLayout(new BoxLayout(pagingPanel, BoxLayout.X_AXIS));
		pagingPanel.setBackground(ViewConstant.backColor);
		pagingPanel.add(Box.createHorizontalStrut(80));
		pagingPanel.add(prePage);
		pagingPanel.add(Box.createHorizontalGlue());
		pagingPanel.add(currentPage);
		pagingPanel.add(Box.createHorizontalGlue());
		pagingPanel.add(nextPage);
		pagingPanel.add(Box.createHorizontalStrut(80));
		add(pagingPanel, "grow,wrap");
		
		CircleButton goGroupChatButton=new CircleButton("进入聊天");
		goGroupChatButton.setBorder(new EmptyBorder(5,10,5,10));
		add(goGroupChatButton,"wrap");
		
		prePage.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// The click changes the page only while the button is enabled, so the index stays
				// within the bounds set by initGroupMemberView.
				if (e.getComponent().isEnabled()) {
					searchIndex--;
					initIndex();
				}
			}
		});

		nextPage.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				if (e.getComponent().isEnabled()) {
					searchIndex++;
					initIndex();
				}
			}
		});
		goGroupChatButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				ViewCommand.getInstance().MainJFrame_new_addContact(contact);
			}
		});
		
		return true;
	}

	private void initIndex() {
		// Worked example with 24 per page. The first call has an empty list and page 1, so 0 == 0
		// and page 1 is fetched. Going to page 2 with 24 cached also fetches. Page 1 with 48
		// cached takes sublist 0–24, and page 2 with 30 cached takes the partial sublist 24–30.
		if (membersList.size() == (searchIndex - 1) * PAGE_CAPACITY) {
			//本地缓存没有能匹配页码的数据，向服务器发送请求
			// Paging waits for the reply, which shows the page and sets both buttons again.
			prePage.setEnabled(false);
			nextPage.setEnabled(false);
			SendSocketMessage();
		} else if (membersList.size() >= searchIndex * PAGE_CAPACITY) {
			//本地缓存有子项能够匹配（searchIndex - 1）* PAGE_CAPACITY ~ searchIndex * PAGE_CAPACITY）
			initGroupMemberView(membersList.subList((searchIndex - 1) * PAGE_CAPACITY, searchIndex * PAGE_CAPACITY));
		} else {
			//本地缓存只有本页的部分数据，显示剩余子项
			initGroupMemberView(
					membersList.subList((searchIndex - 1) * PAGE_CAPACITY, membersList.size()));
		}
	}

	private void initGroupMemberView(List<ImChatGroupMember> imChatGroupMembers) {
		// Old cells are removed before the new page is added, and updateUI afterwards lays out and
		// repaints the new children.
		content.removeAll();
		for (ImChatGroupMember imChatGroupMember : imChatGroupMembers) {
			GroupMemberHolder holder = new GroupMemberHolder();
			content.add(holder);
			holder.initData(imChatGroupMember);
		}
		content.updateUI();
		prePage.setEnabled(true);
		nextPage.setEnabled(true);
		// The page count rounds up: 50 members give 50/24 = 2.08, so 3 pages, and page 2 then
		// reads "当前第2页，共3页".
		int pageSum = (int) Math.ceil((float) AllMemeberCount / PAGE_CAPACITY);
		// Both buttons are enabled first and then disabled at either end. Page 1 disables
		// previous; the last page, or any page when the total is 0, disables next.
		if (searchIndex <= 1) {
			prePage.setEnabled(false);
		}
		if (searchIndex >= pageSum) {
			nextPage.setEnabled(false);
		}
		StringBuilder sb = new StringBuilder("当前第");
		sb.append(searchIndex).append("页，共").append(pageSum).append("页");
		currentPage.setText(sb.toString());

	}

	private void SendSocketMessage() {
		HashMap<String, String> map = new HashMap<>();
		// The request carries the group's houseid and "capacity,page", for example "24,2" for the
		// second page.
		map.put("msgContent", contact.houseid);
		map.put("message", PAGE_CAPACITY + "," + searchIndex);
		Command command = Command.getCommand("getgroupuserlistpaging");
		Chat chat = command.makeChat(map);
		// The handler is registered for the command before the message is sent, so it is already
		// in place when the reply comes.
		BaseObservableN.addTeShuInstructionHandler(chat.command, new BaseObservableN.TeShuInstructionHandler() {

			@Override
			public void startInstruction(String str) {
				if (!StringUtils.isNullOrEmpty(str)) {
					JSONObject object = null;
					final List<ImChatGroupMember> lists = new ArrayList<>();
					try {
						object = new JSONObject(str);
						try {
							// total arrives as a string. If it is missing or not a number, the
							// error is printed and the previous total is kept.
							AllMemeberCount = Integer.parseInt(object.getString("total"));
						} catch (Exception e) {
							e.printStackTrace();
						}

						Chat chat = new Chat(str);

						// Members arrive as tab-separated records of comma-separated fields. An
						// empty message leaves nothing to show and skips the EDT update, so both
						// paging buttons stay disabled.
						String[] members = chat.message.split("\t");
						if (members.length > 0 && !StringUtils.isNullOrEmpty(members[0])) {
							for (int i = 0; i < members.length; i++) {
								String[] strings = members[i].split(",");

								if (null != strings && strings.length > 0) {
									ImChatGroupMember imChatGroupMember = new ImChatGroupMember();
									if (strings.length >= 1) {
										String s = strings[0];
										imChatGroupMember.truename = s;
										// The user id is the part after the first colon, so
										// "abc:123" gives "123"; without a colon the whole field
										// is used.
										imChatGroupMember.userid = s.contains(":") ? s.substring(s.indexOf(":") + 1) : s;
									}

									// With three or more fields, field 2 replaces the display name
									// and field 0 becomes the IM user name, which is the cache key
									// below.
									if (strings.length >= 3) {
										imChatGroupMember.nickname = strings[2];
										imChatGroupMember.imusername = strings[0];
										imChatGroupMember.truename = strings[2];
									}

									if (strings.length >= 4) {
										imChatGroupMember.logourl = strings[3];
									}
									// 缓存处理
									ImContact cache = OSCache.getOSCacheInstance()
											.getChatContactCache(imChatGroupMember.imusername);
									// A member not yet in OSCache is cached once. An existing
									// entry is updated only to fill in a missing logo, never to
									// overwrite one.
									if (cache == null) {
										ImContact imContact = BeanUtils.imChatGroupMember2ImConatac(imChatGroupMember);
										OSCache.getOSCacheInstance().setChatContactCache(imChatGroupMember.imusername,
												imContact);
									} else if (StringUtils.isNullOrEmpty(cache.logourl)
											&& !StringUtils.isNullOrEmpty(imChatGroupMember.logourl)) {
										cache.logourl = imChatGroupMember.logourl;
										OSCache.getOSCacheInstance().setChatContactCache(imChatGroupMember.imusername,
												cache);
									}

									lists.add(imChatGroupMember);
								}

							}
							// Within the handler, Swing state changes only inside runInEDTThread.
							// The page is appended to the cache before display, so initIndex finds
							// it on later visits.
							Utils.runInEDTThread(new Runnable() {

								@Override
								public void run() {
									membersList.addAll(lists);
									initGroupMemberView(lists);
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
			public void endInstruction(String str) {
			}
		});
		// Sends the serialised Chat; the page appears only when the reply handler above runs.
		ChatService.getInstance().sendSocketMessage(chat.getString());
	}

	public Contacts getContact() {
		return contact;
	}


	public class GroupTitleJpanel extends JPanel {

		/**
		 * Press point that turns drags into offsets for MainJFrame_new_subSetLocation, by the same
		 * arithmetic as the contact title panel.
		 */
		private int xx, yy;

		public GroupTitleJpanel(Contacts contact) {
			initSelf();
			initView(contact);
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

		public void initView(Contacts contact) {

			JLabel titleJLabel = new JLabel();
			titleJLabel.setFont(ViewConstant.FONT_16);
			titleJLabel.setForeground(ViewConstant.COLOR_222222);
			ImChatGroup chatGroupCache;
			if(contact==null){
				chatGroupCache=null;
			}else{
				// A null contact gets no cache lookup and leaves the title empty.
				chatGroupCache = OSCache.getOSCacheInstance().getChatGroupCache(contact.houseid);
			}
			if (contact != null) {
				// With a cached group entry the title becomes the name plus its count, for example
				// "Team(12人)"; otherwise it shows only the name.
				if (chatGroupCache != null) {
					titleJLabel.setText(contact.name + "(" + chatGroupCache.count + "人)");
				} else {
					titleJLabel.setText(contact.name);
				}
			}

			add(Box.createHorizontalStrut(20));
			add(titleJLabel);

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
			// Draws on a copy of the Graphics: a 2-pixel band across the top and a 1-pixel line
			// along the bottom row.
			Graphics graphics = g.create();
			graphics.setColor(ViewConstant.COLOR_e8e8e8);
			graphics.fillRect(0, 0, w, 2);
			graphics.drawLine(0, h - 1, w, h - 1);
			graphics.dispose();
		}
	}

	public class GroupMemberHolder extends JPanel {
		JLabel name = new JLabel();
		
		ImageJpanelNew icon = new ImageJpanelNew();
		/**
		 * The cell size is fixed so FlowLayout places members in an even grid.
		 */
		int w = 75;
		int h = 110;

		public GroupMemberHolder() {
			setLayout(new MigLayout("insets 5","[center]","center"));
			setBackground(ViewConstant.backColor);
			initView();
		}

		private void initSize() {
			Dimension size = new Dimension(w, h);
			setPreferredSize(size);
			setSize(size);
			Dimension picSize = new Dimension(ViewConstant.SIZE_PIC_CHAT_List_ICON, ViewConstant.SIZE_PIC_CHAT_List_ICON);
			icon.setPreferredSize(picSize);
			icon.setSize(picSize);
			name.setFont(ViewConstant.FONT_14);
			name.setForeground(ViewConstant.COLOR_666666);

		}

		private void initView() {
			initSize();
			add(icon, "wrap");
			add(name, "gaptop 5");
			initListener();
		}

		private void initListener() {
		}

		public void initData(final ImChatGroupMember imChatGroupMember) {
			if (imChatGroupMember == null) {
				return;
			}
			// 显示用户名称
			if (StringUtils.isNullOrEmpty(imChatGroupMember.truename)) {
				name.setText(null);
			} else {
				name.setText(imChatGroupMember.truename);
			}
			// 加载头像
			try {
				// Avatar load failures are only printed, so the cell still shows its name.
				new ImageLoaderForPanelNew().setDefaultImage(ViewConstant.PERSONAL_BIG_ICON,
						ViewConstant.SIZE_PIC_CHAT_List_ICON, ViewConstant.SIZE_PIC_CHAT_List_ICON)
						.setImageSize(ViewConstant.SIZE_PIC_CHAT_List_ICON, ViewConstant.SIZE_PIC_CHAT_List_ICON)
						.display(icon, imChatGroupMember.logourl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A new holder is built for each member on every page change, so each holder gets this
			// listener once. It opens the detail dialog for the member's userid at the click
			// coordinates, which are relative to the holder and are passed along with icon.
			addMouseListener(new MouseAdapter() {
				//打开用户详情弹窗
				@Override
				public void mouseClicked(MouseEvent e) {
					UserDetailDialog userDetailDialog = new UserDetailDialog(imChatGroupMember.userid);
					userDetailDialog.show(icon, e.getX(), e.getY());
				}
			});
		}

	}
}
