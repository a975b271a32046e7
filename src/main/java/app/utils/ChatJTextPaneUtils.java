/*
 * Manages chat message views embedded in a JTextPane, where each message is a BaseChatItemView
 * stored as the component attribute of a one-character newline leaf in the pane's styled document.
 * Views are added at an offset or at the end, using the view class that the Command for the chat
 * chooses. They are found again by scanning leaf elements and matching their component against a
 * view, a Chat or a message key. Removal deletes the leaf's text range and then strips listeners
 * from the removed view. Parent lookups climb the Swing container hierarchy from a child to its
 * item view and to the pane holding it.
 */
package app.utils;

import app.dalbeTor.JViewUtils;
import app.telvivel.bean.Chat;
import app.telvivel.command.Command;
import app.telvivel.command.basechatitem.BaseChatItemView;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class ChatJTextPaneUtils {

	public static void deleteChatOnChatBox(JComponent chatview, Chat chat) {

		BaseChatItemView baseChatItemViewDelete = ChatJTextPaneUtils.findParentBaseChatItemViewByChild(chatview);
		JTextPane ChatBox = ChatJTextPaneUtils.findParentChatBoxByBaseChatItemView(baseChatItemViewDelete);

		WeakHashMap<BaseChatItemView, Element> mHashMap = ChatJTextPaneUtils.getChatBoxViewAndElementMap(ChatBox);
		Set<Map.Entry<BaseChatItemView, Element>> mEntrySet = mHashMap.entrySet();
		for (Map.Entry<BaseChatItemView, Element> baseChatItemViewElement : mEntrySet) {
			// Identity comparison matches the exact view instance, and the method stops after the
			// first removal.
			if (baseChatItemViewElement.getKey() == baseChatItemViewDelete) {
				ChatJTextPaneUtils.removeElement(ChatBox,baseChatItemViewElement.getValue());
				return;
			}
		}
	}

	/**
	 * Builds a fresh map from each embedded BaseChatItemView to its leaf by reading every leaf's
	 * component attribute, skipping leaves that hold plain text, icons or other components. If one
	 * view sat in two leaves, the later leaf would win. The keys are weakly held, so the map does
	 * not keep views alive.
	 */
	public static WeakHashMap<BaseChatItemView, Element> getChatBoxViewAndElementMap(JTextPane ChatBox) {
		ArrayList<Element> leafList = new ArrayList<Element>();
		JTextPaneUtils.getLeafElements(ChatBox.getDocument().getDefaultRootElement(), leafList);

		WeakHashMap<BaseChatItemView, Element> mHashMap = new WeakHashMap<BaseChatItemView, Element>();

		for (int i = 0; i < leafList.size(); i++) {
			AttributeSet mAttributeSet = leafList.get(i).getAttributes();
			if(mAttributeSet!=null){
				Component mComponent = StyleConstants.getComponent(mAttributeSet);
				if (mComponent instanceof BaseChatItemView) {
					mHashMap.put((BaseChatItemView) mComponent, leafList.get(i));
				}
			}
		}
		return mHashMap;
	}

	public static Element getChatElement(JTextPane ChatBox, Chat chat) {
		WeakHashMap<BaseChatItemView, Element> mHashMap = ChatJTextPaneUtils.getChatBoxViewAndElementMap(ChatBox);
		Set<Map.Entry<BaseChatItemView, Element>> mEntrySet = mHashMap.entrySet();
		for (Map.Entry<BaseChatItemView, Element> baseChatItemViewElement : mEntrySet) {
			// The same Chat instance matches first, then an equal messagekey. The first match in
			// map iteration order wins, and that order is not document order. A null key on either
			// side throws, which is printed, and that entry is skipped.
			Chat mChat = baseChatItemViewElement.getKey().mChat;
			try{
				if (chat == mChat) {
					return baseChatItemViewElement.getValue();
				} else if (chat.messagekey.equals(mChat.messagekey)) {
					return baseChatItemViewElement.getValue();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}
	public static Element getChatElement(JTextPane ChatBox, String messagekey) {
		WeakHashMap<BaseChatItemView, Element> mHashMap = ChatJTextPaneUtils.getChatBoxViewAndElementMap(ChatBox);
		Set<Map.Entry<BaseChatItemView, Element>> mEntrySet = mHashMap.entrySet();
		for (Map.Entry<BaseChatItemView, Element> baseChatItemViewElement : mEntrySet) {
			Chat mChat = baseChatItemViewElement.getKey().mChat;
			try{
				// A null messagekey argument makes every comparison throw, so each exception is
				// printed and the method returns null.
				if (messagekey.equals(mChat.messagekey)) {
					return baseChatItemViewElement.getValue();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Element getChatViewElement(JTextPane ChatBox, BaseChatItemView baseChatItemView) {
		return getElement(ChatBox,baseChatItemView);
	}
	/**
	 * Unlike the map-based lookups, this walks leaves in the order getLeafElements fills the list
	 * and compares by reference. It returns the first leaf holding jComponent, so any embedded
	 * JComponent works, not only chat item views.
	 */
	public static Element getElement(JTextPane ChatBox, JComponent jComponent) {
		List<Element> mElements = new ArrayList<Element>();
		JTextPaneUtils.getLeafElements(ChatBox.getDocument().getDefaultRootElement(), mElements);
		for(Element ele :mElements){
			if(ele==null){
				continue;
			}
			AttributeSet mAttributeSet = ele.getAttributes();
			if(mAttributeSet==null){
				continue;
			}
			Component mComponent = StyleConstants.getComponent(mAttributeSet);
			if (mComponent == jComponent) {
				return ele;
			}
		}
		return null;
	}



	public static BaseChatItemView findParentBaseChatItemViewByChild(JComponent component) {
		try{
			if (component == null){
				return null;
			}
			// The climb starts at the parent, so a component that is itself a BaseChatItemView is
			// not returned. Reaching the top of the hierarchy yields null.
			Container container = component.getParent();
			while (container instanceof BaseChatItemView == false) {
				if (container == null){
					break;
				}
				container = container.getParent();
			}
			if (container == null){
				return null;
			}else{
				return (BaseChatItemView) container;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	public static JTextPane findParentChatBoxByBaseChatItemView(JComponent component) {
		try{
			if (component == null) {
				return null;
			}
			// Same climb as above, stopping at the first enclosing JTextPane; any JComponent can
			// be the starting point.
			Container container = component.getParent();
			while (container instanceof JTextPane == false) {
				if (container == null) {
					break;
				}
				container = container.getParent();
			}
			if (container == null) {
				return null;
			} else {
				return (JTextPane) container;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}



	public static JTextPane findParentChatBoxByChild(JComponent component) {
		// Goes from the child to its item view, then from that view to its pane, and returns null
		// if either step finds nothing.
		BaseChatItemView baseChatItemView = ChatJTextPaneUtils.findParentBaseChatItemViewByChild(component);
		return ChatJTextPaneUtils.findParentChatBoxByBaseChatItemView(baseChatItemView);
	}

	public static void removeElement(JTextPane ChatBox, Element subElement) {
		try{
			StyledDocument styledDocument = ChatBox.getStyledDocument();
			AttributeSet mAttributeSet = subElement.getAttributes();
			// The component is read before the text is removed, so its listeners can still be
			// stripped afterwards.
			JComponent viewDelete = (JComponent) StyleConstants.getComponent(mAttributeSet);
			// Removes the element's whole range. For a view inserted by addChatView this is the
			// single newline, for example start 5 and end 6 give length 1.
			styledDocument.remove(subElement.getStartOffset(),subElement.getEndOffset() - subElement.getStartOffset());
			// This runs only if the removal succeeded; a BadLocationException skips listener
			// cleanup.
			JViewUtils.removeAllListenerFromJCompoentRecursion(viewDelete);
		}catch(BadLocationException ex){
			ex.printStackTrace();
		}
	}

	public static void addChatView(JTextPane ChatBox, Chat chat, int offset) {
		StyledDocument doc = ChatBox.getStyledDocument();
		SimpleAttributeSet attrset = new SimpleAttributeSet();
		// The Command registered for the chat picks the view class, which is built with its
		// no-argument constructor and filled by initData. A missing command, a missing class or a
		// failed instantiation returns without touching the document.
		Command mCommand = Command.getCommand(chat);
		if(mCommand==null){
			return;
		}
		Class viewType = mCommand.getChatItemView(chat);
		if(viewType==null){
			return;
		}
		BaseChatItemView jPanel = null;
		try {
			jPanel = (BaseChatItemView) viewType.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(jPanel==null){
			return;
		}

		jPanel.initData(chat);
		StyleConstants.setComponent(attrset, jPanel);
		try {
			// The component attribute makes the pane draw jPanel in place of the newline. An
			// out-of-range offset is printed and nothing is inserted.
			doc.insertString(offset, "\n", attrset);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return;
	}

	public static void insertChatViewToFirst(JTextPane ChatBox, Chat chat){
		// Offset 0 places the new view ahead of all existing ones.
		addChatView(ChatBox,chat,0);
	}

	public static void appendChatView(JTextPane ChatBox, Chat chat,Chat firstHistoryChat) {
		// The offset is the current document length, so the view lands after all present content.
		int offset = ChatBox.getDocument().getLength();
		StyledDocument doc = ChatBox.getStyledDocument();
		SimpleAttributeSet attrset = new SimpleAttributeSet();
		Command mCommand = Command.getCommand(chat);
		if(mCommand==null){
			return;
		}
		Class viewType = mCommand.getChatItemView(chat);
		if(viewType==null){
			return;
		}
		BaseChatItemView jPanel = null;
		try {
			jPanel = (BaseChatItemView) viewType.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(jPanel==null){
			return;
		}

		jPanel.initData(chat);
		// The label text comes from StringUtils.getShowDate, given this chat's time and
		// firstHistoryChat's time, or null when there is no firstHistoryChat.
		String time = StringUtils.getShowDate(chat.messagetime,(firstHistoryChat==null? null : firstHistoryChat.messagetime));
		jPanel.time.setText(time);
		StyleConstants.setComponent(attrset, jPanel);
		try {
			doc.insertString(offset, "\n", attrset);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return;
	}


	public static BaseChatItemView getViewByElement(Element mElement){
		AttributeSet mAttributeSet = mElement.getAttributes();
		Component mComponent = StyleConstants.getComponent(mAttributeSet);
		// Returns null when the leaf holds no component or one that is not a chat item view.
		if (mComponent instanceof BaseChatItemView) {
			return (BaseChatItemView)mComponent;
		}
		return null;
	}

	public static BaseChatItemView getChatView(JTextPane ChatBox, Chat chat) {
		Element mElement = ChatJTextPaneUtils.getChatElement(ChatBox,chat);
		if(mElement!=null){
			return getViewByElement(mElement);
		}
		return null;
	}
	public static BaseChatItemView getChatView(JTextPane ChatBox, String messgekey) {
		Element mElement = ChatJTextPaneUtils.getChatElement(ChatBox,messgekey);
		if(mElement!=null){
			return getViewByElement(mElement);
		}
		return null;
	}
	public static void changeView(Element mElement, JComponent today) {
		AttributeSet mAttributeSet = mElement.getAttributes();
		Component mComponent = StyleConstants.getComponent(mAttributeSet);
		// Swaps the element's component contents for the single given component and removes its
		// layout manager, so today appears only at the bounds it already has. The element and the
		// document stay as they were.
		if(mComponent!=null){
			if(mComponent instanceof JComponent){
				JComponent mJComponent = (JComponent) mComponent;
				mJComponent.removeAll();
				mJComponent.setLayout(null);
				mJComponent.add(today);
			}
		}
	}
}
