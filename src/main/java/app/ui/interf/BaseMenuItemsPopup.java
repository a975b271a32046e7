/*
 * Builds a popup menu's entries from a list of maps, one entry per map, reading the keys name,
 * font, color, icon and event. setItems and reflashItems first strip ancestor listeners from the
 * existing menu items and remove every component, then rebuild from the list, so entries are not
 * doubled. Calling initItems alone appends to whatever is already shown.
 */
package app.ui.interf;

import app.ui.widget.BasePopupMenuItemView;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.event.AncestorListener;

public class BaseMenuItemsPopup extends BaseJPopupMenu {
	public BaseMenuItemsPopup() {
		setBorder(BorderFactory.createEmptyBorder());
	}

	/**
	 * The list is handed out live by getItems, so changes made to it only appear after
	 * reflashItems.
	 */
	private List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	/**
	 * A map with no name is skipped. Values of the wrong type are treated as absent. An exception
	 * on one map is printed and the remaining maps are still added.
	 */
	public void initItems() {
		if (items == null || items.size() == 0) {
			return;
		}
		for (Map<String, Object> item : items) {
			try {
				BasePopupMenuItemView jMenuItem = new BasePopupMenuItemView();
				Object name = item.get("name");
				if (name == null) {
					continue;
				}
				Object font = item.get("font");
				Object color = item.get("color");
				Object icon = item.get("icon");
				Object click = item.get("event");
				// A non-String name still yields an entry, but with null text.
				String textTitle = (name != null && name instanceof String) ? (String) name : null;
				Font textFont = (font != null && font instanceof Font) ? (Font) font : null;
				Color textColor = (color != null && color instanceof Color) ? (Color) color : null;
				jMenuItem.setText(textTitle, textFont, textColor);
				if (click != null && click instanceof Runnable) {
					jMenuItem.OnClick((Runnable) click);
				}
				if (icon != null && icon instanceof Icon) {
					jMenuItem.setIcon((Icon) icon);
				}
				add(jMenuItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Listeners are removed before removeAll so the removed items no longer hold ancestor
	 * callbacks.
	 */
	private void removeItems() {
		for (int i = 0; i < getComponentCount(); i++) {
			Component component = getComponent(i);
			if (component instanceof JMenuItem) {
				JMenuItem item = (JMenuItem) component;
				AncestorListener[] ancestorListeners = item.getAncestorListeners();
				if (ancestorListeners != null) {
					for (AncestorListener ancestorListener : ancestorListeners) {
						item.removeAncestorListener(ancestorListener);
					}
				}
			}
		}
		removeAll();
	}

	public void reflashItems() {
		removeItems();
		initItems();
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}

	/**
	 * A null or empty list leaves the menu empty, because initItems returns early.
	 */
	public void setItems(List<Map<String, Object>> items) {
		this.items = items;
		removeItems();
		initItems();
	}

}
