/*
 * Static helpers for a chat client: blank-string checks, short time labels built from "yyyy-MM-dd
 * HH:mm:ss" timestamps for message lists and history, sizing a JTextArea to its text, a two-minute
 * age check on a chat message, and the main window's center point. Each time method builds its own
 * SimpleDateFormat, parses the given strings, and compares calendar fields or millisecond gaps
 * against the clock or another message time. Most of them then cut the label out of the original
 * string rather than formatting a Date. Parse failures are caught and answered with an empty
 * string, the raw input, a partly filled array or false instead of being thrown.
 */
package app.utils;

import app.App;
import app.ui.ViewConstant;
import app.telvivel.bean.Chat;

import java.awt.FontMetrics;
import java.awt.Point;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextArea;

public class StringUtils {
    /**
     * Null, whitespace-only text and the literal word "null" all count as empty, and surrounding
     * spaces are ignored, so "  null " returns true.
     */
    public static boolean isNullOrEmpty(String string) {
        if (null == string || "".equals(string.trim()) || string.trim().length() == 0 || "null".equals(string.trim()))
            return true;
        return false;
    }

    /**
     * 去除第一个冒号及其之前的内容
     */
    public static String deleteMH(String string) {
        if (StringUtils.isNullOrEmpty(string)) {
            return "";
        }
        // With no colon, indexOf gives -1 and substring(0) returns the whole string; "a:b:c" gives
        // "b:c".
        int i = string.indexOf(":");
        return string.substring(i + 1);
    }

