/*
 * Starts the desktop client and holds its shared state in one eager singleton. main applies a
 * look-and-feel on Windows, installs a default uncaught-exception handler and exits early if
 * ReStart reports another running instance; otherwise startApp opens the database connection,
 * registers an EXIT tray entry, and runs UpdateTask. UpdateTask posts the current version to the
 * update-check endpoint off the Swing thread, then on the Swing thread opens the login window, the
 * update window or an error dialog. The singleton also keeps the user info (falling back to
 * OSCache), the lazily created main window, the tray icon and menu, and a cached thread pool that
 * restartThreadPool can replace. Tray menu entries must be registered before setSystemIcon runs,
 * because it turns the list into menu items only at that moment.
 */
package app;

import app.HttpApi.HttpApi;
import app.bean.LoginUserInfo;
import app.bean.UpdateInfo;
import app.ixvoVo.OSCache;
import app.ui.ViewConstant;
import app.ui.frame.LoginUI;
import app.ui.frame.MainJFrame_new;
import app.ui.frame.UpdateUI;
import app.utils.Constant;
import app.utils.LogManagerControl;
import app.utils.ReStart;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.telvivel.sqlite.DataConnect;

import com.google.gson.Gson;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicListUI;

import org.jb2011.lnf.beautyeye.BeautyEyeLNFHelper;

/**
 * 启动程序
 */
public class App {


    //用户信息
    private LoginUserInfo userInfo;
    //用户token
    public String token;

    /**
     * Created when the class initializes, so the instance field initializers (tray icon image,
     * thread pool) run at that point too.
     */
    private static App ourInstance = new App();

    public static App getInstance() {
        return ourInstance;
    }

    // 主界面窗体
    private JFrame mainWindow;

    //    托盘
    public SystemTray tray;

    /**
     * Replaced by restartThreadPool, so callers should fetch it through gettPools each time rather
     * than keep an old reference.
     */
    private ExecutorService tPools = Executors.newCachedThreadPool();

    private App() {
    }

    /**
     * Shares the lazy creation with trayIconClick, so both paths end up with the same window
     * instance.
     */
    public JFrame createMainWindow() {
        if (mainWindow == null) {
            mainWindow = new MainJFrame_new();
        }
        return mainWindow;
    }

    public JFrame getMainWindow() {
        return mainWindow;
    }

    //    获取用户的基本信息
    public LoginUserInfo getUserInfo() {
        // The in-memory field wins; when it is null the value is read back from OSCache under the
        // key "userInfo", which setUserInfo writes.
        return userInfo != null ? userInfo : OSCache.getOSCacheInstance().getUserInfoCache("userInfo");
    }

    public void setUserInfo(LoginUserInfo userInfo) {
        this.userInfo = userInfo;
        // Mirrors the value into OSCache so getUserInfo can still return it when the field is
        // empty.
        OSCache.getOSCacheInstance().setUserInfoCache("userInfo", this.userInfo);
    }

    //    右键菜单
    private ArrayList<HashMap<String, Runnable>> rightClickPopupMenuItems = new ArrayList<>();

    /**
     * Returns the live list, so changes made through it affect the menu built by the next
     * setSystemIcon call.
     */
    public ArrayList<HashMap<String, Runnable>> getItems() {
        return rightClickPopupMenuItems;
    }

    /**
     * @param value MenuItem 和事件
     */
    public void addRightClickPopupMenuItem(HashMap<String, Runnable> value) {
        // Each map may carry several label-to-action entries and each becomes its own menu item;
        // within one HashMap their order is not insertion order.
        this.rightClickPopupMenuItems.add(value);
    }

    public TrayIcon trayIcon = new TrayIcon(IconUtils.getImageResource(ViewConstant.TUOPAN_ICON));
    public PopupMenu trayMenu = new PopupMenu();

    public TrayIcon getTrayIcon() {
        return trayIcon;
    }

    public ExecutorService gettPools() {
        return tPools;
    }

