/*
 * Shows one conversation's message history in a read-only text pane, a page at a time, with
 * previous/next arrows beneath it. reFresh(ChatList) or an arrow click clears the pane and starts
 * a GetHistoryMessage worker. The worker builds a signed HTTP query for a group or a private chat
 * and parses the JSON reply off the EDT. Its done() passes the page to the private reFresh
 * overload, which embeds one item view per chat and scrolls to the bottom. The fields fn,
 * messageid and lastChat are shared across pages: the paging direction, the cursor and the
 * previously shown chat.
 */
package app.ui.jPanelNew;

import app.HttpApi.HttpApi;
import app.bean.ChatMsgHistoryInfo;
import app.ui.ViewConstant;
import app.utils.JTextPaneUtils;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.command.Command;
import app.telvivel.command.baseHistoryMessageItemView.BaseHistoryMessageItemView;
import app.telvivel.comment.ChatInit;
import app.telvivel.netty.ChatService;

import com.google.gson.Gson;

import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

public class MessageHistory extends JPanel {

	private JTextPane jTextPane;
	private JLabel pre;
	private JLabel next;
	private JLabel text;
	private ChatList chatList;
	/**
	 * Besides being sent as the request's fn parameter, this value picks the loop direction when a
	 * page is drawn.
	 */
	private String fn = "p"; // 翻页向前是p ,n向后是n
	/**
	 * Holds the messageid of the last element of the previous page; while null, the request and
	 * its signature carry no messageid at all.
	 */
	private String messageid; // 没有就是用最新的信息
	/**
	 * At most one worker is kept; startTask cancels a running one before starting the next.
	 */
	private GetHistoryMessage task;
	private String total; // 全部条数
	/**
	 * The chat appended just before the current one, handed to each item view as its neighbour;
	 * reset to null for a new conversation.
	 */
	private Chat lastChat;
	private String key = "YOUR_SIGN_KEY";

	public MessageHistory() {
		initSelf();
		initView();
		initListener();
	}

	private void initSelf() {
		// One grow column after a 1 px gap (kept free for the left border line drawn in
		// paintComponent), and two rows: the pane grows and the paging bar is fixed at 50 px.
		setLayout(new MigLayout("insets 0", "1[grow]", "[grow]0[50]"));
	}

	public void reFresh(ChatList chatList) {
		this.chatList = chatList;
		// A new conversation starts again from its latest page, in an empty pane.
		messageid = null;
		fn = "p";
		lastChat = null;
		jTextPane.setText("");

		startTask();
	}

	private void initView() {
		JScrollPane chatScrollPane = new JScrollPane();
		chatScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		jTextPane = new JTextPane();
		jTextPane.setEditable(false);
		chatScrollPane.setViewportView(jTextPane);
		add(chatScrollPane, "grow,wrap");

		// 向前向后翻页
		JPanel moreJpanel = new JPanel();
		moreJpanel.setLayout(new BoxLayout(moreJpanel, BoxLayout.X_AXIS));

		pre = new JLabel();
		pre.setIcon(IconUtils.getImageIconResource("icon_page_pre.png"));
		next = new JLabel();
		next.setIcon(IconUtils.getImageIconResource("icon_page_next.png"));
		text = new JLabel();

		moreJpanel.add(Box.createHorizontalGlue());
		moreJpanel.add(pre);
		moreJpanel.add(Box.createHorizontalStrut(30));
		moreJpanel.add(text);
		moreJpanel.add(Box.createHorizontalStrut(30));
		moreJpanel.add(next);
		moreJpanel.add(Box.createHorizontalGlue());

		add(moreJpanel, "grow,gapbottom 10");

		setBorder(BorderFactory.createEmptyBorder());
		jTextPane.setBorder(BorderFactory.createEmptyBorder());
		chatScrollPane.setBorder(BorderFactory.createEmptyBorder());
	}