    /***
     * 在消息框中显示时间(今天的显示时分，否则显示月日)
     * @param string  消息时间
     */
    public static String isSameDay(String string) {
        if (StringUtils.isNullOrEmpty(string)) {
            return "";
        }
        try {
            // The full pattern keeps the time of day for the output. The date-only parse below
            // reads just the leading date and ignores the rest, so both strings compare by
            // calendar day.
            SimpleDateFormat dfOld = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date oldDay = dfOld.parse(string);

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date newDay = df.parse(string);
            String today = df.format(new Date());
            String time = df.format(newDay);
            if (isNullOrEmpty(today) || isNullOrEmpty(time)) {
                return "";
            }
            SimpleDateFormat df2;
            // A message from today shows as hour:minute, e.g. "14:05" for a time of 14:05:09; any
            // other day shows as month-day.
            if (time.equals(today)) {
                df2 = new SimpleDateFormat("HH:mm");
            } else {
                df2 = new SimpleDateFormat("MM-dd");
            }
            return df2.format(oldDay);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getDate() {
        // Same pattern that the parsing methods here expect, so the result can be fed back into
        // them.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return f.format(new Date());
    }

    /**
     * 比较两条历史消息的时间
     *
     * @return re[0] 是否同一天 1=是 0=否
     * re[1] 不是同一天时 firstTime的日期
     * re[2] firstTime的时分
     */
    public static String[] isSameDayForHistoryMsg(String firstTime, String lastTime) {
        String[] re = new String[3];
        re[0] = "0";
        try {
            // cmpCalendar starts at the current time and moves to lastTime only when that parses,
            // so a blank or unparsable lastTime compares firstTime against today.
            java.util.Calendar cmpCalendar = java.util.Calendar.getInstance();
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date firstDate = f.parse(firstTime);

            java.util.Calendar target = java.util.Calendar.getInstance();
            target.setTime(firstDate);

            if (!isNullOrEmpty(lastTime)) {
                try {
                    Date lastDate = f.parse(lastTime);
                    cmpCalendar.setTime(lastDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (target.get(java.util.Calendar.YEAR) == cmpCalendar.get(Calendar.YEAR)
                    && target.get(java.util.Calendar.MONTH) == cmpCalendar.get(Calendar.MONTH)
                    && target.get(java.util.Calendar.DATE) == cmpCalendar.get(Calendar.DATE)) {
                //是同一天
                re[0] = "1";
            } else {
                re[0] = "0";
                //不是同一天
                int i = firstTime.indexOf(' ');
                // The date is the text before the first space, or the whole string if there is
                // none.
                re[1] = firstTime.substring(0, i == -1 ? firstTime.length() : i);
            }

            // Takes the part after the first space and drops the seconds, so "09:30:15" becomes
            // "09:30". re[2] stays null when no such part exists.
            String[] s1 = firstTime.split(" ");
            if (s1.length >= 2) {
                int index = s1[1].lastIndexOf(':');
                if (index > -1) {
                    re[2] = s1[1].substring(0, index);
                }
            }


        } catch (Exception e) {
            // If firstTime fails to parse, re comes back as {"0", null, null}.
            e.printStackTrace();
        }

        return re;
    }

    /**
     * 获取显示的时间
     * showtype 0=不显示 1=日期 2=时分
     */
    public static String getShowDate(String currentTime, String lastMsgTime) {
        // showtype picks the label: 0 means none (null is returned), 1 means the timestamp without
        // seconds, and 2 means hour:minute only.
        int showtype = 1;
        boolean currentTimeIsToday = false;
        if (isNullOrEmpty(currentTime))
            return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date currentDate = f.parse(currentTime);

            java.util.Calendar curr = java.util.Calendar.getInstance();
            curr.setTime(currentDate);

            java.util.Calendar now = Calendar.getInstance();

            if (curr.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && curr.get(Calendar.MONTH) == now.get(Calendar.MONTH)
                    && curr.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH)) {
                //标定当前时间是否是今天
                currentTimeIsToday = true;
            }

            // With no previous message, today's messages show hour:minute and older ones show date
            // plus hour:minute.
            if (isNullOrEmpty(lastMsgTime))
                if (currentTimeIsToday) {
                    showtype = 2;
                } else {
                    showtype = 1;
                }
            else {
                Date lastDate = f.parse(lastMsgTime);
                // Gap in seconds from the previous message, e.g. 90 gives 2 when the message is
                // from today, 30 gives 0, and anything over 86400 gives 1. A negative gap is also
                // below 60 and hides the label.
                int second = (int) ((currentDate.getTime() - lastDate.getTime()) / 1000);

                if (second > 60 * 60 * 24) {
                    //超过一天
                    showtype = 1;
                } else if (second < 60) {
                    //不足1分钟不显示
                    showtype = 0;
                } else {
                    //一天之内，当前时间不是今天则显示日期
                    showtype = 2;
                    if (!currentTimeIsToday) {
                        showtype = 1;
                    }
                }
            }
            if (showtype == 0) {
                return null;
            } else if (showtype == 1) {
                // Cuts at the last colon, so "yyyy-MM-dd HH:mm:ss" loses only ":ss".
                int i = currentTime.lastIndexOf(":");
                if (i > -1) {
                    return currentTime.substring(0, i);
                }
                return currentTime;
            } else {
                String[] s1 = currentTime.split(" ");
                if (s1.length < 2) {
                    return currentTime;
                }

                int index = s1[1].lastIndexOf(':');
                if (index <= -1) {
                    return currentTime;
                }
                return s1[1].substring(0, index);
            }
        } catch (Exception e) {
            // A parse failure returns the raw input unchanged.
            e.printStackTrace();
            return currentTime;
        }
    }

    public static void main(String[] args) throws Exception {
    }

    /**
     * 计算JTextArea字符串的大小 .
     *
     * @return 宽度[0]和高度[1]
     */
    public static int[] getJTextAreaSizeByString(String str, JTextArea jTextArea, double MaxWidth) {
        // Returns {width, height} in pixels, or {0, 0} for null arguments or on any exception.
        if (str == null || jTextArea == null)
            return new int[]{0, 0};
        try {
            int cellH = 0;
            int H = 0;
            int W = 0;
            String maxStr = "";
            double maxLen = 0.0;
            String[] split = str.split("\n");
            double[] arr = new double[split.length];//存放各行对应的宽度大小
            FontMetrics fontMetrics = jTextArea.getFontMetrics(jTextArea.getFont());

            //计算长度
            cellH = (int) Math.ceil(fontMetrics.getStringBounds("示例文", jTextArea.getGraphics()).getHeight()) + 3;
            // Each line's width is stored so it can be wrapped below. The widest line sets the
            // width, capped at MaxWidth in the next step.
            for (int i = 0; i < split.length; i++) {
                String s = split[i];
                double width = fontMetrics.getStringBounds(s, jTextArea.getGraphics()).getWidth();
                arr[i] = width;
                if (maxLen < width) {
                    maxStr = s;
                    maxLen = width;
                }
            }

            if (maxLen < MaxWidth) {
                W = (int) maxLen;
            } else {
                W = (int) MaxWidth;
            }

            int lineCount = 0;
            for (double v : arr) {
                lineCount += getJTextAreaLineCountByWidth(v, MaxWidth);
            }
            // Row height (sample text height plus 3) times wrapped rows, plus 10; e.g. 3 rows of
            // 20 px give 70.
            H = lineCount * cellH + 10;
            return new int[]{W, H};
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new int[]{0, 0};
    }

    /**
     * A line narrower than target takes one row. A wider one takes floor(width / target) + 1 rows,
     * e.g. width 250 with target 100 gives (250 - 50) / 100 + 1 = 3.
     */
    private static int getJTextAreaLineCountByWidth(double width, double target) {
        if (width < target) {
            return 1;
        } else {
            return (int) ((width - (width % target)) / target) + 1;
        }
    }

    /**
     * 判断的末尾如果是 @ 符号并且只有这一个字符   返回false 其他都返回true
     */
    public static boolean getNumChar(String str) {
        str = str.replace("@", "@");
        // Only a string that is exactly "@" reaches this branch. Nothing precedes its @, so the
        // lookahead finds no match and false is returned; every other string returns true.
        if (str.endsWith("@") && str.length() == 1) {
            String regEx = ".(?=@$)";
            Pattern pt = Pattern.compile(regEx);
            Matcher m = pt.matcher(str);
            if (m.find()) {
                Pattern p = Pattern.compile("[0-9a-zA-Z]");//匹配  数字、小写字母、大写字母
                Matcher match = p.matcher(m.group());
                return match.find();
            }
            return false;  //如果只是 @ 符号
        } else {
            return true;
        }
    }

    /**
     * 获取主窗口中心位置
     */
    public static Point getCenterPoint() {
        Point point = App.getInstance().getMainWindow().getLocation();
        Point center = new Point();
        // Adds half of the configured main-window size to the window's current top-left corner, so
        // the point follows the window's position but not any change to its size.
        center.setLocation(point.getX() + ViewConstant.SIZE_MAIN_WINDOW_WIDTH / 2, point.getY() + ViewConstant.SIZE_MAIN_WINDOW_HEIGHT / 2);
        return center;
    }

    /**
     * 判断消息时间距今是否超过2分钟 .
     *
     * @return true 超过2分钟，解析失败返回 false
     */
    public static boolean isOver2min(Chat chat) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date parse = f.parse(chat.messagetime);
            Date now = new Date();
            long parseTime = parse.getTime();
            long time = now.getTime();
            // Compares elapsed milliseconds with 120000; a message time in the future gives a
            // negative gap and false.
            return (time - parseTime) > (1000 * 60 * 2);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
