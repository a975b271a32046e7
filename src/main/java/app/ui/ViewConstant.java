/*
 * Holds the chat client's shared UI settings as public static mutable fields: window and list
 * sizes, hex-named colors with role aliases, fonts, resource paths, icon file names and the text
 * length limit. A static block runs after all field initializers and recomputes the main window
 * and chat panel sizes from the screen size, so the literal size values are replaced before any
 * other class can read them. Loading the class therefore needs a screen, because
 * Toolkit.getScreenSize throws HeadlessException in a headless environment, and that fails class
 * initialization.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;

/**
 * 界面尺寸显示 配置文件
 */
public class ViewConstant {

    //**************** 窗体的尺寸***************
    public static int SIZE_MAIN_WINDOW_WIDTH = 850;
    /**
     * The 850 and 590 here, like the list height, chat width and edit height literals below, are
     * overwritten by the static block; the left column, list width and search height are not.
     */
    public static int SIZE_MAIN_WINDOW_HEIGHT = 590;
    //添加联系人时窗体宽度
    public static int SIZE_MAIN_WINDOW_ADD_WIDTH = 300;
    //最左边一列头像，消息，联系人切换列表的宽度
    public static int SIZE_LEFT_COLUMN_WIDTH = 50;
    //消息列表窗口,联系人列表,搜索框的宽度
    public static int SIZE_MESSAGE_AND_ADDRESS_WIDTH = 250;
    //消息，联系人列表高度
    public static int SIZE_MESSAGE_AND_ADDRESS_HEIGHT = 540;
    //搜索框的高度
    public static int SIZE_SEARCH_HEIGHT = 50;
    //聊天窗体的宽度
    public static int SIZE_CHAT_WINDOW_WIDTH = 550;
    //编辑的窗体高度
    public static int SIZE_CHAT_EDIT_WINDOW_HEIGHT = 145;

    //********************* dialog的尺寸
    //对话框的宽度
    public static int SIZE_DIALOG_WIDTH = 280;
    //对话框的高度
    public static int SIZE_DIALOG_HEIGHT = 170;


    //********************* 自定义列表中的尺寸 ***************
    //头像下列表显示的宽度
    public static int SIZE_LISTVIEW_WIDTH = 235;
    //头像下列表显示的高度
    public static int SIZE_LISTVIEW_HEIGHT = 64;
    //聊天列表头像尺寸
    public static int SIZE_PIC_CHAT_List_ICON = 64;
    //聊天头像尺寸
    public static int SIZE_PIC_CHAT_ICON = 32;

    // *************** 窗口的颜色 ****************
    public static Color backColor = new Color(253, 253, 253);
    /**
     * Each color is named after its own hex value, so a name stays true only while its decode
     * string matches it.
     */
    public static Color COLOR_d6d6d6 = Color.decode("#d6d6d6");
    public static Color COLOR_666666 = Color.decode("#666666");
    public static Color COLOR_c3c3c3 = Color.decode("#c3c3c3");
    public static Color COLOR_de3031 = Color.decode("#de3031");
    public static Color COLOR_df3031 = Color.decode("#df3031");
    public static Color COLOR_9a9a9a = Color.decode("#9a9a9a");
    public static Color COLOR_222222 = Color.decode("#222222");
    public static Color COLOR_888888 = Color.decode("#888888");
    public static Color COLOR_c6c6c6 = Color.decode("#c6c6c6");
    public static Color COLOR_333333 = Color.decode("#333333");
    public static Color COLOR_b6b6b6 = Color.decode("#b6b6b6");
    public static Color COLOR_ffffff = Color.WHITE;
    public static Color COLOR_838383 = Color.decode("#838383");
    public static Color COLOR_f2f2f2 = Color.decode("#f2f2f2");
    public static Color COLOR_e7e7e7 = Color.decode("#e7e7e7");
    public static Color COLOR_f4f4f4 = Color.decode("#f4f4f4");
    public static Color COLOR_fafafa = Color.decode("#fafafa");
    public static Color COLOR_eeeeee = Color.decode("#eeeeee");
    public static Color COLOR_f7fbff = Color.decode("#f7fbff");
    public static Color COLOR_f9dedf = Color.decode("#f9dedf");
    public static Color COLOR_dddddd = Color.decode("#dddddd");
    public static Color COLOR_e8e8e8 = Color.decode("#e8e8e8");
    public static Color COLOR_92c2ff = Color.decode("#92c2ff");
    public static Color COLOR_d9d9d9 = Color.decode("#d9d9d9");
    public static Color COLOR_cdcdcd = Color.decode("#cdcdcd");
    public static Color COLOR_eaeaea = Color.decode("#eaeaea");
    public static Color COLOR_4b95f2 = Color.decode("#4b95f2");

    /**
     * Built from RGB components rather than decode; 197, 25, 27 is hex c5191b, matching the name.
     */
    public static Color COLOR_c5191b = new Color(197, 25, 27);

    //各个界面的背景颜色
    /**
     * 聊天列表主的背景颜色, 以及最右边的主窗体背景
     */
    public static Color COLOR_CHAT_LIST_ITEM_BACKGROUD = COLOR_f2f2f2;
    /**
     * 聊天列表被选中条目的背景颜色
     */
    public static Color COLOR_CHAT_LIST_SELECED_BACKGROUD = COLOR_e8e8e8;
    /**
     * 弹框的确定按钮
     */
    public static Color COLOR_BUTTON_NEW = new Color(225, 69, 70);
    /**
     * Role aliases such as this one copy the reference at class load, so reassigning COLOR_d6d6d6
     * later does not change this field.
     */
    public static Color COLOR_CHAT_MIDDLE_FONT = COLOR_d6d6d6;