    /**
     * 设置出事相关的图标
     */
    public void setSystemIcon() {
        // Any failure, such as the tray refusing the icon, is printed and swallowed, and the app
        // keeps running without a tray.
        try {
            if (SystemTray.isSupported()) {
                trayIcon.setToolTip("示例OA");
                // Items are appended to the same trayMenu on every call, so a second call would
                // duplicate them, and tray.add rejects an icon that is already added.
                for (HashMap<String, Runnable> popupMenuItem : rightClickPopupMenuItems) {
                    Set<Map.Entry<String, Runnable>> entries = popupMenuItem.entrySet();
                    for (Map.Entry<String, Runnable> entry : entries) {
                        MenuItem item = new MenuItem(entry.getKey());
                        item.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // The stored Runnable runs on the AWT event thread when the item
                                // is chosen.
                                entry.getValue().run();
                            }
                        });
                        trayMenu.add(item);
                    }
                }
                trayIcon.setImageAutoSize(true);
                trayIcon.setPopupMenu(trayMenu);
                tray = SystemTray.getSystemTray();
                tray.add(trayIcon);
                trayIcon.addMouseListener(new MouseAdapter() {
                    // Fires for a click with any mouse button; the window is shown first, then the
                    // icon's twinkle is stopped.
                    public void mouseClicked(MouseEvent e) {
                        trayIconClick(e);
                        Utils.stopTwinkle();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trayIconClick(MouseEvent e) {
        // Before a user is logged in (no user info in memory or cache) clicks on the icon do
        // nothing.
        if (getUserInfo() == null) {
            return;
        }
        if (mainWindow == null) {
            mainWindow = new MainJFrame_new();
        }
        // A minimized window is restored first, since setVisible alone would leave it iconified.
        if (mainWindow.getExtendedState() == JFrame.ICONIFIED) {
            mainWindow.setExtendedState(JFrame.NORMAL);
        }
        mainWindow.setVisible(true);
    }

    /**
     * 重新设置线程池
     */
    private void restartThreadPool() {
        try {
            // Waits for the old pool to finish first; if that throws, tPools keeps the old pool.
            Utils.shutdownAndAwaitTermination(tPools);
            tPools = Executors.newCachedThreadPool();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void initData() {
        // The connection is set up before the tray entry and the update check.
        DataConnect.dataConnectInstance();
        //托盘退出菜单
        HashMap<String, Runnable> item = new HashMap<>();
        // The finally block makes sure System.exit runs even if removing the icon or stopping the
        // pool throws.
        item.put("EXIT", new Runnable() {
            @Override
            public void run() {
                try {
                    Utils.destroyTwinkleTimer();
                    SystemTray.getSystemTray().remove(App.getInstance().trayIcon);
                    Utils.shutdownAndAwaitTermination(App.getInstance().gettPools());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    System.exit(0);
                }
            }
        });
        App.getInstance().addRightClickPopupMenuItem(item);
    }

    /**
     * Blocks the calling thread until UpdateTask's run returns; the UI work in done is queued with
     * invokeLater, so join does not wait for it.
     */
    public void startApp() throws Exception {
        initData();
        UpdateTask updateTask = new UpdateTask();
        updateTask.setDaemon(false);
        updateTask.start();
        updateTask.join();
    }

    public static void main(final String[] args) throws Exception {
        Utils.runInEDTThread(new Runnable() {
            @Override
            public void run() {
                if (Utils.isOSWindows())
                    setAppTheme();
            }
        });
        // Applies to every thread without its own handler: it logs, shows a dialog, and replaces
        // the pool if it has already been shut down.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                LogManagerControl.ShowLog("应用异常中止：" + t.getName(), e);
                Utils.showDialog("应用异常退出，请重试");
                ExecutorService pools = App.getInstance().gettPools();
                if (pools == null) return;
                if (pools.isShutdown()) App.getInstance().restartThreadPool();
            }
        });
        try {
            ReStart reStart = new ReStart();
            // Returns before initData, so a second instance opens no database connection and
            // creates no tray entry.
            if (reStart.isAppActive()) {
                Utils.showDialog("已经有一个程序正在运行,程序退出");
                return;
            }
            App.getInstance().startApp();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //更换界面
    private static void setAppTheme() {
        try {
            BeautyEyeLNFHelper.frameBorderStyle = BeautyEyeLNFHelper.FrameBorderStyle.translucencySmallShadow;
            BeautyEyeLNFHelper.translucencyAtFrameInactive = false;
            BeautyEyeLNFHelper.launchBeautyEyeLNF();
            // Set after the look-and-feel is launched so the list UI reverts to the basic
            // implementation.
            UIManager.put("ListUI", BasicListUI.class.getName()); // 设置ListUI实现类为BasicListUI
            LogManagerControl.ShowLog("app", "加载第三方皮肤");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs the network check on its own thread and hands the result to the Swing thread.
     */
    static class UpdateTask extends Thread {
        @Override
        public void run() {
            // With no Runnable target, Thread.run does nothing here.
            super.run();
            try {
                // If the request or parsing throws, done() gets null and shows the failure dialog.
                final UpdateInfo updateInfo = doInBackground();
                //回到主线程里操作数据
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        done(updateInfo);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        done(null);
                    }
                });
            }
        }

        /**
         * Sends the form fields method and version; an empty response body makes Gson return null,
         * which done treats as a failed start.
         */
        protected UpdateInfo doInBackground() throws Exception {
            HashMap<String, String> map = new HashMap<>();
            map.put("method", "checkUpdateIM");
            map.put("version", Constant.version);
            String result = HttpApi.postRequestByGBK("https://oajk.example/platform/app/appCheckUpdateAct.do", map);
            return new Gson().fromJson(result, UpdateInfo.class);
        }

        protected void done(final UpdateInfo updateInfo) {
            try {
                // Code "10" opens login and "1" opens the update window; any other code, a null
                // result, or an exception while building a window shows the failure dialog.
                if (updateInfo != null && "10".equals(updateInfo.code)) {
                    //打开登录界面
                    new LoginUI().setVisible(true);
                } else if (updateInfo != null && "1".equals(updateInfo.code)) { //版本升级
                    new UpdateUI(updateInfo).setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(null, "应用启动失败,请检查");
                }
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(null, "应用启动失败,请检查");
            }
        }


    }
}
