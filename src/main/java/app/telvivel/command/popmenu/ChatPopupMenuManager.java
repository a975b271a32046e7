/*
 * Shows the context menu for a chat item. One shared instance creates a single BaseMenuItemsPopup
 * on first use and fills it with the items that the chat's Command returns for the clicked view.
 * It then shows the popup at the mouse position, and shows nothing when no command matches or the
 * command returns no items.
 */
package app.telvivel.command.popmenu;

import app.ui.interf.BaseMenuItemsPopup;
import app.telvivel.bean.Chat;
import app.telvivel.command.Command;

import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class ChatPopupMenuManager
{
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
     */
    private static ChatPopupMenuManager ourInstance = new ChatPopupMenuManager();

    public static ChatPopupMenuManager getInstance()
    {
        return ourInstance;
    }

    /**
     * Built on first use and reused, with its items replaced before each show.
     */
    private BaseMenuItemsPopup itemsPopup;

    private ChatPopupMenuManager()
    {

    }

    public void showMenu(JComponent view, Chat chat, MouseEvent e)
    {
        if (!initMenuItems(view, chat))
            return;

        // The event's x and y are relative to the view that received the click.
        itemsPopup.show(view, e.getX(), e.getY());
    }

    private boolean initMenuItems(JComponent view, Chat chat)
    {
        if (itemsPopup == null) {
            itemsPopup = new BaseMenuItemsPopup();
        }

        Command command = Command.getCommand(chat);
        if (command == null) return false;

        List<Map<String, Object>> items = command.getChatItemPopMenuItems(view, chat);
        if (items == null || items.size() == 0)
            return false;

        itemsPopup.setItems(items);

        return true;
    }
}
