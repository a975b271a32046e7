/*
 * Main window after login: an undecorated, fixed-size frame whose single MigLayout panel holds the
 * left menu column plus either the message or the contact panel on the right. initCommand
 * registers method names and their parameter types with UiCommandManager, together with this
 * frame. The public methods listed there must therefore keep exactly those names and signatures.
 * The width switches between the base width and the base plus add_w, and the search and
 * group-member dialogs are opened with this frame as owner.
 */
package app.ui.frame;

import app.ZenneVia.ViewCommand;
import app.ui.ViewConstant;
import app.ui.jDialogNew.AddGroupMemberDialog;
import app.ui.jDialogNew.DeleteGroupMemberDialog;
import app.ui.jDialogNew.SearchLocalContactDialog;
import app.ui.jDialogNew.SearchNetContactDialog;
import app.ui.jPanelNew.Main_leftJPanel;
import app.ui.jPanelNew.Main_rightContactJPanel;
import app.ui.jPanelNew.Main_rightMessageJPanel;
import app.ui.widget.allBorder.ShadowBorder;
import app.uicommand.UiCommandManager;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.ChatList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import net.miginfocom.swing.MigLayout;

/**
 * 登陆成功之后的界面
 */
public class MainJFrame_new extends JFrame {

    /**
     * Sizes come from ViewConstant. add_w is the extra width used while the message panel is
     * widened.
     */
    private int w = ViewConstant.SIZE_MAIN_WINDOW_WIDTH;
    private int h = ViewConstant.SIZE_MAIN_WINDOW_HEIGHT;
    private int add_w = ViewConstant.SIZE_MAIN_WINDOW_ADD_WIDTH;

    private JPanel mainJpanel = new JPanel();//主容器

    /**
     * The three panels are created once and swapped in and out, so each keeps its state across
     * view switches.
     */
    Main_leftJPanel main_leftJPanel = new Main_leftJPanel();
    Main_rightMessageJPanel main_rightMessageJPanel = new Main_rightMessageJPanel();
    Main_rightContactJPanel main_rightContactJPanel=new Main_rightContactJPanel();


    /**
     * 初始化
     */
    public MainJFrame_new() {

        // Registration runs before the ViewCommand call and before any view is built.
        initCommand();
        initSelf();
        //初始化左边菜单,默认选中信息
        ViewCommand.getInstance().Main_leftJPanel_showMessage();
        initViewMessageView();
        //设置阴影边沿
        getRootPane().setBorder(
                ShadowBorder.newBuilder().shadowColor(new Color(190, 190, 190))
                        .topLeft().shadowAlpha(0.8f).shadowSize(1).build());
    }

    /**
     * 初始化UI的反射持有
     */
    public void initCommand() {

        // Keys are method names and values their exact parameter types. subSetLocation is
        // registered with Integer.class, which matches its boxed Integer parameters but would not
        // match int.
        HashMap<String, Class[]> hashMap = new HashMap<>();
        hashMap.put("subSetLocation", new Class[]{Integer.class, Integer.class});
        hashMap.put("showMessageView", new Class[]{});
        hashMap.put("showContactView", new Class[]{});
        hashMap.put("addMainJpanelWidth", new Class[]{});
        hashMap.put("deleteMainJpanelWidth", new Class[]{});
        hashMap.put("subClose", new Class[]{});
        hashMap.put("subLittle", new Class[]{});
        hashMap.put("ShowSearchLocalContactDialog", new Class[]{});
        hashMap.put("ShowSearchNetContactDialog", new Class[]{});
        hashMap.put("ShowAddGroupMemberDialog", new Class[]{ChatList.class});
        hashMap.put("ShowDeleteGroupMemberDialog", new Class[]{ChatList.class});
        UiCommandManager.getInstance().initClassAndMethod(this, hashMap);
    }

