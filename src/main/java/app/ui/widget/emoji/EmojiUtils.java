/*
 * Static helpers that map between an emoji's word, its index in the EmojiConstant arrays and the
 * URL of its image. A word becomes an index by a linear scan of EMOJI_WORD. An index becomes a
 * resource URL, and a URL becomes an index again by reading the number in its file name. These
 * mappings support two text features: inserting an emoji as an icon into a JTextPane, and finding
 * the positions of valid emoji words in a string.
 */
package app.ui.widget.emoji;

import java.awt.Image;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class EmojiUtils {
    /**
     * 判断某个表情的字符串是否合法
     */
    public static boolean isEmojiStrValide(String emojiStr) {
        // Exact, case-sensitive match against each entry; a null argument gives false.
        boolean result = false;
        for (String s : EmojiConstant.EMOJI_WORD) {
            if (s.equals(emojiStr)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 通过某个表情的字符串获取该表情在各项中的所在位置
     */
    public static int getIndexByWord(String emojiStr) {
        // Returns the first matching index, or -1 when the word is absent, which the callers below
        // treat as not found.
        int index = -1;
        for (int i = 0; i < EmojiConstant.EMOJI_WORD.length; i ++) {
            if (EmojiConstant.EMOJI_WORD[i].equals(emojiStr)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 通过下标获取表情文件的URL
     */
    public static URL getIconURLByIndex(int index) {
        // Out-of-range indexes, including -1 from a failed word lookup, give null instead of an
        // exception.
        if (index >= 0 && index <= (EmojiConstant.EMOJI_SRC.length - 1)) {
            String fileName = EmojiConstant.EMOJI_PATH + EmojiConstant.EMOJI_SRC[index];
            // Class.getResource resolves a path without a leading slash relative to this class's
            // package.
            return EmojiUtils.class.getResource(fileName);
        } else {
            return null;
        }
    }

    /**
     * 通过表情的字符串获取对应的图片的URL
     */
    public static URL getIconURLByEmojiWord(String emojiStr) {
        int index = getIndexByWord(emojiStr);
        return getIconURLByIndex(index);
    }

    /**
     * 通过某个表情的URL获取该表情在所有表情的下标
     */
    public static int getIndexByURL(URL url) {
        int index = -1;
        String src = url.toString();
        String end = ".png";
        String start = "emoji_";
        /**
         * 取"emoji_"和".png"之间的编号，编号从1开始
         */
        if (src.contains(start) && src.contains(end)) {

            // For example, ".../emoji_12.png" yields "12" and index 11. Text between the markers
            // that is not a number throws NumberFormatException.
            index = Integer.parseInt(src.substring(src.lastIndexOf(start) + start.length(), src.lastIndexOf(end))) - 1;
        }
        return index;
    }

    /**
     * 通过图片的URL获取表情的文字描述
     */
    public static String getWordByURL(URL url) {
        int index = getIndexByURL(url);
        return getWordIndex(index);
    }

    /**
     * 通过表情在各项表情中的下标获取描述字符串
     */
    public static String getWordIndex(int index) {
        // Only -1 counts as absent; any other index goes straight into the array.
        if (index != -1) {
            return EmojiConstant.EMOJI_WORD[index];
        }
        return null;
    }

    /**
     * 在JtextPane中插入图标
     */
    public static void insertIconToJtextPane(JTextPane textPane, String emojiStr) {
        try {
            /**
             * 获得JtextPane的Document
             */
            StyledDocument document = textPane.getStyledDocument();
            int index = -1;
            // An unknown word inserts nothing.
            if ((index = EmojiUtils.getIndexByWord(emojiStr)) >= 0) {

                EmojiIcon emojiIcon = new EmojiIcon(EmojiUtils.getIconURLByIndex(index));
                /**
                 * 这里表情预览img的缩放
                 */
                emojiIcon.setImage(emojiIcon.getImage().getScaledInstance(18, 18, Image.SCALE_DEFAULT));
                // The caret moves to the end, where both inserts below append.
                textPane.setCaretPosition(document.getLength());
                SimpleAttributeSet attributeSet = new SimpleAttributeSet();
                // The icon attribute draws the image in place of the word while the document still
                // holds the word's characters.
                StyleConstants.setIcon(attributeSet, emojiIcon);
                document.insertString(document.getLength(), emojiStr, attributeSet);
                // The space gets fresh empty attributes so that it, and text typed after it, are
                // not drawn as the icon.
                attributeSet = new SimpleAttributeSet();
                document.insertString(document.getLength(), " ", attributeSet);

            }
        } catch (Exception e1) {
            // Failures such as a BadLocationException are printed, and the method returns without
            // rethrowing.
            e1.printStackTrace();
        }
    }

    /**
     * 获得字符串中表情的位置
     */
    public static List<String> getEmojiPositionInString(String str) {
        List<String> position = new LinkedList<>();
        try {
            /*
              表情的正则表达式规则
             */
            String strRegex = "\\[[\\w|\\u4e00-\\u9fa5]{1,3}\\]";
            Pattern pattern = Pattern.compile(strRegex);
            Matcher matcher = pattern.matcher(str);

            while (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                String emoji = str.substring(start, end);
                if (isEmojiStrValide(emoji)) {
                    // Entries have the form "start-end" with end exclusive. For example, in
                    // "ab[xy]" a valid "[xy]" gives "2-6".
                    position.add(start + "-" + end);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return position;
    }
}
