package app.ui.widget.emoji;

import java.net.URL;

import javax.swing.ImageIcon;

/**
 * An emoji picture that remembers its text code, for example "[1]". index is the emoji's place in
 * the EmojiConstant tables, which the word already identifies.
 */
public class EmojiIcon extends ImageIcon {

    private String word;

    public EmojiIcon(URL url) {
        super(url);
    }

    public EmojiIcon(URL url, String word, int index) {
        super(url);
        this.word = word;
    }

    /**
     * The emoji's text code; null for an icon made from a URL alone.
     */
    public String getWrod() {
        return word;
    }
}