    /**
     * 基本属性设置
     */
    private void initSelf() {
        setIconImage(IconUtils.getImageResource(ViewConstant.TUOPAN_ICON));
        setUndecorated(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        setResizable(false);
        // 使用绝对定位
        getContentPane().setLayout(null);
        setBackground(ViewConstant.backColor);
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        // The cast applies before the division, so the division by 2 is integer division.
        setLocation((int) (screenSize.getWidth() - w) / 2,
                (int) (screenSize.getHeight() - h) / 2);
        initMainViewSize(w, h);

        // The left column is fixed at SIZE_LEFT_COLUMN_WIDTH with no gap, and the right column
        // grows into the rest. The cyan shows only where the children leave space.
        mainJpanel.setLayout(new MigLayout("insets 0", "[" + ViewConstant.SIZE_LEFT_COLUMN_WIDTH + "]0[grow]", "[grow]"));
        mainJpanel.setBackground(Color.cyan);
        add(mainJpanel);

    }

    /**
     * 设置JFrame的宽和高
     *
     * @param width
     * @param height
     */
    private void initMainViewSize(int width, int height) {

        // The same size is applied as preferred, minimum, maximum and actual size to both the
        // frame and the panel, so neither pack nor the null layout can change it. e.g.
        // addMainJpanelWidth passes w + add_w.
        Dimension size = new Dimension(width, height);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setSize(size);
        mainJpanel.setPreferredSize(size);
        mainJpanel.setMinimumSize(size);
        mainJpanel.setMaximumSize(size);
        mainJpanel.setSize(size);
        mainJpanel.updateUI();
        pack();
    }

    /**
     * 展示消息列表视图
     */
    private void initViewMessageView() {
        // The shared left panel is removed and re-added with the chosen right panel, and "grow"
        // fills both cells.
        mainJpanel.removeAll();
        mainJpanel.add(main_leftJPanel, "grow");
        mainJpanel.add(main_rightMessageJPanel, "grow");
        mainJpanel.updateUI();
        pack();
    }

    /**
     * 展示联系人列表视图
     */
    private void initViewContactView(){
        mainJpanel.removeAll();
        mainJpanel.add(main_leftJPanel, "grow");
        mainJpanel.add(main_rightContactJPanel, "grow");
        mainJpanel.updateUI();
        pack();

    }

    /**
     * 给mainJFrame增加宽度
     */
    public void addMainJpanelWidth() {
        // The message panel is widened before the frame is resized. Repeated calls always set w +
        // add_w and never add up.
        main_rightMessageJPanel.addWidth();
        initMainViewSize(w + add_w, h);
    }

    /**
     * 减少mainJFrame的宽度
     */
    public void deleteMainJpanelWidth() {
        // Resets to the base width w rather than subtracting, so calling it twice is harmless.
        main_rightMessageJPanel.deleteWidth();
        initMainViewSize(w, h);
    }

    /**
     * 展示消息列表视图
     */
    public void showMessageView() {
        initViewMessageView();
    }

    /**
     * 展示联系人列表视图
     */
    public void showContactView() {
        initViewContactView();
    }

    public void subSetLocation(Integer x, Integer y) {
        // Moves by an offset, e.g. from (100, 50) with (5, -3) the frame goes to (105, 47). A null
        // argument throws when it is unboxed.
        setLocation(this.getX() + x, this.getY() + y);
    }

    public void subClose() {
        // Disposes only this frame and does not exit the process.
        dispose();
    }

    /**
     * 最小化
     */
    public void subLittle() {
        this.setExtendedState(JFrame.ICONIFIED);
    }

    /**
     * 展示本地联系人查找弹框
     */
    public void ShowSearchLocalContactDialog() {
        // Each call builds a new dialog owned by this frame.
        SearchLocalContactDialog searchWindow = new SearchLocalContactDialog(this);
        searchWindow.setVisible(true);
    }

    /**
     * 展示网络联系人查找弹框
     */
    public void ShowSearchNetContactDialog() {
        SearchNetContactDialog searchWindow = new SearchNetContactDialog(this);
        searchWindow.setVisible(true);
    }

    /**
     * 展示添加群成员弹框
     * @param chatList
     */
    public void ShowAddGroupMemberDialog(ChatList chatList){
        AddGroupMemberDialog addGroupMemberDialog=new AddGroupMemberDialog(this,chatList);
        addGroupMemberDialog.setVisible(true);
    }

    /**
     * 展示删除群成员弹框
     * @param chatList
     */
    public void ShowDeleteGroupMemberDialog(ChatList chatList){
        DeleteGroupMemberDialog deleteGroupMemberDialog=new DeleteGroupMemberDialog(this,chatList);
        deleteGroupMemberDialog.setVisible(true);
    }

    public static void main(String[] args) throws Exception {
        new MainJFrame_new().setVisible(true);
    }
}
