package app.ui.interf;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import javax.swing.Icon;

/**
 * Contract for one popup entry view: styled text, icon, background image and click action.
 */
public interface BasePopupMenuItemListener {
	/**设置文字信息
	 * @param text 文字
	 * @param font 字体
	 * @param color 颜色
	 */
	void setText(String text,Font font, Color color);
	/**设置图标
	 * @param icon
	 */
	void setIcon(Icon icon);
	/**设置背景图片
	 * @param image
	 */
	void setBackground(Image image);
	/**设置点击事件
	 * @param click
	 */
	void OnClick(Runnable click);
}
