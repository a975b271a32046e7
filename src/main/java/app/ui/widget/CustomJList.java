/*
 * A JList that takes its fixed row height from the renderer. A JPanel renderer with a public int
 * field named h sets the height; otherwise ViewConstant.SIZE_LISTVIEW_HEIGHT is used.
 */
package app.ui.widget;

import app.ui.ViewConstant;

import java.lang.reflect.Field;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class CustomJList<E> extends JList {
    private int customHeight;
    @Override
    public int getFixedCellHeight() {
        // Zero or a negative value, including the unset default, falls back to the constant.
        if(customHeight<=0){
            return ViewConstant.SIZE_LISTVIEW_HEIGHT;
        }else {
            return customHeight;
        }
    }
    @Override
    public void setCellRenderer(ListCellRenderer cellRenderer) {
        super.setCellRenderer(cellRenderer);
        // Once a positive height has been found, later renderers do not change it.
        if(customHeight>0){
            return;
        }
        if (cellRenderer instanceof JPanel) {
            try {
                Class<? extends ListCellRenderer> aClass = cellRenderer.getClass();
                if(aClass==null){
                    return;
                }
                // 渲染器可通过公开字段 h 指定行高
                Field h = aClass.getField("h");
                if(h!=null){
                    customHeight = h.getInt(cellRenderer);
                }
            } catch (Exception e) {
                // Any failure in the reflection, such as a missing public h field, records the
                // default height.
                customHeight = ViewConstant.SIZE_LISTVIEW_HEIGHT;
            }
        }
    }
}
