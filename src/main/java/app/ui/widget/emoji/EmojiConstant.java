package app.ui.widget.emoji;

/**
 * The emoji tables. EMOJI_SRC[i] is the file emoji_(i+1).png under EMOJI_PATH and EMOJI_WORD[i]
 * its text code "[i+1]": one to three word characters in brackets, the form the chat views parse.
 */
public class EmojiConstant {

    private static final int EMOJI_COUNT = 105;

    public static final String EMOJI_PATH = "/res/emoji/";

    public static final String[] EMOJI_SRC = new String[EMOJI_COUNT];

    public static final String[] EMOJI_WORD = new String[EMOJI_COUNT];

    static {
        for (int i = 0; i < EMOJI_COUNT; i++) {
            EMOJI_SRC[i] = "emoji_" + (i + 1) + ".png";
            EMOJI_WORD[i] = "[" + (i + 1) + "]";
        }
    }
}
