/*
 * A username and password login panel. It lays out the inputs, checks them, saves the
 * remember-password settings to OSCache and then runs a LoginTask worker off the event thread.
 * That worker sends the credentials to the login service. When the service asks for a dynamic
 * code, it waits until a six-digit code arrives through a LoginObserver getcode command. It then
 * hands the user id and token to loginUI.getUserinfo. The event thread and the worker share uname,
 * pwd, mDynamicpwd, inputDynamicCode and point, so loginFunction must fill uname and pwd before
 * startTask runs.
 */
package app.ui.frame.loginui;

import app.App;
import app.HttpApi.HttpApi;
import app.bean.CheckAccountBean;
import app.bean.CheckDynamicCodeBean;
import app.bean.LoginUserInfo;
import app.ixvoVo.OSCache;
import app.ui.ViewConstant;
import app.ui.frame.LoginUI;
import app.ui.toast.Toast;
import app.ui.widget.LoginCloseIcon;
import app.ui.widget.allTextField.PasswordTextField;
import app.ui.widget.allTextField.UserNameTextField;
import app.utils.DESUtils;
import app.utils.LogManagerControl;
import app.utils.Utils;
import app.dalbeTor.IconUtils;

import com.google.gson.Gson;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/*登录面板*/
public class UnamePwdLoginJPanel extends JPanel {
    /**
     * Default size, overwritten by the constructor; besides the preferred size, LoginTask uses w
     * and h to center its toasts over the owner window.
     */
    private int w = 280;
    private int h = 330;
    private JTextField username = new UserNameTextField();
    private JPasswordField password = new PasswordTextField();
    private JLabel login = new JLabel();
    private JLabel ewmIcon = new JLabel();
    private JCheckBox jCheckBoxSavePassword = new JCheckBox();
    private JCheckBox jCheckBoxAutoLogin = new JCheckBox();
    private JLabel close = new LoginCloseIcon();
    private JLabel logo = new JLabel();
    /**
     * Owner window: its screen position places the worker's toasts, and its getUserinfo and
     * LoginSuccess finish the login.
     */
    private LoginUI loginUI;

    public UnamePwdLoginJPanel(int w, int h, LoginUI loginUI) {
        this.w = w;
        this.h = h;
        this.loginUI = loginUI;
        // Zero insets, centered columns and zero row gaps, so all spacing comes from the gap
        // constraints given to each component in initView.
        setLayout(new MigLayout(new LC().insetsAll("0"),
                new AC().align("center"),
                new AC().gap("0")));
        // initView runs initAutoLoginData, which reads configBean; that is safe here because field
        // initializers run before the constructor body, even for fields declared further down.
        initView();
        initListener();
    }

    private void initView() {
        setPreferredSize(new Dimension(w, h));
        add(close, "wrap,pushx,al right,gaptop 8,gapright 8");
        add(logo, "al center,gaptop 10,gapleft 34,gapright 36,wrap");
        JLabel jLabelTitle = new JLabel("-OA天下聊(2.5.0版本)");
        jLabelTitle.setFont(ViewConstant.FONT_15);
        jLabelTitle.setForeground(ViewConstant.COLOR_666666);
        add(jLabelTitle, "al right,span,gaptop 15,gapright 36,wrap");
        add(username, "center,span,grow,gaptop 30,gapleft 20,gapright 20,wrap");
        add(new JSeparator(), "gaptop 10,grow,gapleft 20,gapright 20,wrap");
        // The "split 2" puts the password field and the login icon in one row, with the icon at
        // its right end.
        add(password, "grow,gaptop 25,gapleft 20,gapright 0,split 2");
        add(login, "gaptop 10,gapright 20,wrap");
        add(new JSeparator(), "gaptop 10,grow,gapleft 20,gapright 20,wrap");
        // Nested panel whose own MigLayout stacks the two check boxes and their labels; the
        // "span,wrap" after the save-password label starts the second row.
        JPanel jpanel = new JPanel(new MigLayout("insets 0"));
        jpanel.setBackground(ViewConstant.backColor);
        jpanel.add(jCheckBoxSavePassword, "align left ,gapright 10");
        JLabel savePwdCheckLabel = new JLabel("记住密码");
        savePwdCheckLabel.setForeground(ViewConstant.COLOR_666666);
        savePwdCheckLabel.setFont(ViewConstant.FONT_12);
        jpanel.add(savePwdCheckLabel, "span,wrap");
        jpanel.add(jCheckBoxAutoLogin, "align left ,gapright 10");
        JLabel autoLoginCheckLabel = new JLabel("自动登录");
        autoLoginCheckLabel.setForeground(savePwdCheckLabel.getForeground());
        autoLoginCheckLabel.setFont(ViewConstant.FONT_12);
        jpanel.add(autoLoginCheckLabel, "");
        jpanel.setBackground(ViewConstant.backColor);
        add(jpanel, "center,grow,split 2,gapleft 20 ,gaptop 25");
        // The auto-login box is added but hidden, yet its selected state is still written to the
        // config in dealAutoLoginAndSavePasswordBefore.
        jCheckBoxAutoLogin.setVisible(false);
        autoLoginCheckLabel.setVisible(false);
        add(ewmIcon, "al right ,gapright 20, gaptop 20,wrap");
        initStyle();
        initAutoLoginData();
    }

