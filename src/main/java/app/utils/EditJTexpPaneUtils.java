/*
 * Edits the message-input JTextPane: it inserts emoji, images and member names at the caret, reads
 * an image back from the first leaf, and checks edits that pass through a
 * DocumentFilter.FilterBypass. Each emoji or image is a text run carrying an icon attribute, with
 * the emoji's word or the image tag as its text, so the deletion and length checks work on that
 * text. The filter helpers either remove a whole emoji or image tag when its closing character is
 * deleted, or reject changes that would push the total text past
 * ViewConstant.EDIT_TEXTPANE_STR_LENGTH.
 */
package app.utils;

import app.ui.ViewConstant;
import app.ui.toast.Toast;
import app.ui.widget.emoji.EmojiIcon;
import app.ui.widget.emoji.EmojiUtils;
import app.telvivel.bean.ImChatGroupMember;

import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class EditJTexpPaneUtils {


	public static void insertEmojiIcon(JTextPane edit, EmojiIcon icon) {
		try{
			StyledDocument doc = edit.getStyledDocument();
			SimpleAttributeSet attrSet = new SimpleAttributeSet();
			StyleConstants.setIcon(attrSet, icon);
			// The pane shows the icon for this run while the document text keeps the emoji's word.
			// A failure such as a bad caret offset is printed and nothing is inserted.
			doc.insertString(edit.getCaretPosition(), icon.getWrod(), attrSet);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static void insertImageIcon(JTextPane edit,ImageIcon icon) {
		try{
			StyledDocument doc = edit.getStyledDocument();
			SimpleAttributeSet attrSet = new SimpleAttributeSet();
			StyleConstants.setIcon(attrSet, icon);
			// The image tag is the text behind the icon, which lets removeAccessInEditPane
			// recognise the whole image later.
			doc.insertString(edit.getCaretPosition(), Constant.JTEXTPANE_IMAGE_TAG, attrSet);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public static Image getImageFromJTextPaneFirstLeaf(JTextPane edit){
		Element mElement = JTextPaneUtils.getFirstLeafElement(edit);
		try{
			// Returns a picture only when the first leaf holds an ImageIcon that is not an
			// EmojiIcon. No icon or any failure gives null.
			Icon icon = StyleConstants.getIcon(mElement.getAttributes());
			if(icon instanceof EmojiIcon){
				return null;
			}
			if(!(icon instanceof ImageIcon )){
				return null;
			}
			return ((ImageIcon)icon).getImage();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public static void insertAtContacts(JTextPane edit, ImChatGroupMember imChatGroupMember) {
		StyledDocument doc = edit.getStyledDocument();
		SimpleAttributeSet attrSet = new SimpleAttributeSet();
		try {
			// Inserts only the member's truename as plain text with empty attributes, so nothing
			// in the document marks it as a mention afterwards.
			doc.insertString(edit.getCaretPosition(), imChatGroupMember.truename,attrSet);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

	}


	// When the closing character of an image tag or emoji code is deleted, removes the whole tag at once.
	public static boolean removeAccessInEditPane(DocumentFilter.FilterBypass fb, int offset,int length){
		try {
			Document doc = fb.getDocument();
			doc.getText(0, doc.getLength());
			String left = doc.getText(0, offset);
			String del = doc.getText(offset, length);
			// Only a single-character deletion of '>' or ']' is examined, and any other deletion
			// returns false.
			if(length == 1&&(">".equals(del)||"]".equals(del))){

				if (">".equals(del)) {
					// Looks back to the nearest '<'. With left "ab<image" and del ">", index is 2
					// and ts is "<image>".
					int index = left.lastIndexOf("<");
					if(index == -1){
						return false;
					}
					String lastTempStr = left.substring(index);
					String ts = lastTempStr + del;
					if(Constant.JTEXTPANE_IMAGE_TAG.equals(ts)){
						Element element = JTextPaneUtils.getOffsetElement(doc.getDefaultRootElement(), offset,true);
						// The leaf at offset must end just after the '>', for example end 9 for
						// offset 8, so the tag is the tail of an icon run and not typed text.
						if(element!=null&&element.getEndOffset() == (offset+1)){
							Icon icon = JTextPaneUtils.getIconByElement(element);
							if(icon!= null && icon instanceof ImageIcon){
								// Removes everything from '<' through '>'. With index 2 and offset
								// 8 the length is 8 + 1 - 2 = 7, the seven characters of the tag.
								int removeLength = offset + length -index;
								fb.remove(index, removeLength);
								return true ;
							}
						}
						return false ;
					}else{
						return false ;
					}
				} else if("]".equals(del)){
					int index = left.lastIndexOf("[");
					if(index == -1){
						return false;
					}
					String lastTempStr = left.substring(index);
					String ts = lastTempStr + del;
					// The bracketed text must pass EmojiUtils and the leaf must carry an
					// EmojiIcon, but unlike the image branch the leaf's end offset is not checked.
					if(EmojiUtils.isEmojiStrValide(ts)){
						Element element = JTextPaneUtils.getOffsetElement(doc.getDefaultRootElement(), offset,true);
						if(element==null){
							return false;
						}
						Icon icon = JTextPaneUtils.getIconByElement(element);
						if(icon!= null && icon instanceof EmojiIcon){
							int removeLength = offset + length -index;
							fb.remove(index, removeLength);
							return true ;
						}
					}
				}
			}else{
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false ;
	}





	/**
	 * A true result means the insert was rejected. The whole text plus the new text is counted,
	 * wherever the caret is. Example: 10 characters plus 5 new ones gives 15 against the limit.
	 */
	public static boolean insertAccessInEditPane(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr){
		try{
			String s1 = fb.getDocument().getText(0, fb.getDocument().getLength()) ;
			int ts = s1.length() + string.length() ;
			if(ts > ViewConstant.EDIT_TEXTPANE_STR_LENGTH){
				Toolkit.getDefaultToolkit().beep();
				Toast.showTost(500, "输入字符超过限制："+ViewConstant.EDIT_TEXTPANE_STR_LENGTH, null);
				return true ;
			}
		}catch(Exception e){
			// If reading the document fails, the error is printed and the insert is allowed.
			e.printStackTrace();
		}
		return false ;
	}
	public static boolean insertReplaceAccessInEditPane(DocumentFilter.FilterBypass fb, int offset, int length,String text, AttributeSet attrs){
		try{
			String s1 = fb.getDocument().getText(0, fb.getDocument().getLength()) ;
			// The replaced text leaves the document, and null text counts as 0.
			int ts = s1.length() - length + (text == null ? 0 : text.length())  ;
			// Example: 100 characters, replacing 3 of them with 5 gives 102 against the limit. A
			// true result rejects the change after a beep and a toast, and a read failure lets it
			// through.
			if(ts > ViewConstant.EDIT_TEXTPANE_STR_LENGTH){
				Toolkit.getDefaultToolkit().beep();
				Toast.showTost(500, "输入字符超过限制："+ViewConstant.EDIT_TEXTPANE_STR_LENGTH, null);
				return true ;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false ;
	}

}
