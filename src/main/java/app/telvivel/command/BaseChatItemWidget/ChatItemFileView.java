/*
 * Shows a file message as an icon, a fitted file name, a size and a status line, and drives the
 * file's upload or download. The base constructor calls getContentView to build the labels, then
 * initV parses msgContent through getFileIconByChat to fill the icon, name and size. initData
 * chooses between uploading, downloading, or only showing "sent", depending on the sender and on
 * whether chat.message already holds a URL. Upload and download callbacks post their label and bar
 * changes through Utils.runInEDTThread, and a failure arms the resend label with a retry. After a
 * successful upload the URL goes into chat.message and startSendThread stores and sends the
 * message in the background.
 */
package app.telvivel.command.BaseChatItemWidget;

import app.ui.ViewConstant;
import app.utils.FileCacheUtils;
import app.utils.FileUploadSwingWorker;
import app.utils.FileUploadUtils;
import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;
import app.telvivel.netty.ChatService;
import app.telvivel.sqlite.dao.BaseDao;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * FILE类型的Item View
 */
public class ChatItemFileView extends BaseChatItemViewFile
{
	/**
	 * Assigned by getContentView while the base constructor runs; they have no initializers, so
	 * those values survive when this class's field initialization runs afterwards.
	 */
	public JLabel icon, title, lsize, status; // 图标，文件标题，文件大小，文件状态(是否已下载接收)

	/**
	 * These are filled as a side effect of getFileIconByChat, so that call must come before
	 * filename and size are used. size stays "" when msgContent cannot be read.
	 */
	private String filename, size = "";
	/**
	 * Compile-time constants, so they already hold 300 and 64 when getContentView uses them from
	 * the base constructor.
	 */
	private final int w = 300;
	private final int h = 64;

	/**
	 * The click listener currently on reSend, kept so reSetResendEvent can detach it before
	 * installing another.
	 */
	private MouseListener mouseListener;

	public ChatItemFileView(Chat chat)
	{
		super(chat);
		initV();
	}

	private void initV()
	{

		Font f12 = new Font(ViewConstant.fontStr, Font.BOLD, 12);
		Font f14 = new Font(ViewConstant.fontStr, Font.BOLD, 14);

		title.setFont(f14);
		lsize.setForeground(new Color(182, 182, 182));
		lsize.setFont(f12);
		status.setFont(f12);
		status.setForeground(new Color(182, 182, 182));

		ImageIcon iconByChat = getFileIconByChat(chat);
		if (iconByChat != null)
		{
			iconByChat.setImage(iconByChat.getImage().getScaledInstance(64, 64, Image.SCALE_DEFAULT));
		}
		icon.setIcon(iconByChat);

		if (filename != null)
		{
			filename = Utils.getFitStringByJLabel(title, filename, "...", 200);
		}
		title.setText(filename);

		// Only an all-digit byte count is converted: "2048" becomes "2 k", while "500" gives 0
		// kilobytes and is shown unchanged.
		if (size.matches("^\\d+$"))
		{
			long kilobytes = Long.parseLong(size) / 1024;
			if (kilobytes > 0) size = kilobytes + " k";
		}
		lsize.setText("文件大小： " + size);

		setViewSize(this, w, h);
	}

	@Override
	public void startSendThread(final Chat chat)
	{
		// Runs off the EDT, and the database insert comes before the socket send.
		Utils.runInAsynThread(new Runnable()
		{

			@Override
			public void run()
			{
				// 1.通过socket发送信息：
				BaseDao.getChatDao().insertToIM(chat, true, true);// 发送信息前需要将数据保存的数据库
				ChatService.getInstance().sendSocketMessage(chat.getString());
				Utils.runInEDTThread(new Runnable()
				{
					@Override
					public void run()
					{
					}
				});

			}
		});
	}

