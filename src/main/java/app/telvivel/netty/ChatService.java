/*
 * Keeps one chat WebSocket connection alive for the logged-in user. startSocket first posts login
 * details over HTTP to a dispatch endpoint and parses the reply into chatLoginInfo, which holds
 * the socket URL and key. startSocketConnect then opens a NettyClient using those values as
 * handshake headers, so it must only run after a dispatch has succeeded. Each incoming chat passes
 * through a duplicate filter, callback dispatch and a Command lookup before it is stored and
 * shown. Failures at either stage schedule a Timer retry, and count and socketRunTime decide how
 * long to wait and which stage to repeat.
 */
package app.telvivel.netty;

import app.App;
import app.HttpApi.HttpApi;
import app.ZenneVia.BaseObservableN;
import app.ZenneVia.ObserverCommandAll;
import app.ZenneVia.ViewObserver;
import app.bean.ChatLoginInfo;
import app.utils.Constant;
import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.utils.Utils;
import app.telvivel.bean.Chat;
import app.telvivel.command.Command;
import app.telvivel.command.DeleteBuddy;
import app.telvivel.command.ReCallC;
import app.telvivel.comment.ChatInit;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.frame.BreakUI;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

public class ChatService {


	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static ChatService chatservice;

	/**
	 * Null before the first connect and after closeSocket; while it is null, sendSocketMessage
	 * drops its data without error.
	 */
	private NettyClient nettyClient;

	private ChatLoginInfo chatLoginInfo;

	/**
	 * Counts consecutive dispatch or socket failures; onConnect resets it to 0, and
	 * onErrorDisconnect reads it to pick a retry delay.
	 */
	private volatile int count = 0;

	/**
	 * Milliseconds timestamp of the last successful connect; it stays 0 until the first one.
	 */
	private long socketRunTime;

	/**
	 * Recently received chats, which contain scans to drop repeated messageids.
	 */
	private Queue<Chat> mQueue = new LinkedList<>();

	public ChatLoginInfo getChatLoginInfo() {
		return chatLoginInfo;
	}

	public static ChatService getInstance() {
		if (chatservice == null) {
			chatservice = new ChatService();
		}
		return chatservice;
	}

	/**
	 * 开始对应的socket连接
	 */
	public void startSocket() {
		// A new worker is created on each call because a SwingWorker can only be executed once.
		LoginChatTask loginChatTask = new LoginChatTask();
		loginChatTask.execute();
	}

	public void closeSocket() {
		if (nettyClient != null) {
			nettyClient.close();
			nettyClient = null;
		}
	}


	public void sendSocketMessage(final String data) {
		// The send runs off the caller's thread, and send exceptions are only printed.
		Utils.runInNewAsynThread(new Runnable() {//在新线程中发送
			@Override
			public void run() {
				if (nettyClient != null) {
					try {
						nettyClient.sendMessage(data);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	class LoginChatTask extends SwingWorker<ChatLoginInfo, Void> {
		@Override
		protected ChatLoginInfo doInBackground() throws Exception {
			// Form fields for the dispatch request; password and verifycode are sent as empty
			// strings.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("imei", Utils.getIpConfig());
			map.put("os", ChatInit.getClientType());
			map.put("agentid", String.valueOf(App.getInstance().getUserInfo().getData().getId()));
			map.put("username", ChatInit.getImusername());
			map.put("password", "");
			map.put("city", App.getInstance().getUserInfo().getData().getCity());
			map.put("verifycode", "");
			map.put("usertype", ChatInit.getUserType());
			map.put("clienttype", ChatInit.getClientType());
			map.put("nickname", App.getInstance().getUserInfo().getData().getName());
			map.put("version", Constant.version);
            String url_login = "http://oachat.client.example/HttpConnection";
			String result_login = HttpApi.postRequest(url_login, map);
			LogManagerControl.ShowLog("首次获取IM调度接口--", result_login);
			// A malformed reply throws here, and done then receives the error through get().
			return new Gson().fromJson(result_login, ChatLoginInfo.class);
		}

		@Override
		protected void done() {
			try {
				// get() rethrows a background failure wrapped in ExecutionException, which takes
				// the catch branch and retries dispatch after 3 seconds.
				chatLoginInfo = get();
				// Connects only when the reply has a wsurl and a user is still logged in;
				// otherwise dispatch is retried.
				if (chatLoginInfo != null && !StringUtils.isNullOrEmpty(chatLoginInfo.wsurl) && App.getInstance().getUserInfo() != null) {
					Utils.runInNewAsynThread(new Runnable() {//连接和握手会阻塞，不在界面线程中进行
						@Override
						public void run() {
							startSocketConnect();
						}
					});
				} else {
					count++;
					reStartDiaoDu(3);//重新调用IM调度接口
				}
			} catch (Exception e) {
				e.printStackTrace();
				count++;
				reStartDiaoDu(3);//调度接口请求或解析失败，重新调用IM调度接口
			}
		}
	}

    /**
     * delayed秒后，重新获取调度接口
	 */
	private void reStartDiaoDu(int delayed) {
		LogManagerControl.ShowLog("重新获取IM调度接口--", delayed + "");
		// Each retry gets its own Timer thread, and cancelling it inside run ends that thread
		// after the single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				startSocket();
				timer.cancel();
			}
		}, delayed * 1000);
	}

    /**
     * delayed秒后重新socket长连接
	 */
	private void reStartSocketConnect(int delayed) {
		LogManagerControl.ShowLog("重新进行socket的长连接--", delayed + "");
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				startSocketConnect();
				timer.cancel();
			}
		}, delayed * 1000);
	}

