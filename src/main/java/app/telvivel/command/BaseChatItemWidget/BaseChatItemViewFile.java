/*
 * Lays out a chat item as a content panel built by the subclass, with a toolbar row under it
 * holding a progress bar and a resend label. The constructor calls getContentView before it builds
 * the toolbar, because the toolbar's widths come from the content's preferred size. removeToolBox
 * and showToolBox detach or reattach that row and resize the whole panel to match.
 */
package app.telvivel.command.BaseChatItemWidget;

import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

import org.jb2011.lnf.beautyeye.ch12_progress.BEProgressBarUI;

/**
 * 聊天内容Item View ,每个View的基类
 */
public abstract class BaseChatItemViewFile extends JPanel
{

	/** 聊天数据 */
	public Chat chat;

	/** 发送过程中进度条 */
	protected JProgressBar bar = new JProgressBar(0, 0, 100);

	/** 发送失败按钮，重发该信息 */
	protected JLabel reSend = new JLabel();

	/**
	 * 聊天内容View
	 */
	public JPanel content;

	/**
	 * 底部工具条高度
	 */
	private int toolbox_H = 36;

	/**
	 * 重发按钮宽高
	 */
	private int send_wh = 36;

	private JPanel toolbox = new JPanel();

	/**
	 * getContentView runs from here, before the subclass's constructor body and its own field
	 * initializers.
	 */
	public BaseChatItemViewFile(Chat chat)
	{
		this.chat = chat;
		init();
	}

	private void init()
	{
		initView();
	}

	private void initView()
	{
		setLayout(new MigLayout("ins 0", "[grow,fill]", "[center]"));

		content = getContentView();

		// 初始化底部工具view
		initToolBox();

		// 添加到父容器(Panel)
		add(content, "wrap");
		add(toolbox, "wrap");
	}

	private void initToolBox()
	{
		Dimension cSize = content.getPreferredSize();

		Dimension size = new Dimension(cSize.width, toolbox_H);
		// The bar leaves room for the 36-pixel resend label and the 10-pixel strut added below: a
		// 300-wide content gives 300 - 36 - 10 = 254, so the toolbar row adds up to the content
		// width.
		Dimension bsize = new Dimension(cSize.width - send_wh - 10, 5);

		bar.setPreferredSize(bsize);
		bar.setSize(bsize);

		bar.setUI(new BEProgressBarUI());

		Dimension iconSize = new Dimension(send_wh, send_wh);
		reSend.setPreferredSize(iconSize);
		reSend.setSize(iconSize);

		toolbox.setPreferredSize(size);
		toolbox.setSize(size);
		toolbox.setOpaque(true);
		toolbox.setLayout(new BoxLayout(toolbox, BoxLayout.X_AXIS));

		// 将发送进度条添加到toolbox
		toolbox.add(bar);
		// 加新的左右间离
		toolbox.add(Box.createHorizontalStrut(10));
		// 重新添加到toolbox的右边
		toolbox.add(reSend);
	}

	/**
	 * 开始一个后台线程发送信息
	 * 
	 * @param chat
	 */
	public abstract void startSendThread(Chat chat);

	/**
	 * 获取聊天显示主体内容View（除了进度条，重发按钮）
	 */
	public abstract JPanel getContentView();

	/**
	 * 透藏底部工具view
	 */
	public void removeToolBox()
	{
		// 移除底部
		remove(toolbox);

		// Shrinks the panel back to the content alone so it no longer reserves the toolbar's
		// height.
		Dimension cSize = content.getPreferredSize();
		setSize(cSize);
		setPreferredSize(cSize);

		repaint();
	}

	/**
	 * 显示底部工具view
	 */
	public void showToolBox()
	{
		// 先移除再添加，确保位置正确
		remove(toolbox);
		add(toolbox, "wrap");

		Dimension cSize = content.getPreferredSize();
		// Height is the content plus the toolbar, e.g. 64 + 36 = 100 for a file item.
		Dimension size = new Dimension(cSize.width, cSize.height + toolbox_H);
		setSize(size);
		setPreferredSize(size);

		repaint();
	}

	public void setViewSize(JComponent view, int w, int h)
	{
		Dimension size = new Dimension(w, h);
		view.setSize(size);
		view.setPreferredSize(size);
	}

	/**
	 * 设置icon
	 * @param lable
	 * @param name
	 */
	public void setReSendIcon(JLabel lable,String name)
	{
		ImageIcon iconResource = IconUtils.getImageIconResource(name);
		if (iconResource != null)
		{
			// Scaled to 24x24 to fit inside the 36x36 resend label; a missing resource leaves the
			// icon null, which clears the label.
			iconResource.setImage(iconResource.getImage().getScaledInstance(24, 24, Image.SCALE_DEFAULT));
		}
		lable.setIcon(null);
		lable.setIcon(iconResource);
	}
}
