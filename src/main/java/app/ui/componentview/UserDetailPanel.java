/*
 * Builds a fixed 250x360 card that shows one chat user's name, city, department, email and phone
 * under a round avatar, with a close icon and send-message and add-friend buttons. initCompoent
 * creates the widgets, and initView styles them and places them top to bottom in a single
 * MigLayout column. initData then fills the labels from a ChatUser. If the user has a logo URL
 * with a cached image, initData waits for that image to load and puts it in the avatar in place of
 * the default picture.
 */
package app.ui.componentview;

import app.bean.ChatUser;
import app.ui.ViewConstant;
import app.ui.widget.CircleButton;
import app.ui.widget.CircleImageView;
import app.utils.StringUtils;
import app.dalbeTor.IconUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 * 查看用户信息的panel
 */

public class UserDetailPanel extends BasePanel {

    public JLabel name;
    public JLabel city;
    public JLabel email;
    public JLabel tell;
    public JLabel company;
    public JLabel close;
    public JLabel send;
    public JLabel addbuddy;
    /**
     * Holds the last non-null ChatUser passed to initData, and stays null until then.
     */
    public ChatUser user;
    public CircleImageView icon;
    /**
     * Holds the most recently loaded avatar image. It is only overwritten when a cached logo is
     * found, so a user without one leaves it unchanged.
     */
    private Image img;

    /**
     * Value color shared by the four detail labels, set apart from the grey title color that
     * initView uses for the captions.
     */
    private Color labelValueColor=ViewConstant.COLOR_333333;

    /**
     * Static, so every instance shares it. The 250 here matches the MigLayout column width, the
     * name label's "w 250!" and the close strip width, so changing one means changing the others.
     */
    private static int w=250;
    private static int h=360;

    /*窗口UI初始化*/
    @Override
    public void init() {
        setOpaque(true);
        // One 250-pixel column with no insets. Each add that carries "wrap" ends its row, so
        // components stack in the order of the add calls.
        setLayout(new MigLayout("ins 0", "[250]",
                "[top]0[center]"));

        Dimension size=new Dimension(w,h);
        setViewSize(this,size);
        setBackground(ViewConstant.backColor);
        setBorder(BorderFactory.createEmptyBorder());
    }

    /*初始化控件*/
    @Override
    public void initCompoent() {
        // initCompoent must run before initView and initData, because both dereference these
        // fields without null checks.
        icon=new CircleImageView();
        close=new JLabel();

        name = new JLabel();
        city = new JLabel();
        company = new JLabel();
        email = new JLabel();
        tell = new JLabel();

        // The full-width spaces around the caption pad the round button horizontally.
        send=new CircleButton("　发消息　");
        addbuddy=new CircleButton("　加好友　");
    }