	private void onErrorDisconnect() {
		// Delay by failure count: counts up to 3 wait 3 s, 4 to 13 wait 5 s, and 14 or more wait 6
		// s; for example, a count of 5 waits 5 s.
		int delayed = 0;
		if (count <= 3) {
			delayed = 3;
		} else if (count <= 13) {
			delayed = 5;
		} else {
			delayed = 6;
		}

		// Goes back to dispatch when the last successful connect was over 12 hours (43,200,000 ms)
		// ago; because socketRunTime is 0 before any success, a client that has never connected
		// always repeats dispatch.
		if (System.currentTimeMillis() - socketRunTime > 12 * 60 * 60 * 1000) {// 12小时
			reStartDiaoDu(delayed);//重新获取IM调度接口
		} else {
			reStartSocketConnect(delayed);//重新进行socket连接
		}
	}

	private void startSocketConnect() {
		LogManagerControl.ShowLog("首次进行socket的长连接--", "");
		// Handshake headers: city and username are URL-encoded as UTF-8, and the dispatch
		// publickey is sent as Sec-WebSocket-Protocol.
		HashMap<String, String> hashMap = new HashMap<String, String>();
		try {
			hashMap.put("imeinew", Utils.getIpConfig());
			hashMap.put("city", URLEncoder.encode(App.getInstance().getUserInfo().getData().getCity(), "UTF-8"));
			hashMap.put("Sec-WebSocket-Protocol", chatLoginInfo.publickey);
			hashMap.put("username", URLEncoder.encode(ChatInit.getImusername(), "UTF-8"));
			hashMap.put("clienttype", ChatInit.getClientType());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// start blocks until the TCP connection and handshake finish, which is why this method
		// runs off the UI thread.
		nettyClient = new NettyClient(chatLoginInfo.wsurl, hashMap, new NettyClient.Handler() {
			@Override
			public void onConnect() {
				LogManagerControl.ShowLog("socket长连接成功", "");
				try {
					// Resetting the count makes the next failure use the shortest delay.
					count = 0;//成功，count计数清零
					socketRunTime = System.currentTimeMillis();//获取socket连接成功之后当前系统的运行时间

					Utils.runInEDTThread(new Runnable() {
						@Override
						public void run() {//立即发送获取人员的快捷指令
							ChatInstructionGetBuddyService chatInstructionService = new ChatInstructionGetBuddyService();
							chatInstructionService.start();
						}
					});

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onMessage(String message) {
				try {
					// The server is dropping this client, so BreakUI is shown and the socket is
					// closed; close sets the client's closed flag, so NettyClient.onDisconnect no
					// longer reaches the reconnect path.
					if ("break".equals(message)) {//接收到此消息表示此时应该断开socket的连接
						Utils.runInEDTThread(new Runnable() {
							@Override
							public void run() {
								new BreakUI().setVisible(true);
							}
						});
						closeSocket();
						return;
					}

					Chat chat = new Chat(message);
					// 过滤掉重复的消息
					if (contain(chat)) {
						return;
					}
					addToQueue(chat);

					// Callbacks registered for messagekey run before Command handling, even when
					// no Command matches.
					BaseObservableN.dealInstructionHandler(chat.messagekey, chat);//处理消息关联的回调

					//然后根据回调指令获取到对应的Command
					Command command = Command.getCommand(chat);
					if (command == null) {//为空时直接返回
						return;
					}
					//然后根据回调指令处理不同类型的Command
					command.dealChatForSocket(chat);//socket返回消息的解析(socket接收消息处理方法)

					// Recall results 1 and 2 refresh the view, and 3 means the message is too old
					// to recall; the dialog appears only when isComMsg is "0". Every recall
					// returns here without being stored as a normal message.
					if (command instanceof ReCallC) {//撤销消息的操作
						int reCallResult = BaseDao.getChatDao().reCallChatMessage(chat);
						if (reCallResult == 1 || reCallResult == 2) {
							ObserverCommandAll.FreashChat.object = chat;
							ViewObserver.getInstance().setData(ObserverCommandAll.FreashChat);
							return;
						}
						if (reCallResult == 3) { // 自己不能撤超过2分钟的消息
							if ("0".equals(chat.isComMsg)) {
								Utils.runInEDTThread(new Runnable() {
									@Override
									public void run() {
										JOptionPane.showMessageDialog(App.getInstance().getMainWindow(), "发送超过2分钟，消息不能被撤回");
									}
								});
							}
							return;
						}
						return;
					}

					// Chats with a user_key are stored and refreshed; when houseid is empty, the
					// sender's profile is also fetched in the background.
					if (!StringUtils.isNullOrEmpty(chat.user_key)) {
						if (StringUtils.isNullOrEmpty(chat.houseid)) {
							new GetUserInfo(chat.tousername).execute();//调用经纪人详情接口
						}
						//消息数据插入数据库
						BaseDao.getChatDao().insertToIM(chat,
								command.isInsertChatListTable(chat), command.isInsertChatTable(chat));

						//刷新聊天界面
						ObserverCommandAll.FreashChat.object = chat;
						ViewObserver.getInstance().setData(ObserverCommandAll.FreashChat);
						if (command.isShowMessageCommand()) {//判断是否为需要提示的消息
							Utils.startTwinkle();//发送消息的效果
						}
					} else {//删除命令
						if (command instanceof DeleteBuddy) {
							// 刷新通讯录
							ObserverCommandAll.FreashChat.object = chat;
							ViewObserver.getInstance().setData(ObserverCommandAll.FreashChat);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onDisconnect() {
				LogManagerControl.ShowLog("socket的长连接断开", "");
				try {
					// The count is raised before onErrorDisconnect so the delay reflects this
					// failure.
					count++;
					onErrorDisconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		nettyClient.start();
	}

	private void addToQueue(Chat chat) {
		// Evicts one entry before adding once the size exceeds 10, so the queue holds at most 11:
		// with 11 entries, poll leaves 10 and offer brings it back to 11.
		if (mQueue != null && mQueue.size() > 10) {
			mQueue.poll();
		}
		if (mQueue == null) {
			mQueue = new LinkedList<>();
		}
		mQueue.offer(chat);
	}

	private boolean contain(Chat chat) {
		if (mQueue != null && mQueue.size() != 0) {
			Iterator<Chat> it = mQueue.iterator();
			while (it.hasNext()) {
				Chat tmpChat = it.next();
				// Entries with an empty messageid never match, so chats without an id are never
				// filtered.
				if (!StringUtils.isNullOrEmpty(chat.messageid) && !StringUtils.isNullOrEmpty(tmpChat.messageid)) {
					if (chat.messageid.equals(tmpChat.messageid)) {
						return true;
					}
				}
			}
		}
		return false;
	}

}
