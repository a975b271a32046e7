/*
 * Shows a QR-code login panel and runs a background SwingWorker that carries out the QR login
 * exchange with the login server. The panel reacts to commands broadcast through LoginObserver:
 * openqrtask starts a fresh task, killqrtask and exit stop it, and exit also unregisters the
 * listener. The task loops through these steps: fetch a UUID, download the QR image for it, poll
 * until the code is scanned, poll until the login is confirmed, fetch a token and user id, then
 * ask loginUI for the user info. If any step fails, the loop restarts from a new UUID. On success
 * done() broadcasts LoginCommand.success carrying the user info, and the worker changes the label
 * only through invokeLater.
 */
package app.ui.frame.loginui;

import app.App;
import app.HttpApi.HttpApi;
import app.bean.LoginUserInfo;
import app.ui.ViewConstant;
import app.ui.frame.LoginUI;
import app.ui.toast.Toast;
import app.ui.widget.CircleButton;
import app.ui.widget.LoginCloseIcon;
import app.utils.DESUtils;
import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URLEncoder;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

public class QRLoginJPanel extends JPanel {
	private LoginUI loginUI;
	private CircleButton button = new CircleButton("切换到用户名密码登录");
	private JLabel close = new LoginCloseIcon();
	private JLabel icon = new JLabel();
	/**
	 * Preferred panel size; the defaults are replaced by the constructor arguments before initView
	 * reads them.
	 */
	private int w = 280, h = 330;

	/**
	 * Null after stopQECodeLogin cancels a running task; a task that already finished stays
	 * referenced until the next start.
	 */
	private QrCodeLoginTask qrCodeLoginTask;
	/**
	 * Written by getToken on the worker thread and read right after on the same thread.
	 */
	private String mToken, mUserId;
	/**
	 * Set by getQR_UUID and set to null when the server reports expiry (409), which makes both
	 * poll loops return false.
	 */
	private String QR_UUID; // 二维码唯一标识

	public QRLoginJPanel(int w, int h, LoginUI loginUI) {
		this.w = w;
		this.h = h;
		this.loginUI = loginUI;
		setLayout(new MigLayout(new LC().insetsAll("0"),// Layout Constraints
				new AC().align("center"),// Column constraints
				new AC().gap("0")));// Row constraints
		initView();
		initListener();
	}

	private void initView() {
		setPreferredSize(new Dimension(w, h));

		// pushx stretches the column to the full width so that al right puts the close icon at the
		// panel's right edge.
		add(close, "wrap,pushx,al right,gaptop 8,gapright 8");

		JLabel title = new JLabel("OA天下聊(2.5.0版本)");
		title.setForeground(ViewConstant.COLOR_de3031);
		title.setFont(ViewConstant.FONT_15);
		add(title, "center,span,gaptop 0,wrap");

		JPanel ll_qrcode = new JPanel();
		ll_qrcode.setBackground(ViewConstant.backColor);
		Border llineBorder = BorderFactory.createLineBorder(ViewConstant.COLOR_eaeaea);
		ll_qrcode.setBorder(llineBorder);
		ll_qrcode.setLayout(new MigLayout("ins 0", "[center]", "[center][top]"));
		// showIcon scales every QR image and status image to this size, because it reads the
		// label's preferred size.
		Dimension codeSize = new Dimension(164, 164);
		icon.setPreferredSize(codeSize);
		ll_qrcode.add(icon, "wrap,w 164!,h 164!");
		JLabel tip = new JLabel("请用OA扫一扫登录");
		tip.setForeground(ViewConstant.COLOR_666666);
		tip.setFont(ViewConstant.FONT_15);
		ll_qrcode.add(tip, "al center,wrap,gapbottom 5");
		add(ll_qrcode, "al center,gaptop 10,w 164!,wrap");

		add(button, "center,gaptop 10,wrap");

		initStyle();
	}

	private void initStyle() {
		setBackground(ViewConstant.backColor);
		button.setFont(ViewConstant.FONT_15);
		button.setForeground(ViewConstant.COLOR_de3031);
		button.setBorder(new EmptyBorder(5, 10, 5, 10));
	}