    private void initStyle() {
        setBackground(ViewConstant.backColor);
        username.setFont(ViewConstant.FONT_14);
        username.setForeground(ViewConstant.COLOR_666666);
        username.setBackground(ViewConstant.backColor);
        password.setFont(ViewConstant.FONT_14);
        password.setForeground(ViewConstant.COLOR_666666);
        password.setBackground(ViewConstant.backColor);
        jCheckBoxSavePassword.setBorder(new EmptyBorder(0, 0, 0, 0));
        jCheckBoxSavePassword.setBackground(ViewConstant.backColor);
        jCheckBoxAutoLogin.setBorder(new EmptyBorder(0, 0, 0, 0));
        jCheckBoxAutoLogin.setBackground(ViewConstant.backColor);

        // If an icon fails to load, the trace is printed and the labels are left without icons;
        // the styling above is already applied.
        try {
            login.setIcon(IconUtils.getImageIconResource(ViewConstant.ICON_LOGIN));
            logo.setIcon(IconUtils.getImageIconResource(ViewConstant.ICON_BIG_LOGO));
            ewmIcon.setIcon(IconUtils.getImageIconResource(ViewConstant.ICON_EWM));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initListener() {

        // The close and QR icons only publish a command on LoginObserver; any registered observer
        // reacts, including the one added below, which stops the task on exit.
        close.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                LoginObserver.getInstance().setData(LoginCommand.exit);
            }
        });
        ewmIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                LoginObserver.getInstance().setData(LoginCommand.qrlogin);
            }
        });

        login.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                loginFunction(e.getLocationOnScreen());
            }
        });

        // Enter in the password field takes the same path as a click on the icon, with the toast
        // placed relative to the login icon's screen position.
        password.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    loginFunction(login.getLocationOnScreen());
                }
            }
        });

        // Handles the commands: exit unregisters this observer and stops the task, openlogintask
        // starts a new task, killlogintask stops it, and getcode hands the entered code to the
        // polling worker; other commands fall through.
        LoginObserver.getInstance().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                LoginCommand command = (LoginCommand) arg;
                switch (command) {
                    case exit:
                        LoginObserver.getInstance().deleteObserver(this);
                        stopTask();
                        break;
                    case openlogintask:
                        startTask();
                        break;
                    case killlogintask:
                        stopTask();
                        break;
                    case getcode:
                        // The code is written before the flag is raised; both fields are volatile,
                        // so once the worker sees inputDynamicCode true it also sees this code.
                        mDynamicpwd = (String) command.object;
                        inputDynamicCode = true;
                        break;
                }
            }
        });

    }

    private String uname;
    private String pwd;
    private CheckAccountBean loginBean;
    private CheckDynamicCodeBean codeBean;
    private String mTempToken;
    private String mToken;
    private String mUserId;
    /**
     * Written on the event thread by the getcode handler and read by the worker's polling loop.
     */
    private volatile String mDynamicpwd;
    private LoginTask loginTask;
    private volatile boolean inputDynamicCode;
    private Point point;
    public static final String autoLoginConfigKey = "autoLoginconfig";
    /**
     * Read once when the panel is built; it stays null when nothing is cached yet, and
     * dealAutoLoginAndSavePasswordBefore creates it on first login.
     */
    private LoginUserInfo.AutoLoginConfigBean configBean = (LoginUserInfo.AutoLoginConfigBean) OSCache.getOSCacheInstance().getObjectCache(autoLoginConfigKey);

    /**
     * Acts only on a task that is still running. quitLogin is set first because the code-waiting
     * loop checks that flag, not the thread's interrupt status.
     */
    private void stopTask() {
        if (loginTask != null && !loginTask.isCancelled() && !loginTask.isDone()) {
            try {
                loginTask.quitLogin = true;
                loginTask.cancel(true);
                loginTask = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A new SwingWorker is made each time because a SwingWorker runs only once. Clearing
     * inputDynamicCode keeps a code flag raised for an earlier attempt from being taken.
     */
    private void startTask() {
        stopTask();
        inputDynamicCode = false;
        loginTask = new LoginTask();
        loginTask.execute();
    }

    /**
     * Fills the fields only when the saved-password flag is set; the saved auto-login flag is not
     * copied back to its checkbox.
     */
    private void initAutoLoginData() {
        if(configBean == null) {
            return;
        }
        if(configBean.isSavePassword()) {
            jCheckBoxSavePassword.setSelected(true);
            username.setText(configBean.getUsername());
            password.setText(configBean.getPassword());
        }
    }

    /**
     * Called only after validation, so the trimmed uname and pwd are stored. Unticking the box
     * blanks both to empty strings, and the same bean is updated and cached again under
     * autoLoginConfigKey.
     */
    private void dealAutoLoginAndSavePasswordBefore() {
        if(configBean == null) {
            configBean = new LoginUserInfo.AutoLoginConfigBean();
        }
        if(jCheckBoxSavePassword.isSelected()) {
            configBean.setSavePassword(true);
            configBean.setUsername(uname);
            configBean.setPassword(pwd);
        } else {
            configBean.setSavePassword(false);
            configBean.setUsername("");
            configBean.setPassword("");
        }
        if(jCheckBoxAutoLogin.isSelected()) {
            configBean.setAutoLogin(true);
        } else {
            configBean.setAutoLogin(false);
        }
        OSCache.getOSCacheInstance().setObjectCache(autoLoginConfigKey, configBean);
    }

    /**
     * Both inputs are trimmed and must match ^\S+$, meaning at least one character and no
     * whitespace. "" and "a b" fail, "ab" passes. The toast sits 50 px left of and 80 px above the
     * given point.
     */
    private void loginFunction(Point location) {
        uname = username.getText().trim();
        pwd = new String(password.getPassword()).trim();
        Point toastPoint = new Point(location.x - 50, location.y - 80);
        if (!uname.matches("^\\S+$")) {
            Toast.showTost(1000, "用户名输入不合法", toastPoint);
            return;
        }

        if (!pwd.matches("^\\S+$")) {
            Toast.showTost(1000, "密码输入不合法", toastPoint);
            return;
        }

        dealAutoLoginAndSavePasswordBefore();
        // The login icon stays disabled until LoginTask.done turns it back on in its finally
        // block, which also runs after a cancel.
        login.setEnabled(false);
        startTask();
    }

    class LoginTask extends SwingWorker<LoginUserInfo, Void> {
        int count = 0;
        volatile boolean quitLogin;

        @Override
        protected LoginUserInfo doInBackground() throws Exception {
            // Computed once and reused by later tasks: the window origin plus half of w and h.
            // With the window at (100,200), w=280 and h=330, it gives (240,365).
            if(point == null)
                point = new Point((int) ((UnamePwdLoginJPanel.this.loginUI.getLocationOnScreen().x) + w * 0.5),
                        (int) ((UnamePwdLoginJPanel.this.loginUI.getLocationOnScreen().y) + h * 0.5));
            HashMap<String, String> map = new HashMap<>();
            map.put("username", "API_USER_PLACEHOLDER");
            map.put("userpwd", "API_PASSWORD_PLACEHOLDER");
            map.put("name", uname);
            // Only the password goes through DESUtils before sending; the account name is sent as
            // typed (trimmed).
            map.put("pwd", DESUtils.DesEncreptForLoginPassword(pwd));
            map.put("isso_sid", "1");
            map.put("method", "windowsAppLogin");
            String url_login = "https://login.app.example/platform/app/login/OAAuthAct.do";
            String result_login = HttpApi.getRequestNoheader(url_login, map);
            LogManagerControl.ShowLog("验证用户名密码--", result_login);
            // The "CONNECTION_FAIL" marker, null, and blank replies all count as a failed
            // connection. invokeAndWait blocks the worker until the toast has been shown on the
            // event thread, and the null result makes done return without further messages.
            if ("CONNECTION_FAIL".equals(result_login) || result_login == null || result_login.trim().length() == 0) {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        Toast.showTost(1000, "服务器连接失败",point);
                    }
                });
                return null;
            }

            loginBean = new Gson().fromJson(result_login, CheckAccountBean.class);
            // A code of 1 means the account was accepted; any other code shows the server's own
            // message.
            if (loginBean.getCode() != 1) {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        Toast.showTost(1000, loginBean.getMsg(),point);
                    }
                });
                return null;
            }

            mTempToken = loginBean.getTempToken();//要使用的的tempToken
            // A dynamicpwd of 1 means a second step is needed. The UI is told via checkcode to ask
            // for the code, and the worker then spins until a valid code arrives or quitLogin is
            // set.
            if (loginBean.getDynamicpwd() == 1) {
                Utils.runInEDTThread(new Runnable() {
                    @Override
                    public void run() {
                        LoginObserver.getInstance().setData(LoginCommand.checkcode);
                    }
                });
                System.out.println("进入死循环等待用户输入动态验证码");
                mDynamicpwd = null;
                while (!quitLogin) {//如果客户没有关闭登录界面
                    if (inputDynamicCode) {//用户已经输入
                        System.out.println("用户输入动态验证码");
                        // Only exactly six digits pass: "012345" passes, "12345a" and "12345" do
                        // not. A bad entry lowers the flag, shows a hint and keeps waiting for the
                        // next getcode.
                        if (mDynamicpwd != null && mDynamicpwd.length() == 6 && mDynamicpwd.matches("^\\d{6}$")) {
                            //如果是正确的，就退出循环
                            break;
                        }
                        inputDynamicCode = false;
                        SwingUtilities.invokeAndWait(new Runnable() {
                            @Override
                            public void run() {
                                Toast.showTost(1000, "动态口令格式不对（6位数字）",point);
                            }
                        });
                    }
                }
                // quitLogin is raised by stopTask, which runs on exit, on killlogintask and when a
                // new task starts.
                if (quitLogin) {
                    return null;
                }

                // The second request goes to the same URL, proving the code with the tempToken
                // returned by the first reply.
                map.clear();
                map.put("user", "API_USER_PLACEHOLDER");
                map.put("pwd", "API_PASSWORD_PLACEHOLDER");
                map.put("username", uname);
                map.put("dynamicPwd", mDynamicpwd);
                map.put("tempToken", mTempToken);
                map.put("method", "verifyDynamicpwdWithTempToken");
                result_login = HttpApi.getRequestNoheader(url_login, map);
                LogManagerControl.ShowLog("验证动态口令--", result_login);
                if ("CONNECTION_FAIL".equals(result_login) || result_login == null || result_login.trim().length() == 0) {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            Toast.showTost(1000,"校验动态口令失败，请重试",point);
                        }
                    });
                    return null;
                }

                codeBean = new Gson().fromJson(result_login, CheckDynamicCodeBean.class);
                if (codeBean.getCode() != 1) {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            Toast.showTost(1000,"令牌校验失败",point);
                        }
                    });
                    return null;
                }

                // A reply with no data gives token "" and user id "0". The token is also published
                // on the App instance before user info is fetched.
                mToken = codeBean.getData() == null ? "" : codeBean.getData().getToken();
                App.getInstance().token = mToken;
                int id = codeBean.getData() == null ? 0 : codeBean.getData().getId();
                mUserId = String.valueOf(id);
            }

            // The result becomes the worker's value and is read by done through get().
            return loginUI.getUserinfo(mUserId, mToken);
        }

        @Override
        protected void done() {
            super.done();
            try {
                if (isCancelled()) return;
                LoginUserInfo bean = get();
                if (bean == null) return;

                if (bean.getCode() == 1) {
                    Toast.showTost(1000, "登录成功",point);
                    loginUI.LoginSuccess(bean);
                } else {
                    Toast.showTost(1000, bean.getMessage(),point);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogManagerControl.ShowLog("getUserinfo", e);
                Toast.showTost(1000,"登录失败",point);
            } finally {
                login.setEnabled(true);
                quitLogin = true;
                inputDynamicCode = false;
            }
        }
    }

    /**
     * The accessors below return the live components themselves, so the owner can read or change
     * the inputs and icons directly.
     */
    public JTextField getUsername() {
        return username;
    }

    public JPasswordField getPassword() {
        return password;
    }

    public JLabel getLogin() {
        return login;
    }

    public JLabel getEwmIcon() {
        return ewmIcon;
    }

    public JCheckBox getjCheckBoxSavePassword() {
        return jCheckBoxSavePassword;
    }

    public JCheckBox getjCheckBoxAutoLogin() {
        return jCheckBoxAutoLogin;
    }

    public JLabel getClose() {
        return close;
    }

    public JLabel getLogo() {
        return logo;
    }
}
