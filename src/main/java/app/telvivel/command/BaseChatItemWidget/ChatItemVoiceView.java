/*
 * Draws a voice message as a nine-patch bubble with a speaker icon, and a left click toggles both
 * playback and a frame animation. initData must be called before use: it picks the side and bubble
 * by sender, reads the URL and duration from chat.message, sizes the panel from the duration and
 * attaches the listeners. startPlay and stopPlay pair VoiceUtils calls with a Swing Timer
 * animation, which stops itself once its tick count reaches duration.
 */
package app.telvivel.command.BaseChatItemWidget;

import app.ui.ViewConstant;
import app.ui.widget.NinePatchImageIcon;
import app.utils.VoiceUtils;
import app.dalbeTor.IconUtils;
import app.telvivel.bean.Chat;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class ChatItemVoiceView extends JPanel {
    private static final String[] leftIcons = {"voice_l1.png", "voice_l2.png", "voice_l3.png"};
    private static final String[] rightIcons = {"voice_r1.png", "voice_r2.png", "voice_r3.png"};
    private int w;
    private String url;
    public int duration;
    private JLabel icon = new JLabel();
    private Chat chat;

    /**
     * 0 for the sender's own messages, drawn on the right, and 1 for others, on the left; it
     * selects the icon set.
     */
    private int direction;


    /**
     * 播放状态
     */
    public volatile boolean playing;

    /**
     * 计数器，控制播放状态
     */
    private volatile int count;

    /**
     * 计时器
     */
    public volatile Timer timer;

    /**
     * Fires once a second. The index is taken before the increment and the stop check after it:
     * with duration 5, ticks one to four show frames 0, 1, 2, 0 and the fifth tick stops.
     */
    private final AbstractAction action = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            int index = count++ % leftIcons.length;
            if (count >= duration) {
                // 恢复初始状态
                stopAnimation();
                playing = false;
            } else {
                if (direction == 0) {
                    setIconImage(rightIcons[index]);
                } else {
                    setIconImage(leftIcons[index]);
                }
            }
        }
    };

    private NinePatchImageIcon mBgIcon;




    public ChatItemVoiceView(Chat chat) {
        this.chat = chat;
    }

    public ChatItemVoiceView() {
    }


    /**
     * Width is taken from w, which initData sets first; it stays 0 if parsing failed.
     */
    private void initView() {
        Dimension size = new Dimension(w, 36);
        setPreferredSize(size);
        setSize(size);

        setOpaque(false);


        icon.setOpaque(false);
        icon.setPreferredSize(new Dimension(32, 32));
        icon.setSize(new Dimension(32, 32));

    }

    private void initListener() {
        icon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Forwards clicks on the icon to this panel so the panel's own listener handles
                // them.
                dispatchEvent(e);
            }
        });

        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    // A running timer stands for active playback, so a click stops it; otherwise
                    // it starts it.
                    if (timer != null && timer.isRunning()) {
                        stopPlay();
                    } else {
                        startPlay();
                    }
                }
            }
        });
    }


    public void initData(Chat chat) {
        this.chat = chat;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        if ("0".equals(chat.isComMsg)) {
            // 右
            direction = 0;
            mBgIcon = new NinePatchImageIcon(getClass().getResource(ViewConstant.PIC_9PNG_RESOURCE_PATH + ViewConstant.RIGHT_CHATITEM));
            setIconImage("voice_r3.png");
            add(Box.createHorizontalGlue());
            add(icon);
            add(Box.createHorizontalStrut(10));
        } else {
            // 左
            direction = 1;
            mBgIcon = new NinePatchImageIcon(getClass().getResource(ViewConstant.PIC_9PNG_RESOURCE_PATH + ViewConstant.LEFT_CHATITEM));
            setIconImage("voice_l3.png");
            add(Box.createHorizontalStrut(10));
            add(icon);
            add(Box.createHorizontalGlue());
        }

        try {
            // Fields are split on ';', with the URL first and the duration third; e.g. a duration
            // of 4 gives a width of 55 + 5 * 4 = 75.
            String[] split = chat.message.split(";");
            url = split[0];
            duration = Integer.parseInt(split[2]);
            w = 55 + 5 * duration;
        } catch (Exception e) {
            e.printStackTrace();// 错误处理
        }
        initView();
        initListener();
    }


    public void startPlay() {
        // 设置播放
        playing = true;
        // The counter resets so the animation runs the full duration again.
        count = 0;
        // 播放动画
        startAnimation();
        // 播放声音
        VoiceUtils.playVoice(chat);
    }

    public void stopPlay() {
        playing = false;
        // 重置计数器
        count = 0;
        // 停止动画
        stopAnimation();
        // 停止播放
        VoiceUtils.stopPlayVoice();
    }

    /**
     * 开始动画
     */
    public void startAnimation() {
        if (timer != null && timer.isRunning()) {
            timer.stop();
        }
        // A new timer on each start; any running one is stopped first so two never tick together.
        timer = new Timer(1000, action);
        timer.start();
    }

    /**
     * 停止动画
     */
    public void stopAnimation() {
        if (timer != null && timer.isRunning()) {
            timer.stop();
        }
        if (direction == 0) {
            setIconImage("voice_r3.png");
        } else {
            setIconImage("voice_l3.png");
        }
        // A null timer makes the click handler treat playback as stopped.
        timer = null;
    }

    private void setIconImage(String imagepath) {
        ImageIcon imageIconResource = IconUtils.getImageIconResource(imagepath);
        icon.setIcon(imageIconResource);
    }


    @Override
    protected void paintComponent(Graphics g) {
        // The bubble is painted before super; with opacity off, super does not fill the background
        // over it.
        if (mBgIcon != null){
            mBgIcon.paintIcon(this, g, 0, 0);
        }
       super.paintComponent(g);
    }

    public void setBackgroundIcon(NinePatchImageIcon icon) {
	    this.mBgIcon = icon;
	}

}