	private void initListener() {
		close.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				LoginObserver.getInstance().setData(LoginCommand.exit);
			}

		});
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Stopping first makes the worker's polling loops end instead of running on behind
				// the password view.
				stopQECodeLogin();
				LoginObserver.getInstance().setData(LoginCommand.checkpwd);
			}
		});

		LoginObserver.getInstance().addObserver(new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				LoginCommand command = (LoginCommand) arg;
				switch (command) {
				case exit:
					// Removes this anonymous observer, so later commands no longer reach this
					// panel.
					LoginObserver.getInstance().deleteObserver(this);
					stopQECodeLogin();
					break;
				case openqrtask:
					startQRCodeLogin();
					break;
				case killqrtask:
					stopQECodeLogin();
					break;
				default:
					break;
				}

			}
		});

	}

	private void startQRCodeLogin() {
		// A repeated openqrtask therefore replaces the running task instead of starting a second
		// polling loop.
		stopQECodeLogin();
		qrCodeLoginTask = new QrCodeLoginTask();
		qrCodeLoginTask.execute();
	}

	private void stopQECodeLogin() {
		// quit is set first because every loop checks it, while cancel(true) interrupts the worker
		// so a pending 500 ms sleep ends; exceptions from cancel are ignored.
		if (qrCodeLoginTask != null && !qrCodeLoginTask.isDone()) {
			qrCodeLoginTask.setQuit(true);
			try {
				qrCodeLoginTask.cancel(true);
			} catch (Exception e) {

			}
			qrCodeLoginTask = null;
		}
	}

	/**
	 * Shown in place of the QR code once the server reports a scan (code 201).
	 */
	private ImageIcon scanSuccessIcon = IconUtils.getImageIconResource("qrcode.png");

	class QrCodeLoginTask extends SwingWorker {
		/**
		 * outTime marks an expired UUID and is cleared when a new one arrives; quit is written
		 * from the Swing thread and read by the worker, hence volatile.
		 */
		volatile boolean outTime, quit;

		@Override
		protected Object doInBackground() throws Exception {
			try {
				// Each pass is one full login attempt, so the loop ends only on quit, on a user
				// info with a non-empty name, or on an exception.
				while (!quit) {

					if (!getQR_UUID()) {
						continue;
					}

					ImageIcon icon = getQR_ImageData();
					if (icon == null) {
						continue;
					}
					showIcon(icon);

					if (!pollCheckIsScanQRCODE()) {
						continue;
					}

					if (!pollCheckIsConfirmLogin()) {
						continue;
					}

					if (!getToken()) {
						continue;
					}
					// The token is stored globally before the user info is requested with it.
					App.getInstance().token = mToken;

					LoginUserInfo userInfo = loginUI.getUserinfo(mUserId, mToken);

					// A user info with no data or an empty name does not end the task; the loop
					// starts over with a fresh QR code.
					if (userInfo != null && userInfo.getData() != null && !StringUtils.isNullOrEmpty(userInfo.getData().getName())) {
						return userInfo;
					}
				}

				// Reached once quit has been set.
				return null;
			} catch (Exception e) {
				LogManagerControl.ShowLog("LoginUI", "exit QrCodeLoginTask-thread", "e");
				return null;
			}
		}

		@Override
		protected void done() {
			super.done();
			try {
				// After cancel(true), get() throws CancellationException, which the catch below
				// only prints.
				Object o = get();
				if (o != null && o instanceof LoginUserInfo) {
					// The user info is carried on the shared success constant so that observers
					// can read it.
					LoginCommand.success.object = o;
					LoginObserver.getInstance().setData(LoginCommand.success);
					return;
				}
			} catch (Exception e) {
				System.err.println("LoginUI-QrCodeLoginTask-done:" + e.getMessage());
			}
			LogManagerControl.ShowLog("LoginUI", "exit QrCodeLoginTask by return null or error", "e");
			// 发生异常或者return value is null.

		}

		private boolean getQR_UUID() {
			try {
				String step1 = HttpApi.getRequestNoheader(
						"https://login.oa-portal.example/platform/login/TwoDimensionLoginAct.do?from=im&method=getUuid", null);
				// The server wraps its JSON in parentheses; getJsonString strips them, and any
				// other body ends in the catch below.
				JSONObject json = new JSONObject(getJsonString(step1));
				if (json.getInt("code") != 0) {
					return false;
				}

				QR_UUID = json.getString("data");
				if (StringUtils.isNullOrEmpty(QR_UUID)) {
					return false;
				}
				// A fresh UUID clears the expired flag left by a 409 in either poll loop.
				outTime = false;
			} catch (Exception e) {
				e.printStackTrace();
				LogManagerControl.ShowLog("LoginUI", e.getMessage(), "e");
				return false;
			}

			return true;
		}

		private ImageIcon getQR_ImageData() {
			try {
				byte[] bytes = Utils.downloadDataFromNet(
						"http://work.oa-portal.example/v2/login/loginAct.do?method=toLoginIndex&twoDimensionUuid=" + QR_UUID);
				return new ImageIcon(bytes);
			} catch (Exception e) {
				LogManagerControl.ShowLog("LoginUI", e.getMessage(), "e");
				return null;
			}

		}

		private boolean pollCheckIsScanQRCODE() {
			boolean scanSuccess = false;
			// Polls every 500 ms: 201 means scanned, 409 means expired, and any other code keeps
			// polling.
			while (!scanSuccess && !this.quit) {
				if (outTime || StringUtils.isNullOrEmpty(QR_UUID)) {
					return false;
				}
				try {
					String step3 = HttpApi.getRequestNoheaderGBK(
							"https://login.oa-portal.example/platform/login/TwoDimensionLoginAct.do?method=longConnection&twoDimensionUuid="
									+ QR_UUID,
							null);
					JSONObject json = new JSONObject(getJsonString(step3));
					int code = json.getInt("code");
					if (code == 201) {
						showIcon(scanSuccessIcon);
						return true;
					}
					if (code == 409) {
						outTime = true;
						QR_UUID = null;
						showMsg("二维码过期，请重新扫描");
						return false;
					}
				} catch (Exception e) {
					LogManagerControl.ShowLog("LoginUI", "exit function pollCheckIsScanQRCODE on exception", "e");
					return false;
				}

				// An interrupt from cancel(true) lands here and ends the poll.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					LogManagerControl.ShowLog("LoginUI", "exit function pollCheckIsScanQRCODE on exception", "e");
					return false;
				}
			}
			return false;
		}

		private boolean pollCheckIsConfirmLogin() {
			boolean confirm = false;
			while (!confirm && !quit) {
				if (outTime || StringUtils.isNullOrEmpty(QR_UUID)) {
					return false;
				}
				try {
					// step4
					String step4 = HttpApi.getRequestNoheaderGBK(
							"https://login.oa-portal.example/platform/login/TwoDimensionLoginAct.do?method=confirmConnection&twoDimensionUuid="
									+ QR_UUID,
							null);
					JSONObject json = new JSONObject(getJsonString(step4));
					int code = json.getInt("code");
					// 200 means the user confirmed the login on the phone; 409 is handled as
					// expiry, as in the scan poll.
					if (code == 200) {
						return true;
					}
					if (code == 409) {
						outTime = true;
						QR_UUID = null;
						showMsg("二维码过期，请重新扫描");
						return false;
					}

				} catch (Exception e) {
					LogManagerControl.ShowLog("LoginUI", e);
					LogManagerControl.ShowLog("LoginUI",
							"exit function pollCheckIsConfirmLogin on exception", "e");
					return false;
				}

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					LogManagerControl.ShowLog("LoginUI",
							"exit function pollCheckIsConfirmLogin on exception", "e");
					return false;
				}
			}
			return false;
		}

		private boolean getToken() {

			try {
				// step5
				JSONObject json = new JSONObject();
				json.put("twoDimensionUuid", QR_UUID);
				json.put("user", "YOUR_SERVICE_USER");
				json.put("pwd", "YOUR_SERVICE_PASSWORD");

				String param = DESUtils.DesEncreptForLoginPassword(json.toString());
				param = URLEncoder.encode(param, "utf-8");
				String step5 = HttpApi.getRequestNoheader(
						"https://login.oa-portal.example/platform/login/TwoDimensionLoginAct.do?method=getMessageByDimensionUuid&param="
								+ param,
						null);

				// After DES decryption the text is turned into GBK bytes and decoded again as
				// UTF-8 before parsing; code 1 means success, with token and userid under data.
				String back = DESUtils.DesDecreptForLoginPassword(step5);
				back = new String(back.getBytes("gbk"), "utf-8");
				json = new JSONObject(back);
				if (json.getInt("code") == 1) {
					JSONObject data = json.getJSONObject("data");
					mToken = data.getString("token");
					mUserId = data.getString("userid");
					return true;
				}
				// Any other code shows the server's message field as a toast.
				showMsg(json.getString("message"));
			} catch (Exception e) {

				showMsg("获取token失败");
				LogManagerControl.ShowLog("LoginUI", e.getMessage(), "e");
			}
			return false;
		}

		private void showIcon(ImageIcon imageIcon) {
			// Runs on the event thread and scales the given ImageIcon in place, so the shared
			// scanSuccessIcon is itself resized on its first use.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					try {
						imageIcon.setImage(imageIcon.getImage().getScaledInstance(icon.getPreferredSize().width,
								icon.getPreferredSize().height, Image.SCALE_DEFAULT));
						icon.setIcon(imageIcon);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}

		private void showMsg(String msg) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					try {
						// The toast shows for 1000 ms at the QR label's screen position; if the
						// label is not showing, the exception is caught and printed.
						Toast.showTost(1000, msg, icon.getLocationOnScreen());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}

		/**
		 * Keeps the text between the first '(' and the last ')'; for example, cb({"code":0}) gives
		 * {"code":0}, while an empty string or text without both parentheses gives null.
		 */
		private String getJsonString(String str) {
			if (StringUtils.isNullOrEmpty(str)) {
				return null;
			}
			if (str.contains("(") && str.contains(")")) {
				return str.substring(str.indexOf('(') + 1, str.lastIndexOf(')'));
			}
			return null;
		}

		/**
		 * Called by stopQECodeLogin on the Swing thread; the worker sees the flag on its next loop
		 * check.
		 */
		public void setQuit(boolean quit) {
			this.quit = quit;
		}

	}

}