	public void downloadDocument()
	{
		File fileCache = FileCacheUtils.getFileCache(chat);
		// 存在就直接显示
		if (fileCache != null)
		{
			status.setText("已下载完成");
			// 透藏状态条
			removeToolBox();
			return;
		}

		// 显示
		showToolBox();

		FileCacheUtils.downloadFile(chat, new FileUploadUtils.UploadProgressInterface()
		{

			@Override
			public void progress(final int position)
			{
				Utils.runInEDTThread(new Runnable()
				{

					@Override
					public void run()
					{
						// The status cycles through one to three dots by position modulo 3; e.g.
						// position 7 gives 1, two dots.
						int count = position % 3;
						if (count == 0)
						{
							status.setText("正在下载.");
						} else if (count == 1)
						{
							status.setText("正在下载..");
						} else if (count == 2)
						{
							status.setText("正在下载...");
						}
						bar.setValue(position);
						// At 100 the retry handler and its icon are cleared and the toolbar is
						// hidden.
						if (position == 100)
						{
							reSetResendEvent(null, null);
							removeToolBox();
							status.setText("已下载完成");
						}

					}
				});
			}

			@Override
			public void onFaild(Exception e)
			{
				Utils.runInEDTThread(new Runnable()
				{
					@Override
					public void run()
					{
						status.setText("下载失败");
						Runnable r = new Runnable()
						{
							@Override
							public void run()
							{
								// A retry click reruns downloadDocument, which rechecks the cache
								// first.
								downloadDocument();
							}
						};
						reSetResendEvent("resend.png", r);
					}
				});
				LogManagerControl.ShowLog("ChatItemFileView:下载文件出错", e);
			}
		});
	}

	private void reSetResendEvent(String iconname, final Runnable r)
	{
		// Detaching the old listener first keeps a single click from also running an earlier
		// retry.
		if (mouseListener != null)
		{
			reSend.removeMouseListener(mouseListener);
			mouseListener = null;
		}
		// Both an icon name and an action are needed to arm a retry; otherwise the label is left
		// blank with no click action.
		if (!StringUtils.isNullOrEmpty(iconname) && r != null)
		{
			setReSendIcon(reSend, iconname);

			mouseListener = new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					r.run();
				}
			};

