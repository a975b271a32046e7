/*
 * Search header with a rounded search field and an add icon. Clicking the field opens the local
 * contact search dialog, and clicking the icon opens the network contact search dialog, both
 * through ViewCommand. SearchField is a text field that holds a hint icon and the label "搜索" as
 * child components. A DocumentFilter shows them while the text is blank and hides them once the
 * text has content.
 */
package app.ui.jPanelNew;

import app.ZenneVia.ViewCommand;
import app.ui.ViewConstant;
import app.dalbeTor.IconUtils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

import net.miginfocom.swing.MigLayout;

public class SearchTitleJPanel extends JPanel {

	private SearchField searchField;

	public SearchTitleJPanel() {
		searchField = new SearchField();

		// The field grows, and the add icon gets a fixed 30 px column after a 2 px gap, inside 10
		// px insets.
		setLayout(new MigLayout("insets 10 10 10 10", "[grow]2[30]", "[grow]"));

		add(searchField, "grow");

		JLabel addJLabel = new JLabel(IconUtils.getImageIconResource(ViewConstant.ICON_SEARCHTITLE_JPANEL_ADD));
		add(addJLabel, "grow");
		setBackground(ViewConstant.backColor);

		addJLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				ViewCommand.getInstance().MainJFrame_new_ShowSearchNetContactDialog();
			}
		});
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics g2d = g.create();
		g2d.setColor(ViewConstant.COLOR_e8e8e8);
		int w = this.getWidth();
		g2d.fillRect(0, 0, w, 2);
		g2d.dispose();
	}

	public class SearchField extends JTextField {
		private JLabel textJLabel;
		private JLabel imgJLable;

		public SearchField() {
			this.setHorizontalAlignment(SwingConstants.CENTER);
			// BoxLayout on the text field itself lays out the hint children over the field.
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			this.setBorder(new EmptyBorder(3, 3, 3, 3));

			add(Box.createHorizontalStrut(5));
			imgJLable = new JLabel(IconUtils.getImageIconResource(ViewConstant.ICON_SEARCHTITLE_JPANEL_SEARCH));
			add(imgJLable);
			add(Box.createHorizontalStrut(5));
			textJLabel = new JLabel("搜索");
			textJLabel.setFont(ViewConstant.FONT_13);
			textJLabel.setForeground(ViewConstant.COLOR_9a9a9a);
			add(textJLabel);

			this.setBackground(ViewConstant.COLOR_e8e8e8);

			// A click anywhere on the field opens the local search dialog, whatever the field's
			// text is.
			this.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					ViewCommand.getInstance().MainJFrame_new_ShowSearchLocalContactDialog();
				}
			});

			initListener();
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int w = this.getWidth();
			int h = this.getHeight();
			Graphics2D g2d = (Graphics2D) g.create();
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			g2d.setColor(ViewConstant.backColor);
			// Paints the corners in the panel colour, then half-discs in the field colour, giving
			// a pill shape; with h = 30, 15 px strips at each end are covered and 30 px arcs
			// redraw the rounded ends.
			g2d.fillRect(0, 0, h / 2, h);
			g2d.fillRect(w - h / 2, 0, h / 2, h);

			g2d.setColor(ViewConstant.COLOR_e8e8e8);
			g2d.fillArc(0, 0, h, h, 90, 180);
			g2d.fillArc(w - h, 0, h, h, 270, 180);

			g2d.dispose();
		}

		/**
		 * setText replaces the document's content, so the filter below still runs and updates the
		 * hint.
		 */
		public void setText(String t) {
			super.setText(t);
		}

		private void initStyle() {
			// Text that is null, empty or only whitespace counts as blank and shows the hint.
			if (this.getText() == null || "".equals(this.getText().trim())) {
				textJLabel.setVisible(true);
				imgJLable.setVisible(true);
			} else {
				textJLabel.setVisible(false);
				imgJLable.setVisible(false);
			}
		}

		private void initListener() {
			Document document = this.getDocument();
			// The filter can only be installed on an AbstractDocument; otherwise the hint never
			// changes.
			if (document instanceof AbstractDocument) {
				AbstractDocument doc = (AbstractDocument) document;
				doc.setDocumentFilter(new DocumentFilter() {
					public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
						// The edit is applied before initStyle, so getText already sees the new
						// content.
						super.remove(fb, offset, length);
						initStyle();
					}

					public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
						super.insertString(fb, offset, string, attr);
						initStyle();
					}

					public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
						super.replace(fb, offset, length, text, attrs);
						initStyle();
					}
				});
			}
		}
	}

}
