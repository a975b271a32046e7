/*
 * Shows a small borderless window asking the user to download a newer version. The constructor
 * centres the frame and builds the content through initView, which calls initHeadViews for the
 * title bar. It then adds a shadow border and packs. Clicking the blue underlined text opens
 * updateInfo.data.url in the desktop browser and then disposes the window. The header's press and
 * drag listeners share the xx and yy fields to move the frame, and its close icon ends the whole
 * process.
 */
package app.ui.frame;

import app.bean.UpdateInfo;
import app.ui.ViewConstant;
import app.ui.widget.CloseIcon;
import app.ui.widget.allBorder.ShadowBorder;
import app.dalbeTor.IconUtils;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

public class UpdateUI extends JFrame {

    private UpdateInfo updateInfo;
    /**
     * Used only for centring on screen; the frame itself is sized to 300 by 180 below.
     */
    private int w = ViewConstant.SIZE_DIALOG_WIDTH;
    private int h = ViewConstant.SIZE_DIALOG_HEIGHT;
    /**
     * Cursor position inside the header at the last press, read by the drag listener.
     */
    private int xx;
    private int yy;
    private Color backColor=Color.decode("#F5F5F5");
    public UpdateUI(UpdateInfo updateInfo) {
        this.updateInfo=updateInfo;
        this.setUndecorated(true);// 尝试禁用此窗体的装饰，必须在显示 Window 或调用其 pack 方法之前执行该操作。
        this.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        setResizable(false);
        setIconImage(IconUtils.getImageResource(ViewConstant.TUOPAN_ICON));
        //自动调整到中间
        // 获取默认工具箱
        Toolkit tk = Toolkit.getDefaultToolkit();
        // 获取屏幕尺寸
        Dimension screenSize = tk.getScreenSize();
        // Puts the top-left corner where a w by h box would be centred, e.g. a 1920 by 1080 screen
        // and a 400 by 300 box give (760, 390).
        this.setLocation((int) ((screenSize.getWidth() - this.w) / 2),
                (int) ((screenSize.getHeight() - this.h) / 2));

        //初始化UI
        JPanel root = initView();
        this.setLayout(new MigLayout("ins 0","[grow]","0[top]"));
        this.setPreferredSize(new Dimension(300,180));
        this.setSize(new Dimension(300,180));
        this.add(root,"wrap,pushx,pushy,growx,growy");
        // The border sits on the root pane, so the shadow is drawn inside the undecorated frame
        // around the content.
        this.getRootPane().setBorder(ShadowBorder.newBuilder().shadowColor(new Color(190,190,190)).center().shadowAlpha(0.8f).shadowSize(6).build());
        pack();

    }


    private JPanel initView() {
        JPanel root = new JPanel();
        root.setPreferredSize(new Dimension(300,180));
        root.setOpaque(true);
        root.setLayout(new MigLayout("ins 0","[grow]","0[top]50[center]"));
        root.setBackground(ViewConstant.backColor);
        // 头部布局
        JComponent headLayout = initHeadViews();
        root.add(headLayout, "wrap,pushx,growx");

        String updateStr="请点击下载最新版本";
        // 主视图
        JPanel accountUpdate = new JPanel();
        accountUpdate.setBackground(backColor);
        JTextPane panel_updateUrl = new JTextPane();

        panel_updateUrl.setOpaque(true);
        panel_updateUrl.setEditable(false);
        panel_updateUrl.setBackground(backColor);
        panel_updateUrl.setText(updateStr);
        StyledDocument doc =  panel_updateUrl.getStyledDocument();
        SimpleAttributeSet simpleAttributeSet = new SimpleAttributeSet();
        StyleConstants.setForeground(simpleAttributeSet, Color.blue);
        StyleConstants.setUnderline(simpleAttributeSet, true);
        // Must follow setText, since it styles the characters already in the document: the whole
        // text becomes blue and underlined so it reads as a link.
        doc.setCharacterAttributes(0, updateStr.length(), simpleAttributeSet, true);
        accountUpdate.add(panel_updateUrl);
        root.add(accountUpdate, "al center,wrap,pushx,pushy,growx,growy");
        panel_updateUrl.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // A malformed URL, a null data object or no desktop browse support is caught
                    // and printed; the finally block disposes the window either way.
                    URI uri = new URI(updateInfo.data.url);
                    Desktop.getDesktop().browse(uri);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }finally {
                    dispose();
                }
            }
        });
        root.add(Box.createVerticalGlue());
        return root;
    }

    private JComponent initHeadViews(){
        JPanel headLayout=new JPanel();
        headLayout.setBackground(backColor);
        headLayout.setLayout(new BoxLayout(headLayout, BoxLayout.X_AXIS));
        headLayout.add(Box.createHorizontalStrut(10));
        JLabel title=new JLabel("示例网：OA");
        title.setFont(ViewConstant.FONT_16);
        title.setForeground(ViewConstant.COLOR_222222);
        headLayout.add(title);
        headLayout.add(Box.createHorizontalGlue());
        JLabel close=new CloseIcon();
        headLayout.add(close);
        close.addMouseListener(new CloseMouseListener());
        headLayout.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                super.mousePressed(e);
                //后面把鼠标坐标放到这里
                xx = e.getX();
                yy = e.getY();
            }
        });
        headLayout.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                super.mouseDragged(e);
                // Moves the frame by how far the cursor has travelled since the press: a frame at
                // (100, 100), a press at (20, 5) and a drag at (30, 8) put the frame at (110,
                // 103).
                int newX = getX() + e.getX() - xx;
                int newY = getY() + e.getY() - yy;
                setLocation(newX, newY);
            }
        });

        return headLayout;
    }

    /**
     * Ends the JVM with System.exit(0) rather than only disposing this frame.
     */
    class CloseMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            super.mouseClicked(e);
            System.exit(0);
        }
    }

    public static void main(String[] args) throws Exception{
        new UpdateUI(new UpdateInfo()).setVisible(true);
    }
}
