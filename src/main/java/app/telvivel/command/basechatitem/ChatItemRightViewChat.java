/*
 * Renders a text message the current user sent into the right-hand bubble. It takes the same three
 * routes as the left-hand version: a bare link label, a JSON-described link card filled in after a
 * background image fetch, or text with bracketed emoji codes swapped for icons. All content is
 * appended to the end of textPane's styled document, and a left click on a link message opens it
 * in the system browser.
 */
package app.telvivel.command.basechatitem;

import app.ui.ViewConstant;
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

public class ChatItemRightViewChat extends ChatItemRightView
{
	public ChatItemRightViewChat() {
		super();
	}

	public ChatItemRightViewChat(Chat chat) {
		super(chat);
	}

	/**
	 * The parent fills avatar, name and popup first; a null chat or empty message leaves the
	 * bubble with just that.
	 */
	@Override
	public void initData(final Chat chat) {
		super.initData(chat);
		if (chat == null || StringUtils.isNullOrEmpty(chat.message)) {
			return;
		}

		final StyledDocument document = ChatItemRightViewChat.this.textPane.getStyledDocument();
		// Only a message that Utils.isOnlyUrl accepts as a URL gets link handling; everything else
		// goes through emoji parsing.
		if (Utils.isOnlyUrl(chat.message)) {// 是链接
			final SimpleAttributeSet attrset = new SimpleAttributeSet();
			// With no JSON in msgContent, there is no title, picture or description to show, so
			// the URL itself becomes the visible label.
			if (chat.msgContent == null || chat.msgContent.trim().length() == 0) { //不是集合形式

				JLabel label = new JLabel(chat.message);
				label.setForeground(new Color(77, 51, 211));
				// Entering and leaving swap the label between two link colors. Clicks are re-sent
				// to textPane, whose own listener below opens the link.
				label.addMouseListener(new MouseAdapter() {

					@Override
					public void mouseEntered(MouseEvent e) {
						label.setForeground(new Color(81, 83, 254));
					}

					@Override
					public void mouseExited(MouseEvent e) {
						label.setForeground(new Color(77, 51, 211));
					}
					
					public void mouseClicked(MouseEvent e) {
						ChatItemRightViewChat.this.textPane.dispatchEvent(e);
					}
				});
				// Inserting "\n" under a component attribute makes the document show the label
				// where that character sits.
				StyleConstants.setComponent(attrset, label);
				try {
					ChatItemRightViewChat.this.textPane.getDocument().insertString(textPane.getDocument().getLength(), "\n", attrset);
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
			} else {
				try {
					// A parse failure lands in the outer catch; the worker never starts, but the
					// background, border and click handler below are still applied.
					JSONObject content = new JSONObject(chat.msgContent);
					final String pic = content.has("pic") ? content.getString("pic") : null;
					final String title = content.has("title") ? content.getString("title") : null;
					// A missing "desc" falls back to the message, so the description line is never
					// absent in that case.
					final String desc = content.has("desc") ? content.getString("desc") : chat.message;					
					
					// The picture is loaded on a worker thread; done() then writes into the
					// document on the event thread.
					final SwingWorker<Image, Void> worker = new SwingWorker<Image, Void>() {
						@Override
						protected Image doInBackground() throws Exception {
							Image image = null;
							Dimension size = new Dimension(80, 80);
							// The 80x80 cache lookup comes first; a download is attempted only
							// when the cache gives null.
							image = IconUtils.getImageByCache(pic, size);
							if (image == null) {
								try {
									image = IconUtils.downloadImage(new URL(pic), size, true);
								} catch (Exception e) {
									// No picture key or a failed download leaves image null, so done() shows
									// the card without a picture.
									e.printStackTrace();
								}
							}
							return image;
						}
						
						// Any failure from the background step comes back through get() and is
						// printed, leaving the card without contents.
						@Override
						protected void done() {
							try {
								Image image = get();								
								SimpleAttributeSet attr = new SimpleAttributeSet();
								StyleConstants.setFontSize(attr, 14);
								StyleConstants.setForeground(attr, new Color(34, 34, 34));
								
								SimpleAttributeSet descAttr = new SimpleAttributeSet();									

								// No image and no title means only the trimmed message is written;
								// a title without an image gives the title, a newline and then the
								// description.
								if (image == null) {
									if(StringUtils.isNullOrEmpty(title)) {
										document.insertString(document.getLength(), chat.message.trim(), null);
									} else {
										document.insertString(document.getLength(), title, attr);
										document.insertString(document.getLength(), "\n", null);
										document.insertString(document.getLength(), desc, descAttr);
									}
								} else {
									document.insertString(document.getLength(), title, attr);
									document.insertString(document.getLength(), "\n", null);
									
									ImageIcon icon = new ImageIcon(image);
									
									// The scaled size comes from ImageUtils.dealImageSize, given
									// the picture's own size and an 80x80 box. The four-character
									// text "icon" is then shown as that image.
									Dimension iconSize = ImageUtils.dealImageSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()), new Dimension(80, 80));
									image = icon.getImage().getScaledInstance(iconSize.width, iconSize.height, Image.SCALE_DEFAULT);
									icon.setImage(image);
									StyleConstants.setIcon(attrset, icon);
									document.insertString(document.getLength(), "icon", attrset);
									
									// A read-only, see-through text area with line wrap and two
									// rows holds the description under the picture.
									JTextArea descTitle = new JTextArea();
									descTitle.setLineWrap(true);
									descTitle.setEditable(false);
									descTitle.setOpaque(false);
									
									// An empty desc makes the area show the message instead.
									descTitle.setText(StringUtils.isNullOrEmpty(desc) ? chat.message : desc);
									descTitle.setRows(2);
									descTitle.setFont(new Font(ViewConstant.fontStr, Font.PLAIN, 12));
									descTitle.setForeground(new Color(98, 98, 98));
									// Forwarding clicks to textPane lets a click on the
									// description open the link as well.
									descTitle.addMouseListener(new MouseAdapter() {
										@Override
										public void mouseClicked(MouseEvent e) {
											ChatItemRightViewChat.this.textPane.dispatchEvent(e);
										}
									});
									StyleConstants.setComponent(descAttr, descTitle);
									// A single space sits between picture and description, and the
									// desc text that follows is displayed as the text-area
									// component.
									document.insertString(document.getLength(), " ", null);
									document.insertString(document.getLength(), desc, descAttr);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					worker.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// A white background with a cyan line border marks the bubble as a link card; both
				// are applied before the worker finishes.
				textPane.setBackground(Color.white);
				textPane.setBorder(BorderFactory.createLineBorder(Color.cyan));
			}
			
			// Added in both link cases; only a left click opens chat.message, trimmed, through
			// Utils.SystemWebOpen.
			textPane.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (SwingUtilities.isLeftMouseButton(e)) {
						Utils.SystemWebOpen(chat.message.trim());
					}
				}
			});
		} else {
			try {//解析qq表情
				// Bracketed codes of one to three characters, each a word character, '|' or a CJK
				// ideograph, are taken as emoji. "[ab]" matches; "[abcd]" has four characters and
				// does not.
				String regex = "\\[[\\w|\\u4e00-\\u9fa5]{1,3}\\]";
				Pattern pattern = Pattern.compile(regex);
				Matcher matcher = pattern.matcher(chat.message);
				
				int lastEndIndex = 0;
				// Text before each code is appended as plain text. For "x[ab]" the match starts at
				// 1, so "x" goes in, "[ab]" goes to EmojiUtils.insertIconToJtextPane, and
				// lastEndIndex moves to 5.
				while (matcher.find()) {
					int startIndex = matcher.start();
					if (lastEndIndex < startIndex) {
						document.insertString(document.getLength(), chat.message.substring(lastEndIndex, startIndex), null);
					}
					lastEndIndex = matcher.end();
					
					String name = matcher.group();
					EmojiUtils.insertIconToJtextPane(textPane, name);				
				}
				
				// Whatever follows the last code is appended here. A message with no codes is
				// appended whole, since lastEndIndex stays 0.
				if (lastEndIndex < chat.message.length()) {
					document.insertString(document.getLength(), chat.message.substring(lastEndIndex), null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
