/*
 * Login panel for entering a dynamic password, laid out as one centred MigLayout column: close
 * icon, logo, version title, the password field beside a login icon, a separator, and help text
 * beside an icon that publishes qrlogin. It checks nothing itself; each listener publishes a
 * LoginCommand through the LoginObserver singleton. Clicking the login icon and pressing Enter
 * both first store the trimmed field text in LoginCommand.getcode.object, so observers read the
 * code from that shared enum constant. The constructor must assign w and h before initView, which
 * sizes the panel from them.
 */
package app.ui.frame.loginui;

import app.ui.ViewConstant;
import app.ui.widget.LoginCloseIcon;
import app.ui.widget.allTextField.PasswordTextField;
import app.dalbeTor.IconUtils;

import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class DynamicCodeLoginJPanel extends JPanel {
    /**
     * Defaults the constructor always overwrites before initView reads them for the preferred
     * size.
     */
    private int w = 280;
    private int h = 330;
    private JLabel login=new JLabel();
    private JLabel ewmIcon=new JLabel();
    private JLabel  close=new LoginCloseIcon();
    private JLabel logo=new JLabel();
    private JPasswordField dynamic=new PasswordTextField("动态密码");

    public DynamicCodeLoginJPanel(int w, int h) {
        this.w=w;
        this.h=h;
        // Zero insets, columns centred and no gap between rows; each component adds its own
        // alignment and gaps.
        this.setLayout(new MigLayout(new LC().insetsAll("0"),new AC().align("center"), new AC().gap("0")));
        //初始化布局
        initView();
        //初始化监听
        initListener();
    }

    /**
     * 初始化布局
     */
    private void initView(){
        setPreferredSize(new Dimension(w,h));
        //退出按钮
        this.add(close,"wrap,pushx,al right,gaptop 8,gapright 8");
        //初始化图标
        this.add(logo,"al center,gaptop 10,gapleft 34,gapright 36,wrap");
        //标题
        JLabel jLabelTitle=new JLabel("-OA示例聊(2.5.0版本)");
        jLabelTitle.setFont(ViewConstant.FONT_15);
        jLabelTitle.setForeground(ViewConstant.COLOR_666666);
        this.add(jLabelTitle,"al right,gaptop 15,gapright 36,wrap");

        //请输入密码标识
        JLabel title=new JLabel("请输入动态密码");
        title.setFont(ViewConstant.FONT_14);
        title.setForeground(ViewConstant.COLOR_666666);
        //动态密码
        this.add(title,"al left,gaptop 38,gapleft 20,wrap");
        // split 2 shares this cell with the login icon, the field growing into the width the icon
        // leaves.
        this.add(dynamic,"grow,gaptop 30,gapleft 20,split 2");
        this.add(login,"gaptop 30,gapright 20,wrap");

        this.add(new JSeparator(),"gaptop 10,grow,gapleft 20,gapright 20,wrap");

        //如何获取动态密码
        JLabel tip=new JLabel("如何获取动态密码");
        tip.setFont(ViewConstant.FONT_12);
        tip.setForeground(ViewConstant.COLOR_de3031);
        this.add(tip,"al left,grow,gapleft 20,split 2,gaptop 25");
        this.add(ewmIcon,"al right ,gapright 20, gaptop 20,wrap");

        //初始化样式
        initStyle();
    }

    /**
     * 初始化监听事件
     */
    private void initListener(){
        close.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                //关闭
                LoginObserver.getInstance().setData(LoginCommand.exit);
            }
        });
        ewmIcon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                //切换到二维码登录
                LoginObserver.getInstance().setData(LoginCommand.qrlogin);
            }
        });
        // The code is stored on the enum constant before setData, because observers are notified
        // synchronously and read it from there; an empty field sends an empty string.
        login.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                //验证是否可以登录
                LoginCommand.getcode.object=new String(dynamic.getPassword()).trim();
                LoginObserver.getInstance().setData(LoginCommand.getcode);
            }
        });
        // Enter in the field repeats the login icon's click action, so both paths must stay in
        // step.
        dynamic.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if(e.getKeyCode()==KeyEvent.VK_ENTER){
                    LoginCommand.getcode.object=new String(dynamic.getPassword()).trim();
                    LoginObserver.getInstance().setData(LoginCommand.getcode);
                }
            }
        });
    }

    /**
     * 初始化样式
     */
    private void initStyle(){
        setBackground(ViewConstant.backColor);
        //输入框
        dynamic.setFont(ViewConstant.FONT_14);
        dynamic.setForeground(ViewConstant.COLOR_666666);

        // If one icon fails to load, the trace is printed and the icons after it stay unset,
        // leaving the panel without those images.
        try {
            ewmIcon.setIcon(IconUtils.getImageIconResource(ViewConstant.ICON_EWM));
            logo.setIcon(IconUtils.getImageIconResource(ViewConstant.ICON_BIG_LOGO));
            login.setIcon(IconUtils.getImageIconResource(ViewConstant.ICON_LOGIN));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public JLabel getLogin() {
        return login;
    }

    public JLabel getEwmIcon() {
        return ewmIcon;
    }

    public JLabel getClose() {
        return close;
    }

    public JLabel getLogo() {
        return logo;
    }

    public JPasswordField getDynamic() {
        return dynamic;
    }
}
