/*
 * Renders a text message into the history row's pane in one of three ways. A message that is only
 * a URL and has no msgContent becomes a clickable link label. A URL with msgContent JSON becomes a
 * card of title, thumbnail and description, built in done() after a SwingWorker loads the picture
 * off the event thread. Any other text is split around bracketed emoji codes and inserted as plain
 * runs and icons. In both URL cases, a left click on the pane opens the trimmed message in the
 * system browser.
 */
package app.telvivel.command.baseHistoryMessageItemView;

import app.ui.ViewConstant;
import app.ui.widget.ChatImagePanel;
import app.ui.widget.emoji.EmojiUtils;
import app.utils.StringUtils;
import app.utils.Utils;
import app.dalbeTor.IconUtils;
import app.dalbeTor.ImageUtils;
import app.telvivel.bean.Chat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.json.JSONObject;

public class HistoryMessageViewChat extends BaseHistoryMessageItemView {
    @Override
    public void setData(final Chat chat) {
        // A null chat or an empty message leaves the pane empty.
        if (chat == null || StringUtils.isNullOrEmpty(chat.message)) return;
        final StyledDocument styledDocument = textPane.getStyledDocument();
        if (Utils.isOnlyUrl(chat.message)) {
            final SimpleAttributeSet simpleAttributeSet = new SimpleAttributeSet();
            // A null, empty or whitespace-only msgContent takes the plain-link path instead of the
            // card.
            if (chat.msgContent == null || chat.msgContent.trim().length() == 0) {
                final JLabel label = new JLabel(chat.message);
                // Link color; mouseEntered switches it to a brighter blue and mouseExited restores
                // this one.
                label.setForeground(new Color(77, 51, 211));
                label.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseExited(MouseEvent e) {
                        label.setForeground(new Color(77, 51, 211));
                    }

                    @Override
                    public void mouseEntered(MouseEvent e) {
                        label.setForeground(new Color(81, 83, 254));
                    }

                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Re-dispatching to the pane lets the pane-level listeners, including the
                        // URL opener added below, react to clicks on the label.
                        textPane.dispatchEvent(e);
                    }
                });
                StyleConstants.setComponent(simpleAttributeSet, label);
                try {
                    // The newline carries the component attribute, so the document shows the label
                    // as an embedded component at the end instead of the text.
                    styledDocument.insertString(textPane.getDocument().getLength(), "\n", simpleAttributeSet);
                } catch (BadLocationException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    // Malformed JSON throws here and is caught below, so no card is built, but the
                    // cyan border and the click listener are still added.
                    JSONObject jsonObject = new JSONObject(chat.msgContent);
                    // A missing "pic" leaves imgUrl null and a missing "title" leaves title null,
                    // while a missing "desc" falls back to the raw message.
                    final String imgUrl = jsonObject.has("pic") ? jsonObject.getString("pic") : null;
                    final String title = jsonObject.has("title") ? jsonObject.getString("title") : null;
                    final String desc = jsonObject.has("desc") ? jsonObject.getString("desc") : chat.message;
                    // doInBackground runs on a worker thread; done() runs on the event dispatch
                    // thread, where the document is changed.
                    new SwingWorker<Image, Void>() {
                        @Override
                        protected Image doInBackground() throws Exception {
                            // Cache first, then a download bounded by the ChatImagePanel maximum
                            // size. No picture key or a failed download is printed and leaves
                            // image null, so done() shows the card without a picture.
                            Image image = IconUtils.getChatImagePaneImageByCache(imgUrl);
                            if (image == null) {
                                try {
                                    image = IconUtils.downloadImage(new URL(imgUrl), new Dimension(ChatImagePanel.MAX_W, ChatImagePanel.MAX_H), true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return image;
                        }

                        @Override
                        protected void done() {
                            try {
                                // get() rethrows any exception from doInBackground; the catch at
                                // the end of done() prints it and inserts nothing.
                                Image image = get();
                                SimpleAttributeSet simpleAttributeSetTitle = new SimpleAttributeSet();
                                StyleConstants.setFontSize(simpleAttributeSetTitle, 14);
                                StyleConstants.setForeground(simpleAttributeSetTitle, new Color(34, 34, 34));
                                SimpleAttributeSet simpleAttributeSetDesc = new SimpleAttributeSet();
                                // Without an image: an empty title shows just the trimmed message,
                                // and otherwise the title, a newline and the description are
                                // shown.
                                if (image == null) {
                                    if (StringUtils.isNullOrEmpty(title)) {
                                        styledDocument.insertString(styledDocument.getLength(), chat.message.trim(), null);
                                    } else {
                                        styledDocument.insertString(styledDocument.getLength(), title, simpleAttributeSetTitle);
                                        styledDocument.insertString(styledDocument.getLength(), "\n", null);
                                        styledDocument.insertString(styledDocument.getLength(), desc, simpleAttributeSetDesc);
                                    }

                                } else {
                                    // With an image the title is inserted first; a null title
                                    // inserts no text, because AbstractDocument.insertString
                                    // ignores null or empty strings.
                                    styledDocument.insertString(styledDocument.getLength(), title, simpleAttributeSetTitle);
                                    styledDocument.insertString(styledDocument.getLength(), "\n", null);

                                    ImageIcon imageIcon = new ImageIcon(image);
                                    Dimension srcSize = new Dimension(imageIcon.getIconWidth(), imageIcon.getIconHeight());
                                    // The thumbnail size comes from ImageUtils.dealImageSize,
                                    // given the source size and an 80x80 bound.
                                    Dimension dimension = ImageUtils.dealImageSize(srcSize, new Dimension(80, 80));
                                    imageIcon.setImage(imageIcon.getImage().getScaledInstance(dimension.width, dimension.height, Image.SCALE_DEFAULT));
                                    // This reuses the outer attribute set, so the placeholder text
                                    // "icon" is shown as the scaled image.
                                    StyleConstants.setIcon(simpleAttributeSet, imageIcon);
                                    styledDocument.insertString(styledDocument.getLength(), "icon", simpleAttributeSet);

                                    // A wrapping, read-only, transparent two-row text area holds
                                    // the description, falling back to the message when desc is
                                    // empty.
                                    JTextArea descTitle = new JTextArea();
                                    descTitle.setLineWrap(true);
                                    descTitle.setEditable(false);
                                    descTitle.setOpaque(false);
                                    descTitle.setText(StringUtils.isNullOrEmpty(desc) ? chat.message : desc);
                                    descTitle.setRows(2);
                                    descTitle.setFont(new Font(ViewConstant.fontStr, Font.PLAIN, 12));
                                    descTitle.setForeground(new Color(98, 98, 98));
                                    StyleConstants.setComponent(simpleAttributeSetDesc, descTitle);
                                    styledDocument.insertString(styledDocument.getLength(), " ", null);
                                    // desc carries the component attribute, so the text area is
                                    // shown in its place; an empty desc inserts nothing and so
                                    // shows no text area.
                                    styledDocument.insertString(styledDocument.getLength(), desc, simpleAttributeSetDesc);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.execute();


                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The border is set right away, before the worker finishes, so the card outline
                // appears before its content.
                textPane.setBorder(BorderFactory.createLineBorder(Color.cyan));
            }
            // This listener is added on both URL paths; right and middle clicks do nothing here.
            textPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e)) {
                        Utils.SystemWebOpen(chat.message.trim());
                    }
                }
            });
        } else {
            try {

                // Matches a bracket, then one to three word characters, '|' or CJK unified
                // ideographs, then a closing bracket.
                Pattern pattern = Pattern.compile("\\[[\\w|\\u4e00-\\u9fa5]{1,3}\\]");
                Matcher matcher = pattern.matcher(chat.message);
                // end marks the first index after the last match, so text between matches is
                // inserted as a plain run. Example: "hi[ab]yo" inserts "hi", passes "[ab]" to
                // EmojiUtils, then inserts "yo".
                int end = 0;
                while (matcher.find()) {
                    int start = matcher.start();
                    if (end < start) {
                        styledDocument.insertString(styledDocument.getLength(), chat.message.substring(end, start), null);
                    }
                    end = matcher.end();
                    String group = matcher.group();
                    EmojiUtils.insertIconToJtextPane(textPane, group);
                }
                // Any text after the last match, or the whole message if nothing matched, is added
                // here.
                if (end < chat.message.length()) {
                    styledDocument.insertString(styledDocument.getLength(), (chat.message.substring(end)), null);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