	private void initListener() {
		pre.addMouseListener(new MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				Document document = jTextPane.getDocument();
				try {
					// The next page replaces the pane's contents rather than adding to them;
					// messageid is kept, so the request continues from the current cursor.
					document.remove(0, document.getLength());
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}

				fn = "p";
				startTask();
			};
		});

		next.addMouseListener(new MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				Document document = jTextPane.getDocument();
				try {
					document.remove(0, document.getLength());
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}

				fn = "n";
				startTask();
			};
		});
	}

	private void startTask() {
		// cancel(true) interrupts the background fetch; the cancelled worker's done() then returns
		// early, so an old reply never draws over a newer one.
		if (task != null && !task.isDone() && !task.isCancelled()) {
			try {
				task.cancel(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		task = new GetHistoryMessage();
		task.execute();
	}

	public class GetHistoryMessage extends SwingWorker<ChatMsgHistoryInfo, Void> {

		@Override
		protected ChatMsgHistoryInfo doInBackground() throws Exception {
			// Request parameters; the signature below covers every parameter except im_username
			// and sign itself.
			Map<String, String> map = new HashMap<String, String>();

			String sign;

			// 是否是群聊天
			if (!StringUtils.isNullOrEmpty(chatList.houseid)) {
				map.put("command", "getGroupChatMsgHistory");
				map.put("groupid", chatList.houseid);
				map.put("fn", fn);

				if (StringUtils.isNullOrEmpty(messageid)) {
					// Keys are concatenated in alphabetical order with no separators, followed by
					// the login publickey and key, and then MD5-hashed; for example, fn=p and
					// groupid=g1 give "command=getGroupChatMsgHistoryfn=pgroupid=g1" plus
					// publickey plus key.
					String signSource = "command=" + "getGroupChatMsgHistory" + "fn=" + fn
							+ "groupid=" + chatList.houseid + ChatService.getInstance().getChatLoginInfo().publickey + key;

					sign = Utils.getMD5Str(signSource);
				} else {
					map.put("messageid", messageid);

					String signSource = "command=" + "getGroupChatMsgHistory" + "fn=" + fn + "groupid="
							+ chatList.houseid + "messageid=" + messageid + ChatService.getInstance().getChatLoginInfo().publickey
							+ key;

					sign = Utils.getMD5Str(signSource);
				}
			} else {
				map.put("command", "getChatMsgHistory");
				map.put("from", ChatInit.getImusername());
				map.put("sendto", chatList.tousername);
				map.put("fn", fn);

				if (StringUtils.isNullOrEmpty(messageid)) {
					// The private-chat form keeps the same alphabetical order: command, fn, from,
					// then messageid when present, then sendto.
					String signSource = "command=" + "getChatMsgHistory" + "fn=" + fn + "from=" + ChatInit.getImusername()
							+ "sendto=" + chatList.tousername + ChatService.getInstance().getChatLoginInfo().publickey + key;

					sign = Utils.getMD5Str(signSource);
				} else {
					map.put("messageid", messageid);

					String signSource = "command=" + "getChatMsgHistory" + "fn=" + fn + "from=" + ChatInit.getImusername()
							+ "messageid=" + messageid + "sendto=" + chatList.tousername
							+ ChatService.getInstance().getChatLoginInfo().publickey + key;

					sign = Utils.getMD5Str(signSource);
				}
			}

			// im_username is added after signing, so it is not part of signSource.
			map.put("im_username", ChatInit.getImusername());
			map.put("sign", sign);

			String headUrl = "http://im-server.example/ClientInterface";
			String result = HttpApi.getRequestNoheader(headUrl, map);

			Gson gson = new Gson();
			// The reply maps onto ChatMsgHistoryInfo; a null result or a missing message list is
			// ignored later by reFresh.
			return gson.fromJson(result, ChatMsgHistoryInfo.class);
		}

		@Override
		protected void done() {
			// done() runs on the EDT, so the pane may be touched from here on.
			super.done();
			// A task cancelled for a newer one has no result.
			if (isCancelled()) {
				return;
			}

			try {
				// get() has the static type ChatMsgHistoryInfo, so this calls the private overload
				// and not reFresh(ChatList); if the fetch throws, the failure is rethrown as an
				// ExecutionException, printed, and the pane stays empty.
				reFresh(get());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	private void reFresh(ChatMsgHistoryInfo chatMsgHistoryInfo) {
		if (chatMsgHistoryInfo == null || chatMsgHistoryInfo.message == null) {
			return;
		}
		// 总数
		this.total = chatMsgHistoryInfo.total;

		List<Chat> chats = chatMsgHistoryInfo.message;
		// The cursor moves to the last element of the page; an empty page leaves messageid
		// unchanged, so the next click repeats the same request.
		if (chats.size() > 0) {
			this.messageid = chats.get(chats.size() - 1).messageid;
		}

		int size = chats.size();
		// With size 3 and fn "p", indexes 2, 1, 0 are appended and index 1 gets chats[2] as
		// lastChat; with "n", indexes 0, 1, 2 are appended and index 1 gets chats[0]. The first
		// appended item keeps whatever lastChat already held.
		if ("p".equals(fn)) {
			for (int i = size - 1; i >= 0; i--) {
				lastChat = (i == size - 1 ? lastChat : chats.get(i + 1));

				Chat chat = chats.get(i);
				appendOneHistoryChat(chat);
			}
		} else {
			for (int i = 0; i < size; i++) {
				lastChat = (i == 0 ? lastChat : chats.get(i - 1));

				Chat chat = chats.get(i);
				appendOneHistoryChat(chat);
			}
		}

		// The cast relies on the pane sitting in a viewport whose parent is the scroll pane built
		// in initView.
		JTextPaneUtils.scrollToBottom((JScrollPane) jTextPane.getParent().getParent());
	}

	private void appendOneHistoryChat(Chat chat) {
		StyledDocument doc = jTextPane.getStyledDocument();
		SimpleAttributeSet attributeSet = new SimpleAttributeSet();

		// Command chooses the item view class for this chat; when it has no command or no view,
		// the chat is silently skipped.
		Command command = Command.getCommand(chat);
		if (command == null) {
			return;
		}
		Class ui = command.getHistoryItemView(chat);
		if (ui == null) {
			return;
		}

		BaseHistoryMessageItemView jPanel = null;
		try {
			// newInstance needs an accessible no-argument constructor; any failure is printed and
			// the chat is skipped.
			jPanel = (BaseHistoryMessageItemView) ui.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (jPanel == null) {
			return;
		}

		jPanel.setMainData(chat, lastChat);

		// The component attribute makes the inserted characters render as the item panel, so each
		// chat becomes one embedded component at the end of the document.
		StyleConstants.setComponent(attributeSet, jPanel);
		try {
			// 插入换行,直接拼一个"n"就行了,不要使用Ponit("n")
			doc.insertString(doc.getLength(), "n\n", attributeSet);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws a 1 px light-grey vertical line at the left edge, the full height of the panel.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics g2d = g.create();
		g2d.setColor(ViewConstant.COLOR_e8e8e8);
		int h = this.getHeight();
		g2d.drawLine(0, 0, 0, h);
		g2d.dispose();
	}
}
