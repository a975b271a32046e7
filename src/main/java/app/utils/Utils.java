/*
 * Static helpers shared across the client: running work on the Swing event thread, the app pool or
 * a fresh thread, and shutting a pool down in bounded time; dialogs and toasts callable from any
 * thread; blinking the tray icon; clipboard, file, file-chooser, desktop and browser helpers; a
 * cached local IPv4 address; MD5 hex digests; and HTTP downloads routed through
 * NetManager.toServerUrl. The tray blink keeps shared static state: startTwinkle, stopTwinkle and
 * destroyTwinkleTimer are synchronized over one timer, two images and the blank flag, while the
 * timer's ticks swap the icon on the event thread. getIpConfig also keeps state, caching its first
 * answer for the life of the process.
 */
package app.utils;

import app.App;
import app.HttpApi.HttpApi;
import app.HttpApi.NetManager;
import app.dalbeTor.IconUtils;
import app.telvivel.command.ChatC;
import app.ui.ViewConstant;
import app.ui.toast.Toast;

import com.google.gson.Gson;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class Utils {

    //托盘图标闪烁
    private static Timer twinkleTimer;
    /**
     * True while the tray shows the blank image; each timer tick flips it, and stopTwinkle resets
     * it to false.
     */
    private static boolean twinkleBlank;
    /**
     * Loaded once, when startTwinkle first builds the timer, and reused by every later tick and by
     * stopTwinkle to restore the icon.
     */
    private static Image trayImage;
    /**
     * Same width and height as trayImage so the tray icon keeps its size; a fresh TYPE_INT_ARGB
     * image is fully transparent.
     */
    private static Image blankImage;

    //本机ip，取一次后缓存
    private static String ipConfig;

    /**
     * A whole text that is one URL: it starts with http(s):// or www. and has no whitespace.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("^(?i)(https?://|www\\.)\\S+$");

    /**
     * 在 Swing 事件线程中异步执行
     */
    public static void runInEDTThread(Runnable runnable) {
        // Returns at once, even when called on the event thread; the runnable runs after the
        // events already queued.
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * 在应用线程池中执行，线程池可能被重建，所以每次都重新获取
     */
    public static void runInAsynThread(Runnable runnable) {
        App.getInstance().gettPools().execute(runnable);
    }

    /**
     * 在新线程中执行，不使用线程池
     */
    public static void runInNewAsynThread(Runnable runnable) {
        // Each call starts its own thread, which no pool tracks, so shutdownAndAwaitTermination
        // never stops it.
        new Thread(runnable).start();
    }

    public static void shutdownAndAwaitTermination(ExecutorService pool) {
        // shutdown accepts no new tasks but lets queued and running ones finish.
        pool.shutdown();
        try {
            // Waits up to 2 s for a graceful end; only then interrupts running tasks and waits up
            // to 2 s more, so the call takes at most about 4 s. The second wait's result is
            // ignored, so the method can return while tasks still run.
            if (!pool.awaitTermination(2, TimeUnit.SECONDS)) {
                pool.shutdownNow();
                pool.awaitTermination(2, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            pool.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so the caller can still
            // see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 模态提示框，可在任意线程调用
     */
    public static void showDialog(final String msg) {
        // invokeAndWait cannot be called from the event thread itself, so there the modal dialog
        // is shown directly and blocks until closed.
        if (SwingUtilities.isEventDispatchThread()) {
            JOptionPane.showMessageDialog(null, msg);
            return;
        }
        try {
            // Blocks the calling thread until the user closes the dialog on the event thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    JOptionPane.showMessageDialog(null, msg);
                }
            });
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            // An exception thrown by the dialog code arrives wrapped here; it is printed, not
            // passed to the caller.
            e.printStackTrace();
        }
    }

    /**
     * 在事件线程中显示 Toast；where 为 null 时显示在主窗口中心（没有主窗口时为屏幕中心）
     */
    public static void Toast(final int time, final String msg, final Point where) {
        runInEDTThread(new Runnable() {
            @Override
            public void run() {
                Point point = where;
                if (point == null) {
                    point = App.getInstance().getMainWindow() != null ? StringUtils.getCenterPoint()
                            : GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
                }
                Toast.showTost(time, msg, point);
            }
        });
    }

    /**
     * 托盘图标闪烁（有新消息）
     */
    public static synchronized void startTwinkle() {
        // Without a tray there is no icon to blink, and no timer is created.
        if (App.getInstance().tray == null) {
            return;
        }
        // The timer and both images are built on the first call only; destroyTwinkleTimer drops
        // the timer, so the next call builds a new one and reloads the images.
        if (twinkleTimer == null) {
            trayImage = IconUtils.getImageResource(ViewConstant.TUOPAN_ICON);
            blankImage = new BufferedImage(trayImage.getWidth(null), trayImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            // A Swing Timer fires on the event thread, so the icon changes every 500 ms there:
            // blank, normal, blank, one full blink per second.
            twinkleTimer = new Timer(500, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    twinkleBlank = !twinkleBlank;
                    App.getInstance().getTrayIcon().setImage(twinkleBlank ? blankImage : trayImage);
                }
            });
        }
        // A second startTwinkle while blinking leaves the running timer as it is.
        if (!twinkleTimer.isRunning()) {
            twinkleTimer.start();
        }
    }

    /**
     * 停止闪烁并恢复托盘图标
     */
    public static synchronized void stopTwinkle() {
        // Never started means trayImage was never loaded, so there is nothing to restore.
        if (twinkleTimer == null) {
            return;
        }
        twinkleTimer.stop();
        // Reset so the next start begins from the normal icon and its first tick shows the blank
        // one.
        twinkleBlank = false;
        // Restores the normal icon even when the timer stopped in a blank phase.
        App.getInstance().getTrayIcon().setImage(trayImage);
    }

    public static synchronized void destroyTwinkleTimer() {
        stopTwinkle();
        // Dropping the timer after stopping it makes the next startTwinkle rebuild it from
        // scratch.
        twinkleTimer = null;
    }

    public static void setClipboardText(String text) {
        if (text == null) {
            return;
        }
        // A null owner means nothing is told when another program replaces the clipboard contents.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
    }

    /**
     * @return 剪贴板中的图片，没有图片时为 null
     */
    public static Image getImageFromClipboard() throws Exception {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = clipboard.getContents(null);
        // Text or file contents on the clipboard give null rather than an exception.
        if (contents != null && contents.isDataFlavorSupported(DataFlavor.imageFlavor)) {
            // getTransferData can still throw if the clipboard changes between the check and the
            // read; that exception reaches the caller.
            return (Image) contents.getTransferData(DataFlavor.imageFlavor);
        }
        return null;
    }

    public static boolean isOSWindows() {
        // Compared in lower case by prefix, so any os.name beginning with "Windows" counts.
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * 本机ip（作为设备标识）：第一个非回环的局域网 IPv4 地址，否则 InetAddress.getLocalHost()，再否则 127.0.0.1
     */
    public static synchronized String getIpConfig() {
        if (ipConfig != null) {
            return ipConfig;
        }
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // The outer loop ends as soon as an address is found; the inner break ends the scan of
            // the current interface.
            while (ipConfig == null && interfaces != null && interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address instanceof Inet4Address && !address.isLoopbackAddress() && address.isSiteLocalAddress()) {
                        ipConfig = address.getHostAddress();
                        break;
                    }
                }
            }
            if (ipConfig == null) {
                // No private IPv4 address on any interface: the host name's address is used, which
                // may itself be a loopback address.
                ipConfig = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is cached as the loopback address, so later calls never retry the
            // lookup.
            ipConfig = "127.0.0.1";
        }
        return ipConfig;
    }

    /**
     * 用通道复制文件，覆盖目标文件
     */
    public static void fileCopyforChannel(File source, File target) throws IOException {
        // Missing parent directories are created first; if that fails, opening the target below
        // throws.
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        try {
            in = new FileInputStream(source);
            // Opening the output stream truncates an existing target before the copy starts.
            out = new FileOutputStream(target);
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            // The size is read once, so bytes appended to the source during the copy are not
            // copied.
            long size = inChannel.size();
            long position = 0;
            while (position < size) {
                // transferTo may move fewer bytes than asked, so the loop resumes from the new
                // position; an empty source skips the loop and leaves an empty target.
                position += inChannel.transferTo(position, size - position, outChannel);
            }
        } finally {
            // Closing each stream also closes the channel taken from it.
            if (in != null)
                in.close();
            if (out != null)
                out.close();
        }
    }

    /**
     * @return 选中文件的绝对路径，取消时为 null
     */
    public static String showFileChooseDialog(Component parent) {
        JFileChooser chooser = new JFileChooser();
        // Directories cannot be picked, only files.
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile().getAbsolutePath();
        }
        return null;
    }

    /**
     * @return 保存文件的绝对路径，取消时为 null
     */
    public static String showSaveFileChooseDialog(Component parent) {
        JFileChooser chooser = new JFileChooser();
        // The chosen path may not exist yet, and an existing file is returned without asking about
        // overwriting.
        if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            return chooser.getSelectedFile().getAbsolutePath();
        }
        return null;
    }

    /**
     * 用系统默认程序打开文件
     */
    public static void SystemFileOpen(File file) {
        // A null or missing file is ignored silently.
        if (file == null || !file.exists()) {
            return;
        }
        try {
            // Desktop throws when opening is unsupported or no program is associated; the error is
            // only printed.
            Desktop.getDesktop().open(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 文件内容的 MD5（32 位小写十六进制），读取失败时为 null
     */
    public static String getMd5ByFile(File file) {
        FileInputStream in = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Read in 4 KB chunks, so a large file never has to fit in memory.
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                md5.update(buf, 0, len);
            }
            // An MD5 digest is 16 bytes, giving 32 hex characters.
            return toHex(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    public static boolean isOnlyUrl(String text) {
        if (text == null) {
            return false;
        }
        return URL_PATTERN.matcher(text.trim()).matches();
    }

    /**
     * 用系统浏览器打开网址，没有协议时加 http://
     */
    public static void SystemWebOpen(String url) {
        try {
            if (!url.startsWith("http")) url = "http://" + url;
            // A URL with spaces or other characters URI rejects throws URISyntaxException, which
            // is printed only.
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET url (through app.server when it is set) and return the whole body.
     */
    public static byte[] downloadDataFromNet(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(NetManager.toServerUrl(url)).openConnection();
        // For an HTTP status of 400 or above getInputStream throws IOException, which reaches the
        // caller.
        return readAll(connection.getInputStream());
    }

    /**
     * Reads in to its end and closes it.
     */
    public static byte[] readAll(InputStream in) throws IOException {
        // The whole body is held in memory before it is returned.
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                bo.write(buf, 0, len);
            }
        } finally {
            // The stream is closed even when a read throws.
            in.close();
        }
        return bo.toByteArray();
    }

    /**
     * Downloads url into target.
     *
     * @return the number of bytes written
     */
    public static int downloadDataFromNet(String url, File target) throws IOException {
        // The whole body is fetched before the target is opened, so a failed download leaves any
        // existing target file untouched.
        byte[] data = downloadDataFromNet(url);
        FileOutputStream fos = new FileOutputStream(target);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
        // Counts bytes written; an empty body gives 0 and an empty file.
        return data.length;
    }

    /**
     * Tells the OA server that this user uses the client; runs on the pool, the answer and any
     * error are ignored.
     */
    public static void updateUserUseOAStatusIgnoreResult() {
        runInAsynThread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("username", Constant.REQUEST_USERNAME_CHAT);
                    map.put("pwd", Constant.REQUEST_PWD_CHAT);
                    map.put("token", App.getInstance().token);
                    // If the user info is not loaded yet this line throws; the catch below prints
                    // it and nothing is sent.
                    map.put("resourceId", App.getInstance().getUserInfo().getData().getId() + "");
                    // The map goes to JSON, then through DESUtils.encrypt; the result is
                    // URL-encoded because it is appended straight to the request path.
                    String encryptData = DESUtils.encrypt(new Gson().toJson(map), "YOUR_DES_KEY");
                    HttpApi.getRequestNoheader(Constant.CHECK_USE_OA_BASE + Constant.CHECK_USE_OA_PATH
                            + URLEncoder.encode(encryptData, "utf-8"), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @return MD5 of the UTF-8 bytes of str as 32 lowercase hex chars
     */
    public static String getMD5Str(String str) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // UTF-8 is named explicitly so the digest does not depend on the platform charset; a
            // null str throws and the method returns null.
            return toHex(md5.digest(str.getBytes("UTF-8")));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // b & 0xFF turns the signed byte into 0–255 and %02x pads to two digits: -1 gives
            // "ff", 10 gives "0a".
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Cuts text from the end until it fits maxWidth px in label, marking the cut with suffix.
     * ChatC.getChatListItemString does the measuring and marks the cut with "...".
     */
    public static String getFitStringByJLabel(JLabel label, String text, String suffix, int maxWidth) {
        String fit = ChatC.getChatListItemString(label, text, maxWidth);
        // Null, or text returned unchanged because it already fits, needs no suffix.
        if (fit == null || fit.equals(text)) {
            return fit;
        }
        int cut = fit.lastIndexOf("...");
        // Swaps the three-character marker for suffix and keeps whatever follows it: fit "Hello
        // wor..." with suffix "…" gives "Hello wor…".
        return fit.substring(0, cut) + suffix + fit.substring(cut + 3);
    }
}