    //****************** 字体 ********************

    /**
     * 全局控制字体
     */
    public static String fontStr = "微软雅黑";
    /**
     * Fonts are built once from fontStr, so changing fontStr later has no effect; a family that is
     * not installed falls back to the default logical font.
     */
    public static Font FONT_12 = new Font(fontStr, Font.PLAIN, 12);
    /**
     * Each size is a separate Font built at class load; they differ only in point size.
     */
    public static Font FONT_13 = new Font(fontStr, Font.PLAIN, 13);
    public static Font FONT_14 = new Font(fontStr, Font.PLAIN, 14);
    public static Font FONT_15 = new Font(fontStr, Font.PLAIN, 15);
    public static Font FONT_16 = new Font(fontStr, Font.PLAIN, 16);
    public static Font FONT_18 = new Font(fontStr, Font.PLAIN, 18);

    //******************* 图标地址 **************
    public static String PIC_RESOURCE_PATH = "/res/image/";
    public static String PIC_9PNG_RESOURCE_PATH = "/res/ninepatch/";
    public static String PERSONAL_SMALL_ICON = "icon_chat_default32.png";
    public static String PERSONAL_BIG_ICON = "icon_chat_default120.png";
    public static String GROUP_SMALL_ICON = "icon_group_default32.png";
    public static String TUOPAN_ICON = "trayicon.png";    //任务栏托盘图标
    public static String LEFT_CHATITEM = "chatitem_bg_left.9.png";    //对方聊天条目背景图
    public static String RIGHT_CHATITEM = "chatitem_bg_right.9.png";  //自己聊天条目背景图
    public static String MORE_UP = "more_up.png";       //更多按钮图片向上
    public static String MORE_DOWN = "more_down.png";       //更多按钮图片向下

    //各个界面中的图标
    /**
     * 登录界面的logo
     */
    public static String ICON_BIG_LOGO = "iocns_big_logo.png";
    public static String ICON_LOGIN = "iocns_login.png";
    /**
     * 点击弹出的二维码图片
     */
    public static String ICON_EWM = "icon_erweima.png";
    //************************** 主界面中的按钮 ******************
    /**
     * MainWindow   中搜索框中，添加联系人按钮图标
     */
    public static String ICON_SEARCHTITLE_JPANEL_ADD = "iocns_01_07.png";
    /**
     * MainWindow   中搜索框中，搜索图标
     */
    public static String ICON_SEARCHTITLE_JPANEL_SEARCH = "iocns_01_05.png";
    /**
     * MainWindow   中左侧消息列表，未选中状态下的图标
     */
    public static String ICON_MAIN_LEFTJPANEL_MESSAGE_N = "iocns_01_57.png";
    /**
     * MainWindow   中左侧消息列表，选中状态下的图标
     */
    public static String ICON_MAIN_LEFTJPANEL_MESSAGE_P = "iocns_01_59.png";
    /**
     * MainWindow   中左侧联系人列表，未选中状态下的图标
     */
    public static String ICON_MAIN_LEFTJPANEL_CONTACT_N = "iocns_01_40.png";
    /**
     * MainWindow   中左侧联系人列表，选中状态下的图标
     */
    public static String ICON_MAIN_LEFTJPANEL_CONTACT_P = "iocns_01_42.png";
    /**
     * 聊天创建群按钮的图标
     */
    public static String ICON_GROUPJPOPUP_ADD = "iocns_01_01-02.png";
    /**
     * 聊天删除按钮的图标
     */
    public static String ICON_GROUPJPOPUP_DELETE = "iocns_01_01.png";


    /**
     * 聊天编辑窗口文本信息最多支持输入的字符
     */
    public static int EDIT_TEXTPANE_STR_LENGTH = 400;


    //基础配置完毕
    static {
        //按屏幕尺寸的宽60%、高70%计算主窗体尺寸
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        // Casting truncates: on a 1920x1080 screen w is (int) 1152.0 = 1152 and h is (int) 756.0 =
        // 756.
        int w = (int) (size.getWidth() * 0.6);
        int h = (int) (size.getHeight() * 0.7);

        //将获取到的尺寸保存到界面尺寸变量
        SIZE_MAIN_WINDOW_WIDTH = w;
        SIZE_MAIN_WINDOW_HEIGHT = h;
        // The list height leaves room for the search bar: 756 - 50 = 706 in the 1920x1080 example.
        SIZE_MESSAGE_AND_ADDRESS_HEIGHT = h - SIZE_SEARCH_HEIGHT;
        // The chat area takes what the left column and list leave: 1152 - 50 - 250 = 852; nothing
        // clamps it, so a screen narrower than 500 pixels gives a negative width.
        SIZE_CHAT_WINDOW_WIDTH = w - SIZE_LEFT_COLUMN_WIDTH - SIZE_MESSAGE_AND_ADDRESS_WIDTH;

        //将编辑界面设置到占用窗口高的27%处
        SIZE_CHAT_EDIT_WINDOW_HEIGHT = (int) (SIZE_MESSAGE_AND_ADDRESS_HEIGHT * 0.27);
        // The edit height above is 27% of the list height, truncated: (int)(706 * 0.27) = (int)
        // 190.62 = 190; this line prints a notice to standard output each time the class is
        // initialized.
        System.out.println("主窗体尺寸初始化完毕");
    }

}