			reSend.addMouseListener(mouseListener);
		} else
		{
			reSend.setIcon(null);
		}
	}

	private FileUploadSwingWorker uploadSwingWorker;

	/**
	 * 上传文件
	 */
	public void uploadDocument()
	{
		// 如果message里面的地址已经存在，那么就直接进行发送

		// 已经上传完成
		if (!StringUtils.isNullOrEmpty(chat.message))
		{
			// 已经发送完成，属于看见文件已经发送成功的情况，但是确实没有发送至对方
			status.setText("已发送");
			removeToolBox();// 透藏状态条
			return;
		}
		// 取消上传
		if (uploadSwingWorker != null && !uploadSwingWorker.isDone())
		{
			uploadSwingWorker.cancel(true);
		}

		// 显示状态条
		showToolBox();
		// 上传信息
		uploadSwingWorker = new FileUploadSwingWorker(chat.dataName, chat, new FileUploadSwingWorker.FileUploadCallback()
		{
			@Override
			public void success(String localFilename, String url, final Chat chat)
			{
				Utils.runInEDTThread(new Runnable()
				{

					@Override
					public void run()
					{
						status.setText("已发送");
						removeToolBox();// 透藏状态条
						reSetResendEvent(null, null);
					}
				});
				// Storing the URL in message makes any later uploadDocument call take the early
				// return above.
				chat.dataName = null;
				chat.message = url;
				startSendThread(chat);
			}

			@Override
			public void failed(String localFilename, String msg, Chat chat)
			{
				Utils.runInEDTThread(new Runnable()
				{
					@Override
					public void run()
					{
						status.setText("上传失败");
						// The bar resets so a retry starts from zero.
						bar.setValue(0);
						// 设置重发事件
						Runnable r = new Runnable()
						{
							@Override
							public void run()
							{
								// A retry click reruns uploadDocument, which cancels any worker
								// still running before starting a new one.
								uploadDocument();
							}
						};
						reSetResendEvent("resend.png", r);
					}
				});
				
				StringBuilder sb = new StringBuilder();
				sb.append("发送文件前：上传文件失败:\n");
				sb.append("localFilename:").append(localFilename).append('\n');
				sb.append("msg:").append(msg).append('\n');
				sb.append("chat:").append(chat.toString()).append('\n');
				LogManagerControl.ShowLog(ChatItemFileView.class.getSimpleName(),sb.toString());

			}

			@Override
			public void pushProgress(final int progress)
			{
				Utils.runInEDTThread(new Runnable()
				{

					@Override
					public void run()
					{
						int count = progress % 3;
						if (count == 0)
						{
							status.setText("正在上传中.");
						} else if (count == 1)
						{
							status.setText("正在上传中..");
						} else if (count == 2)
						{
							status.setText("正在上传中...");
						}
						bar.setValue(progress);
					}
				});
			}
		});
		// 执行上传
		uploadSwingWorker.execute();
	}

	public void initData()
	{
		// 来自自己
		if ("0".equals(chat.isComMsg))
		{
			// 上传文件前,没有message信息
			if (StringUtils.isNullOrEmpty(chat.message))
			{
				uploadDocument();
			} else
			{
				// 判断缓存中是否存在，存在就直接显示
				File fileCache = FileCacheUtils.getFileCache(chat);
				if (fileCache == null)
				{
					// 否则就进行下载,下载失败则设置失败事件
					downloadDocument();
				} else
				{
					status.setText("已发送");
				}
			}

		} else
		{
			// 其次来自别人
			downloadDocument();
		}
	}

	@Override
	public JPanel getContentView()
	{

		JPanel root = new JPanel();

		icon = new JLabel();
		title = new JLabel();
		lsize = new JLabel();
		status = new JLabel();

		setViewSize(root, w, h);
		setViewSize(icon, 64, 64);

		root.setOpaque(true);

		// The icon spans two rows on the left; the second column holds the title above a row split
		// between the size and the status.
		root.setLayout(new MigLayout("ins 0", "[][grow,fill]", "[center]"));
		root.add(icon, "w 64!,h 64!,span 1 2");
		root.add(title, "growx,gaptop 10,wrap");
		root.add(lsize, "split 2");
		root.add(status, "wrap,align right");

		return root;
	}

	public ImageIcon getFileIconByChat(Chat chat)
	{
		ImageIcon result = null;
		try
		{
			// If parsing fails, the catch below returns null, filename is left null and size keeps
			// its initial "".
			JSONObject json = new JSONObject(chat.msgContent);
			// Sets filename and size for initV. size is "" when the key is missing, and a number
			// is taken as its text.
			filename = json.has("filename") ? json.getString("filename") : null;
			size = json.has("size") ? json.get("size").toString() : "";
			if (filename == null)
			{
				return null;
			}
			// The extension is the text after the last dot, e.g. "report.docx" gives "docx"; a
			// name with no dot leaves it null and ends in the catch below with no icon.
			String extension = filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1) : null;
			// 设置ICON
			if (extension.contains("doc"))
			{
				result = IconUtils.getImageIconResource("sendfile_word.png");
			} else if (extension.contains("xls"))
			{
				result = IconUtils.getImageIconResource("sendfile_excel.png");
			} else if (extension.contains("pdf"))
			{
				result = IconUtils.getImageIconResource("sendfile_pdf.png");
			} else if (extension.contains("ppt"))
			{
				result = IconUtils.getImageIconResource("sendfile_ppt.png");
			} else if (extension.contains("txt"))
			{
				result = IconUtils.getImageIconResource("sendfile_txt.png");
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

}
