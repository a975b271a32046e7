/*
 * Helpers for walking the element tree of a JTextPane's document. getLeafElements collects leaves
 * depth-first in document order. The other methods build on that list: one finds the leaf at an
 * offset, and two gather the icons or embedded components stored in leaf attributes through
 * StyleConstants.
 */
package app.utils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;

public class JTextPaneUtils {

    /**
     * Follows the first child at each level; returns null for a null pane, or when it stops at a
     * branch with no children.
     */
    public static Element getFirstLeafElement(JTextPane textPane) {
        if (textPane == null)
            return null;

        Element root = textPane.getDocument().getDefaultRootElement();
        while (!root.isLeaf() && root.getElementCount() > 0) {
            root = root.getElement(0);
        }

        return root.isLeaf() ? root : null;
    }

    /**
     * 返回所有leaf的Element
     *
     * @param root
     * @param list
     */
    public static void getLeafElements(Element root, List<Element> list) {
        if (root == null || list == null)
            return;

        if (root.isLeaf()) {
            list.add(root);
            return;
        }

        int count = root.getElementCount();
        for (int i = 0; i < count; i++) {
            Element element = root.getElement(i);
            getLeafElements(element, list);
        }
    }

    /**
     * 返回指定偏移量的 element
     *
     * @param parentElement 从哪个element开始
     * @param offset
     * @param isContain     偏移量是不是可以包含
     * @return
     */
    public static Element getOffsetElement(Element parentElement, int offset, boolean isContain) {


        // Leaves are tested in order and the first hit wins. With leaves [0,5) and [5,9), offset 5
        // without isContain returns the second; with isContain it returns the first, since 0 < 5
        // and its end 5 >= 5. Offset 3 without isContain returns null.
        List<Element> list = new ArrayList<>();
        getLeafElements(parentElement, list);

        for (Element element : list) {
            if (element.getStartOffset() == offset) {
                return element;
            } else if (isContain && element.getStartOffset() < offset && element.getEndOffset() >= offset) {
                return element;
            }
        }
        return null;
    }

    public static Icon getIconByElement(Element e) {
        try {
            // Any exception while reading the attributes, such as one from a null element, is
            // printed and turned into null.
            return StyleConstants.getIcon(e.getAttributes());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static Component getComponentByElement(Element e) {
        try {
            return StyleConstants.getComponent(e.getAttributes());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for a null pane or a document with no leaves; otherwise it returns a list,
     * possibly empty, with icons in document order.
     */
    public static List<Icon> getAllIcons(JTextPane textPane) {
        List<Icon> icons = null;
        if (textPane == null)
            return icons;

        List<Element> temp = new ArrayList<>();
        getLeafElements(textPane.getDocument().getDefaultRootElement(), temp);
        if (temp.size() == 0)
            return null;
        icons = new ArrayList<>();

        for (int i = 0; i < temp.size(); i++) {
            try {
                Element element = temp.get(i);
                AttributeSet attributeSet = element.getAttributes();
                Icon icon = StyleConstants.getIcon(attributeSet);
                if (icon != null) {
                    icons.add(icon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return icons;
    }


    /**
     * Same contract as getAllIcons, for components inserted into the pane.
     */
    public static List<Component> getAllComponent(JTextPane textPane) {
        List<Component> views = null;
        if (textPane == null)
            return views;

        List<Element> temp = new ArrayList<>();
        getLeafElements(textPane.getDocument().getDefaultRootElement(), temp);
        if (temp.size() == 0)
            return null;
        views = new ArrayList<>();

        for (int i = 0; i < temp.size(); i++) {
            try {
                Element element = temp.get(i);
                AttributeSet attributeSet = element.getAttributes();
                Component component = StyleConstants.getComponent(attributeSet);
                if (component != null) {
                    views.add(component);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return views;
    }

    public static void scrollToBottom(JScrollPane scrollPane) {

        JScrollBar jScrollBar = scrollPane.getVerticalScrollBar();
        // setValue clamps to the bar's maximum less its extent, so this reaches the bottom.
        jScrollBar.setValue(jScrollBar.getMaximum());
    }

}
