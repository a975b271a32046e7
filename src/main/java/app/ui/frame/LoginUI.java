/*
 * Hosts the login window, stacking a QR-scan panel, a username/password panel and a dynamic-code
 * panel in one root, with only one visible at a time. Switching goes through the LoginObserver
 * singleton: the observer registered in initListener turns each LoginCommand into a panel change,
 * into dispose on exit, or into LoginSuccess on success. LoginSuccess caches the avatar, closes
 * this window, publishes exit, stores the user in App, opens the main window and starts
 * ChatService's socket. getUserinfo serializes its parameters to JSON, encrypts them with DESUtils
 * and sends them as a form field. It then decrypts the reply into a LoginUserInfo, showing a toast
 * and returning null on failure.
 */
package app.ui.frame;

import app.App;
import app.HttpApi.HttpApi;
import app.bean.LoginUserInfo;
import app.ui.ViewConstant;
import app.ui.frame.loginui.DynamicCodeLoginJPanel;
import app.ui.frame.loginui.LoginCommand;
import app.ui.frame.loginui.LoginObserver;
import app.ui.frame.loginui.QRLoginJPanel;
import app.ui.frame.loginui.UnamePwdLoginJPanel;
import app.ui.interf.BaseJFrame;
import app.ui.toast.Toast;
import app.ui.widget.allBorder.ShadowBorder;
import app.utils.Constant;
import app.utils.DESUtils;
import app.utils.LogManagerControl;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.telvivel.netty.ChatService;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginUI extends BaseJFrame {
    /**
     * 窗口大小
     */
    public int w = 280;
    /**
     * Public, and passed to the panel constructors below.
     */
    public int h = 330;

    /**
     * 拖动的坐标
     */
    public int xx;
    public int yy;

    /**
     * 根布局
     */
    private QRLoginJPanel qrView = new QRLoginJPanel(w,h,this);
    /**
     * Instance fields are initialized in declaration order, so w and h must stay above these panel
     * fields or the panels are built with 0x0. The QR and account panels also receive this frame.
     */
    private UnamePwdLoginJPanel acView=new UnamePwdLoginJPanel(w,h,this);
    private DynamicCodeLoginJPanel codeView = new DynamicCodeLoginJPanel(w,h);
    private JPanel root = new JPanel();

    public LoginUI() throws HeadlessException {
        setIconImage(IconUtils.getImageResource(ViewConstant.TUOPAN_ICON));

        // 去掉窗口的装饰 去掉全部装饰
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        // 设置窗口不可变
        setResizable(false);
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        setLocation((int) ((screenSize.getWidth() - w) / 2),
                (int) ((screenSize.getHeight() - h) / 2));
        setPreferredSize(new Dimension(w, h));

        // initView publishes openqrtask through changeQRWindow before initListener registers this
        // frame's own observer.
        initView();
        initListener();
        // The shadow border goes on before pack, so the packed size is computed with it in place.
        getRootPane().setBorder(
                ShadowBorder.newBuilder().shadowColor(new Color(190, 190, 190))
                        .center().shadowAlpha(0.8f).shadowSize(6).build());
        pack();
    }

    /**
     * 初始化根布局
     */
    private void initView() {
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.add(qrView);
        root.add(acView);
        root.add(codeView);
        add(root);
        root.setBackground(ViewConstant.backColor);
        changeQRWindow();

    }

    /**
     * 初始化监听
     */
    private void initListener() {
        // 添加监听
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                xx = e.getX();
                yy = e.getY();
            }
        });
        // 添加拖拽监听
        addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                super.mouseDragged(e);
                // Same drag scheme as the header in BreakUI, except that here the listeners are on
                // the whole frame, and w and h are reapplied on every move.
                setBounds(getX() + e.getX() - xx, getY() + e.getY() - yy, w, h);
            }
        });

        // Inside this anonymous Observer, "this" is the observer itself, so deleteObserver(this)
        // unregisters this listener and not the frame.
        LoginObserver.getInstance().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // The argument must be a LoginCommand, or this cast throws. The success command
                // carries its LoginUserInfo in its object field.
                LoginCommand command = (LoginCommand) arg;
                switch (command) {
                    case exit:
                        dispose();
                        LoginObserver.getInstance().deleteObserver(this);
                        break;
                    case checkpwd:
                        changeACWindow();
                        break;
                    case checkcode:
                        changeACNextWindow();
                        break;
                    case qrlogin:
                        changeQRWindow();
                        break;
                    case success:
                        LoginSuccess((LoginUserInfo) command.object);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * 转换到扫码登录界面
     */
    private void changeQRWindow() {
        qrView.setVisible(true);
        acView.setVisible(false);
        codeView.setVisible(false);
        // Every switch to the QR view publishes openqrtask again, not only the first one.
        LoginObserver.getInstance().setData(LoginCommand.openqrtask);
        // updateUI reapplies the look and feel to root, which also revalidates it after the
        // visibility change.
        root.updateUI();
    }

    /**
     * 转换到用户名密码界面
     */
    private void changeACWindow() {
        qrView.setVisible(false);
        acView.setVisible(true);
        codeView.setVisible(false);
        root.updateUI();

    }

    private void changeACNextWindow() {
        qrView.setVisible(false);
        acView.setVisible(false);
        codeView.setVisible(true);
        root.updateUI();
    }

    @Override
    public void onDestroy(Object frame) {

    }

    /**
     * 获取用户信息
     * @param resourceIdRsa
     * @param token
     * @return
     */
    public LoginUserInfo getUserinfo(String resourceIdRsa,String token){
        // Blocks on the HTTP call and on invokeAndWait, so it must run off the event dispatch
        // thread. invokeAndWait throws an Error there, and catch (Exception) does not catch
        // Errors.
        try {
            HashMap<String,String> map_get_userInfo=new HashMap<String,String>();
            map_get_userInfo.put("resourceIdRsa",resourceIdRsa);
            map_get_userInfo.put("deviceId", Utils.getIpConfig());
            map_get_userInfo.put("version", Constant.version);
            map_get_userInfo.put("token", token);
            String toJson ="";
            // If serializing or encrypting fails, toJson stays "" and the request is still sent
            // with an empty encrypted parameter.
            try {
                toJson = new Gson().toJson(map_get_userInfo);
                toJson = DESUtils.encrypt(toJson, "CHANGEME");
            } catch (Exception e) {
                LogManagerControl.ShowLog("getUserinfo", e);
                e.printStackTrace();
            }
            // The same map is reused for the outer form fields, so the inner parameters travel
            // only inside the encrypted string.
            map_get_userInfo.clear();
            map_get_userInfo.put("method","getUserInfo");
            map_get_userInfo.put("OAInterEncryptPara",toJson);
            String url_get_userInfo="https://login.example/platform/app/login/appLoginAct.do";
            String result_login = HttpApi.getRequestNoheader(url_get_userInfo, map_get_userInfo);
            try {
                // The reply must be a JSON object with an OAInterEncrypt string. Any parse or
                // decrypt failure turns the result into "".
                JSONObject datas=new JSONObject(result_login);
                String OAInterEncrypt = datas.getString("OAInterEncrypt");
                result_login=DESUtils.decrypt(OAInterEncrypt, "CHANGEME");
            } catch (Exception e) {
                e.printStackTrace();
                LogManagerControl.ShowLog("getUserinfo", e);
                result_login ="";
            }
            LogManagerControl.ShowLog("获取用户信息(解密后)--",result_login);
            // Gson returns null for "", so a failed request or decrypt ends in the generic failure
            // toast below.
            final LoginUserInfo userinfo = new Gson().fromJson(result_login,
                    LoginUserInfo.class);
            if(userinfo==null){
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        Toast.showTost(1000,"获取用户信息失败，请重试",getLocationOnScreen());
                    }
                });
                return null;
            }else if(userinfo.getData()==null){
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        Toast.showTost(1000,userinfo.getMessage(),getLocationOnScreen());
                    }
                });
                return null;
            }else {
                return userinfo;
            }
        }catch (Exception e){
            LogManagerControl.ShowLog("getUserinfo", e);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 登陆成功
     */
    public void LoginSuccess(LoginUserInfo bean) {
        try {
            // Failing to cache the avatar, including a null data object, is only printed, and
            // login continues.
            String imgUrl = bean.getData().getImgUrl();
            if (!StringUtils.isNullOrEmpty(imgUrl))
                IconUtils.setImageCache(imgUrl);
        }catch (Exception e){
            e.printStackTrace();
        }

        // This window is closed before exit is published, and the user info is stored in App
        // before the main window is created and the socket is started.
        dispose();
        LoginObserver.getInstance().setData(LoginCommand.exit);
        App.getInstance().setUserInfo(bean);
        App.getInstance().setSystemIcon();
        App.getInstance().createMainWindow().setVisible(true);
        ChatService.getInstance().startSocket();

    }

    public static void main(String[] s) {
        new LoginUI().setVisible(true);
    }
}
