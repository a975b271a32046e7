package app;

import app.telvivel.bean.Chat;
import app.telvivel.bean.ChatList;
import app.telvivel.bean.Contacts;
import app.telvivel.command.basechatitem.BaseChatItemView;
import app.telvivel.command.popmenu.ChatPopupMenuManager;
import app.telvivel.sqlite.dao.BaseDao;
import app.ui.JPopup.EditAndSendFormJPopup;
import app.ui.frame.LoginUI;
import app.ui.frame.MainJFrame_new;
import app.ui.frame.loginui.DynamicCodeLoginJPanel;
import app.ui.frame.loginui.UnamePwdLoginJPanel;
import app.ui.interf.BaseMenuItemsPopup;
import app.ui.jPanelNew.Main_rightMessageJPanel;
import app.ui.widget.BasePopupMenuItemView;
import app.ui.widget.CircleButton;
import stubs.StubServer;

import javax.swing.*;
import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * What the tests share: the replacement server started in-process, the client pointed at it, and
 * ways to find, read and press the client's own components as a user would.
 */
public class Gui {

    public static StubServer server;
    /** The main window of the user that signIn signed in. */
    public static MainJFrame_new main;

    /** Clears what an earlier run left in the working folder, starts the server and points the client at it. */
    public static StubServer startServer() throws Exception {
        for (String name : new String[]{"chat.db", "DB", "oscache", "log"}) {
            delete(new File(name));
        }
        server = StubServer.start(0, 0, Paths.get(System.getProperty("stub.seed", "stubs/seed.json")));
        System.setProperty("app.server", "http://127.0.0.1:" + server.httpPort());
        return server;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Starts the client as App.main does and waits for its sign-in window. */
    public static LoginUI startClient() throws Exception {
        App.main(new String[0]);
        return window(LoginUI.class);
    }

    public static MainJFrame_new signIn(String login, String password) throws Exception {
        return signIn(startClient(), login, password, false);
    }

    /**
     * Signs in as a user would: the password page (记住密码 ticked if asked), the name, the
     * password and the login icon, then the dynamic code the server "texted".
     */
    public static MainJFrame_new signIn(LoginUI loginUI, String login, String password, boolean remember) throws Exception {
        if (remember) {
            click(passwordPage(loginUI).getjCheckBoxSavePassword());
        }
        typePassword(loginUI, login, password);
        typeCode(codePage(loginUI), server.lastDynamicCode(login));
        main = window(MainJFrame_new.class);
        return main;
    }

    /** On the sign-in window: 切换到用户名密码登录, then the password page once it shows. */
    private static UnamePwdLoginJPanel passwordPage(LoginUI loginUI) throws Exception {
        for (JLabel b : all(loginUI, JLabel.class)) {
            if ("切换到用户名密码登录".equals(b.getText())) {
                click(b);
            }
        }
        UnamePwdLoginJPanel acView = all(loginUI, UnamePwdLoginJPanel.class).get(0);
        waitShowing("the password page", acView);
        return acView;
    }

    /** The password page: name, password and the login icon. */
    public static UnamePwdLoginJPanel typePassword(LoginUI loginUI, final String login, final String password) throws Exception {
        final UnamePwdLoginJPanel acView = passwordPage(loginUI);
        onEdt(new Runnable() {
            @Override
            public void run() {
                acView.getUsername().setText(login);
                acView.getPassword().setText(password);
            }
        });
        click(acView.getLogin());
        return acView;
    }

    /** The dynamic code page, once it shows. */
    public static DynamicCodeLoginJPanel codePage(LoginUI loginUI) throws Exception {
        DynamicCodeLoginJPanel codeView = all(loginUI, DynamicCodeLoginJPanel.class).get(0);
        waitShowing("the dynamic code page", codeView);
        return codeView;
    }

    /** On the dynamic code page: the code, then the login icon. */
    public static void typeCode(final DynamicCodeLoginJPanel codeView, final String code) throws Exception {
        onEdt(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                ((JPasswordField) field(codeView, "dynamic")).setText(code);
                return null;
            }
        });
        click(codeView.getLogin());
    }

    /** Polls on the event thread until the value is non-null and not false, for at most 20 seconds. */
    public static <T> T waitFor(String what, Callable<T> c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            T v = onEdt(c);
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }

    public static <T> T onEdt(final Callable<T> c) throws Exception {
        final Object[] box = new Object[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    box[0] = c.call();
                } catch (Exception e) {
                    box[1] = e;
                }
            }
        });
        if (box[1] != null) {
            throw (Exception) box[1];
        }
        @SuppressWarnings("unchecked") T t = (T) box[0];
        return t;
    }

    public static void onEdt(final Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    public static void waitShowing(String what, final Component c) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return c.isShowing();
            }
        });
    }

    /** The showing windows of this type. */
    public static <T extends Window> List<T> windows(Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
                list.add(type.cast(w));
            }
        }
        return list;
    }

    /** The first showing window of this type, waiting for it. */
    public static <T extends Window> T window(final Class<T> type) throws Exception {
        return waitFor(type.getSimpleName(), new Callable<T>() {
            @Override
            public T call() {
                List<T> list = windows(type);
                return list.isEmpty() ? null : list.get(0);
            }
        });
    }

    /** All components of this type inside root. */
    public static <T extends Component> List<T> all(Component root, Class<T> type) {
        List<T> list = new ArrayList<T>();
        collect(root, type, list);
        return list;
    }

    private static <T extends Component> void collect(Component c, Class<T> type, List<T> list) {
        if (type.isInstance(c)) {
            list.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, list);
            }
        }
    }

    /** The showing components of this type in any window (popups and dialogs included). */
    public static <T extends Component> List<T> showingAll(Class<T> type) {
        List<T> list = new ArrayList<T>();
        for (Window w : Window.getWindows()) {
            for (T c : all(w, type)) {
                if (c.isShowing() && !list.contains(c)) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /** The first showing component of this type, waiting for it. */
    public static <T extends Component> T waitShowing(final Class<T> type) throws Exception {
        return waitFor("a showing " + type.getSimpleName(), new Callable<T>() {
            @Override
            public T call() {
                List<T> list = showingAll(type);
                return list.isEmpty() ? null : list.get(0);
            }
        });
    }

    /** The non-empty texts of the labels inside root, in order. */
    public static List<String> labels(Component root) {
        List<String> l = new ArrayList<String>();
        for (JLabel label : all(root, JLabel.class)) {
            if (label.getText() != null && !label.getText().isEmpty()) {
                l.add(label.getText());
            }
        }
        return l;
    }

    /** Whether a showing window (a toast, a dialog) has a label or text area with this text. */
    private static boolean shows(String text) {
        for (Window w : Window.getWindows()) {
            if (!w.isShowing()) {
                continue;
            }
            if (labels(w).contains(text)) {
                return true;
            }
            for (JTextArea a : all(w, JTextArea.class)) {
                if (text.equals(a.getText())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void waitShows(final String text) throws Exception {
        waitFor("a window showing " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shows(text);
            }
        });
    }

    /** Presses OK on the showing option pane (a message or a confirmation). */
    public static void closeOptionPane() throws Exception {
        final JOptionPane pane = waitShowing(JOptionPane.class);
        onEdt(new Runnable() {
            @Override
            public void run() {
                pane.setValue(JOptionPane.OK_OPTION);
            }
        });
    }

    public static void dispose(final Window w) throws Exception {
        onEdt(new Runnable() {
            @Override
            public void run() {
                w.dispose();
            }
        });
    }

    private static Runnable leftClick(final Component c, final int x, final int y, final int count) {
        return new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                for (int id : new int[]{MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
                    c.dispatchEvent(new MouseEvent(c, id, t, MouseEvent.BUTTON1_DOWN_MASK, x, y, count, false, MouseEvent.BUTTON1));
                }
            }
        };
    }

    /** A click with the left button in the middle of the component, as the mouse would send it. */
    public static void click(final Component c, final int count) throws Exception {
        onEdt(leftClick(c, Math.max(1, c.getWidth() / 2), Math.max(1, c.getHeight() / 2), count));
    }

    public static void click(Component c) throws Exception {
        click(c, 1);
    }

    /** A click at x, y posted to the event queue, so that a modal dialog it opens does not hold the test. */
    public static void clickLater(Component c, int x, int y, int count) {
        SwingUtilities.invokeLater(leftClick(c, x, y, count));
    }

    /** A key pressed and released on the component. */
    public static void key(final Component c, final int code, final int modifiers) throws Exception {
        onEdt(new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, modifiers, code, KeyEvent.CHAR_UNDEFINED));
                c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, t, modifiers, code, KeyEvent.CHAR_UNDEFINED));
            }
        });
    }

    /** A private field of one of the client's objects. */
    public static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    // ------------------------------------------------------------------ the main window's parts

    public static Main_rightMessageJPanel messages() throws Exception {
        return (Main_rightMessageJPanel) field(main, "main_rightMessageJPanel");
    }

    /** The conversation open in the 聊天 tab. */
    public static ChatList current() throws Exception {
        return (ChatList) field(messages(), "currentSelectChatListBean");
    }

    public static Main_rightMessageJPanel.MainChatJPanel chatPanel() throws Exception {
        return (Main_rightMessageJPanel.MainChatJPanel) field(messages(), "currentMainChatJPanel");
    }

    /** The open conversation's transcript. */
    public static JTextPane transcript() throws Exception {
        return (JTextPane) field(chatPanel(), "jTextPane");
    }

    /** The open conversation's editor. */
    public static JTextPane edit() throws Exception {
        return (JTextPane) field(chatPanel(), "edit");
    }

    @SuppressWarnings("unchecked")
    public static JList<ChatList> chatList() throws Exception {
        return (JList<ChatList>) field(messages(), "chatJList");
    }

    @SuppressWarnings("unchecked")
    public static JList<Contacts> contactList() throws Exception {
        return (JList<Contacts>) field(field(main, "main_rightContactJPanel"), "contactList");
    }

    /** The page shown beside the contacts list (a person's or a group's). */
    public static JPanel contactPage() throws Exception {
        return (JPanel) field(field(main, "main_rightContactJPanel"), "mainContact");
    }

    /** A click on a tab of the left column: "message" (聊天) or "address" (通讯录). */
    public static void tab(String name) throws Exception {
        click((JLabel) field(field(main, "main_leftJPanel"), name));
    }

    /** The row of this conversation in the 聊天 list, or -1. */
    public static int conversation(String userKey) throws Exception {
        JList<ChatList> list = chatList();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (userKey.equals(list.getModel().getElementAt(i).user_key)) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the conversation in the 聊天 list, as a click on its row. */
    public static void selectConversation(final String userKey) throws Exception {
        onEdt(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                chatList().setSelectedIndex(conversation(userKey));
                return null;
            }
        });
    }

    public static void waitPreview(final String userKey, final String preview) throws Exception {
        waitFor("the preview " + preview, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                int i = conversation(userKey);
                return i >= 0 && preview.equals(chatList().getModel().getElementAt(i).msgContent);
            }
        });
    }

    public static int contactRow(JList<Contacts> list, String name) {
        for (int i = 0; i < list.getModel().getSize(); i++) {
            if (name.equals(list.getModel().getElementAt(i).name)) {
                return i;
            }
        }
        return -1;
    }

    public static void select(final JList<Contacts> list, final String name) throws Exception {
        onEdt(new Runnable() {
            @Override
            public void run() {
                list.setSelectedIndex(contactRow(list, name));
            }
        });
    }

    /** The contacts list once it holds this name (the tab need not show). */
    public static JList<Contacts> waitContact(final String name) throws Exception {
        final JList<Contacts> list = contactList();
        waitFor(name + " in the contacts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contactRow(list, name) >= 0;
            }
        });
        return list;
    }

    /** The 通讯录 tab, as a click on it; the contacts list once it shows this name. */
    public static JList<Contacts> contacts(String name) throws Exception {
        tab("address");
        JList<Contacts> list = waitContact(name);
        waitShowing("the contacts list", list);
        return list;
    }

    /** 通讯录 → the person or group → 进入聊天 on its page, then waits for the conversation. */
    public static void openChat(final String name) throws Exception {
        tab("address");
        final JList<Contacts> list = contactList();
        CircleButton enter = waitFor("进入聊天 for " + name, new Callable<CircleButton>() {
            @Override
            public CircleButton call() throws Exception {
                // the list is refilled while the sign-in sync runs, which drops a selection
                int i = contactRow(list, name);
                if (i < 0) {
                    return null;
                }
                if (!list.isSelectedIndex(i)) {
                    list.setSelectedIndex(i);
                }
                for (CircleButton b : all(contactPage(), CircleButton.class)) {
                    if (b.getText().contains("进入聊天") && b.isShowing()) {
                        return b;
                    }
                }
                return null;
            }
        });
        click(enter);
        waitChat(name);
    }

    /** Waits until the conversation with this name is open and its panel shows. */
    public static void waitChat(final String name) throws Exception {
        waitFor("the chat with " + name, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return current() != null && name.equals(current().showname) && chatPanel() != null && chatPanel().isShowing();
            }
        });
    }

    /** Text as typing puts it into the open conversation's editor ("\n" is the Enter key). */
    public static void type(final String text) throws Exception {
        final JTextPane edit = edit();
        onEdt(new Runnable() {
            @Override
            public void run() {
                edit.replaceSelection(text);
            }
        });
    }

    /** "@" typed into the editor of a group conversation: the member popup, once it lists this member. */
    public static EditAndSendFormJPopup mentionPopup(final String member) throws Exception {
        type("@");
        key(edit(), KeyEvent.VK_2, InputEvent.SHIFT_DOWN_MASK);
        return waitFor("the @ popup", new Callable<EditAndSendFormJPopup>() {
            @Override
            public EditAndSendFormJPopup call() {
                for (EditAndSendFormJPopup p : showingAll(EditAndSendFormJPopup.class)) {
                    if (labels(p).contains(member)) {
                        return p;
                    }
                }
                return null;
            }
        });
    }

    /** The bubble of this type in the open conversation that shows the message text, or null. */
    public static BaseChatItemView findBubble(Class<? extends BaseChatItemView> type, String text) throws Exception {
        for (BaseChatItemView v : all(transcript(), type)) {
            if (v.mChat != null && text.equals(v.mChat.message) && v.isAncestorOf(v.textPane)) {
                return v;
            }
        }
        return null;
    }

    public static BaseChatItemView bubble(final Class<? extends BaseChatItemView> type, final String text) throws Exception {
        return waitFor("a " + type.getSimpleName() + " with " + text, new Callable<BaseChatItemView>() {
            @Override
            public BaseChatItemView call() throws Exception {
                return findBubble(type, text);
            }
        });
    }

    public static BaseChatItemView bubble(String text) throws Exception {
        return bubble(BaseChatItemView.class, text);
    }

    /** Waits for a centred notice line in the open conversation. */
    public static void transcriptShows(final String notice) throws Exception {
        waitFor("the notice " + notice, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return labels(transcript()).contains(notice);
            }
        });
    }

    /** A right click on the bubble's text, as the mouse sends it; returns the entries of its menu. */
    public static List<String> menuOf(final BaseChatItemView v) throws Exception {
        onEdt(new Runnable() {
            @Override
            public void run() {
                v.textPane.dispatchEvent(new MouseEvent(v.textPane, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON3));
            }
        });
        return waitFor("the bubble menu", new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                if (!menu().isShowing()) {
                    return null;
                }
                List<String> names = new ArrayList<String>();
                for (BasePopupMenuItemView item : all(menu(), BasePopupMenuItemView.class)) {
                    names.add(item.content.getText());
                }
                return names;
            }
        });
    }

    public static BaseMenuItemsPopup menu() throws Exception {
        return (BaseMenuItemsPopup) field(ChatPopupMenuManager.getInstance(), "itemsPopup");
    }

    /** The entry of the bubble menu with this name. */
    public static BasePopupMenuItemView menuItem(String name) throws Exception {
        for (BasePopupMenuItemView item : all(menu(), BasePopupMenuItemView.class)) {
            if (name.equals(item.content.getText())) {
                return item;
            }
        }
        throw new AssertionError("no menu entry " + name);
    }

    // ------------------------------------------------------------------ the client's database

    /** The conversation's row in the chatlist table, or null. */
    public static ChatList dbRow(String userKey) {
        for (ChatList c : BaseDao.getChatDao().getAllList()) {
            if (userKey.equals(c.user_key)) {
                return c;
            }
        }
        return null;
    }

    /** Waits until the conversation's stored messages hold this one (incoming "1", outgoing "0", either null). */
    public static void waitStored(final String userKey, final String message, final String isComMsg) throws Exception {
        waitFor(message + " stored under " + userKey, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Chat c : BaseDao.getChatDao().getChatList(userKey, 1)) {
                    if (message.equals(c.message) && (isComMsg == null || isComMsg.equals(c.isComMsg))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }
}