    /*初始化界面布局*/
    @Override
    public void initView() {
        name.setHorizontalAlignment(SwingConstants.CENTER);
        name.setFont(ViewConstant.FONT_14);
        close.setIcon(IconUtils.getImageIconResource("close_01.png"));

        city.setFont(ViewConstant.FONT_12);
        email.setFont(ViewConstant.FONT_12);
        tell.setFont(ViewConstant.FONT_12);
        company.setFont(ViewConstant.FONT_12);

        name.setForeground(ViewConstant.COLOR_222222);
        city.setForeground(labelValueColor);
        email.setForeground(labelValueColor);
        tell.setForeground(labelValueColor);
        company.setForeground(labelValueColor);

        Color labelTitleColor=ViewConstant.COLOR_838383;

        JPanel closePanel=new JPanel();
        // An 18-pixel strip with right-aligned flow and a 10-pixel gap, which pins the close icon
        // to the top-right corner.
        setViewSize(closePanel,new Dimension(w, 18));
        closePanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        closePanel.add(close);
        closePanel.setBackground(Color.white);
        add(closePanel, "gaptop 0,wrap");

        icon.setSize(130, 130);

        // gapleft 60 centers the 130-pixel icon in the 250-pixel column: (250 - 130) / 2 = 60.
        add(icon, "gaptop 20,gapleft 60,wrap,h 130!,w 130!");
        // A default avatar is set up front. initData replaces it only when a cached logo image is
        // found.
        IconUtils.setImageResourceByName(icon,"icon_chat_default120.png", "",
                130, 130);

        add(name, "w 250!,gapleft 0,gaptop 19,wrap");

        JLabel cityJLabel=new JLabel("城市：");
        cityJLabel.setFont(ViewConstant.FONT_12);
        cityJLabel.setForeground(labelTitleColor);
        // "split 2" puts caption and value in one cell. The 36-pixel indent lines up all four
        // rows, and only the first row gets the larger 12-pixel top gap.
        add(cityJLabel, "split 2,gapleft 36,gaptop 12");
        add(city, "gapleft 0,align left,gaptop 12,wrap");

        JLabel comJLabel=new JLabel("部门：");
        comJLabel.setForeground(labelTitleColor);
        comJLabel.setFont(ViewConstant.FONT_12);
        add(comJLabel, "split 2,gapleft 36,gaptop 5");
        add(company, "gapleft 0,align left,gaptop 5,wrap");

        JLabel eJLabel=new JLabel("邮箱：");
        eJLabel.setForeground(labelTitleColor);
        eJLabel.setFont(ViewConstant.FONT_12);
        add(eJLabel, "split 2,gapleft 36,gaptop 5");
        add(email, "gapleft 0,align left,gaptop 5,wrap");

        JLabel tellJLabel= new JLabel("座机：");
        tellJLabel.setForeground(labelTitleColor);
        tellJLabel.setFont(ViewConstant.FONT_12);
        add(tellJLabel, "split 2,gapleft 36,gaptop 5");
        add(tell, "gapleft 0,align left,gaptop 5,wrap");

        JPanel buttonPanel=new JPanel();
        buttonPanel.setBackground(ViewConstant.backColor);
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        // Glue on both sides centers the two buttons, with a fixed 10-pixel strut between them.
        buttonPanel.add(Box.createHorizontalGlue());
        send.setFont(ViewConstant.FONT_14);
        addbuddy.setFont(ViewConstant.FONT_14);
        buttonPanel.add(send);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(addbuddy);

        buttonPanel.add(Box.createHorizontalGlue());
        // 10 + 230 + 10 fills the 250-pixel column exactly.
        add(buttonPanel, "gapleft 10,gaptop 20,gapright 10,w 230!,wrap");
    }

    /*初始化事件回调*/
    @Override
    public void initListener() {


    }

    public void initData(ChatUser user)
    {
        // A null user is ignored, and whatever was shown before stays on screen.
        if (user==null)
            return;
        this.user=user;
        name.setText(user.TrueName);
        city.setText(user.CityName);
        company.setText(user.OrgName);
        email.setText(user.Officeemail);
        tell.setText(user.Phone);

        // The cache lookup is skipped for a null or empty LogoUrl. The image is requested at
        // 180x180 even though the avatar is drawn at 130x130.
        Image cache = StringUtils.isNullOrEmpty(user.LogoUrl) ? null : IconUtils.getImageByCache(user.LogoUrl, new Dimension(180, 180));
        if(cache != null){
            // MediaTracker blocks this thread until the image is fully loaded, using the image's
            // hashCode as the tracking ID. An interrupt raises InterruptedException, which is
            // caught below.
            MediaTracker tracker = new MediaTracker(icon);
            tracker.addImage(cache, cache.hashCode());

            try {
                tracker.waitForID(cache.hashCode());
                if(cache != null)
                    img = cache;
                if(img!=null)
                    icon.setImg((BufferedImage) img);
            }catch (Exception e){
                e.printStackTrace();
            }

        }

    }
}
