/*
 * Shows an undecorated, fixed-size window centered on screen, telling the user the account was
 * signed in elsewhere and they have been forced offline. Both the exit button and the header's
 * close icon call System.exit(0), which ends the whole process rather than just this window. The
 * header strip records where the mouse was pressed and moves the frame while it is dragged. main
 * opens the window on its own.
 */
package app.ui.frame;

import app.ui.ViewConstant;
import app.ui.widget.CloseIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;

/**
 * 被迫下线提示界面
 */
public class BreakUI extends JFrame {

	/**
	 * Dialog size from ViewConstant, used for centering and reapplied on every drag so the size
	 * never changes.
	 */
	private int w = ViewConstant.SIZE_DIALOG_WIDTH;
	private int h = ViewConstant.SIZE_DIALOG_HEIGHT;

	/**
	 * Press point inside the header: written by mousePressed and read by mouseDragged.
	 */
	private int xx;
	private int yy;
	private Color backColor = Color.decode("#F5F5F5");

	public BreakUI() {
		setUndecorated(true);
		// 不使用窗口装饰
		getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		// 设置窗口不可变
		setResizable(false);
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();
		// Centers the window, e.g. on a 1920-pixel-wide screen with a 400-pixel dialog, x = (1920
		// - 400) / 2 = 760.
		setBounds((int) ((screenSize.getWidth() - w) / 2), (int) ((screenSize.getHeight() - h) / 2), w, h);
		initView();
	}

	private void initView() {
		JPanel root = new JPanel();
		// Vertical stack. The glue added after each row shares any spare height between the rows.
		BoxLayout bl = new BoxLayout(root, BoxLayout.Y_AXIS);
		root.setLayout(bl);
		root.setBackground(backColor);
		{
			JComponent headLayout = initHeadViews();
			root.add(headLayout);
			root.add(Box.createVerticalGlue());
		}

		JPanel jPanelMiddle = new JPanel();
		{
			JLabel jLabel = new JLabel();
			jLabel.setText("您的账号在另一地点登陆,您被迫下线");
			jPanelMiddle.add(jLabel);
		}
		root.add(jPanelMiddle);
		root.add(Box.createVerticalGlue());

		JPanel jPanelBottom = new JPanel();
		JButton button = new JButton();
		button.setText("退 出");
		jPanelBottom.add(button);
		root.add(jPanelBottom);
		root.add(Box.createVerticalGlue());
		add(root);
		// 监听退出
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				//退出登录
				System.exit(0);
			}
		});
	}

	private JComponent initHeadViews() {
		JPanel headLayout = new JPanel();
		{
			{
				headLayout.setLayout(new BoxLayout(headLayout, BoxLayout.X_AXIS));
				// 添加一个偏移
				headLayout.add(Box.createHorizontalStrut(10));
				JLabel title = new JLabel("OA天下聊");
				headLayout.add(title);
				headLayout.add(Box.createHorizontalGlue());
				JLabel close = new CloseIcon();
				headLayout.add(close);
				close.addMouseListener(new CloseMouseListener());
			}
		}
		// 添加监听
		headLayout.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				super.mousePressed(e);
				xx = e.getX();
				yy = e.getY();
			}
		});
		// 添加拖拽监听
		headLayout.addMouseMotionListener(new MouseAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				super.mouseDragged(e);
				// e.getX() is relative to the header, which moves with the frame, so adding the
				// cursor offset minus the press offset keeps the grabbed point under the cursor.
				setBounds(getX() + e.getX() - xx, getY() + e.getY() - yy, w, h);
			}
		});
		return headLayout;
	}

	/**
	 * Gives the close icon the same behavior as the exit button.
	 */
	class CloseMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			super.mouseClicked(e);
			// 退出登录
			System.exit(0);
		}
	}

	public static void main(String[] args) throws Exception {
		new BreakUI().setVisible(true);

	}
}
