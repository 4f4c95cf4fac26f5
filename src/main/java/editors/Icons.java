/*
 * Holds two 16x16 Swing icons drawn with filled rectangles, a plus sign and a minus sign. Each is
 * painted in the host component's foreground color when enabled and in gray otherwise.
 */
package editors;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public final class Icons {
	
	private Icons() {}
	
	public static final class AddIcon implements Icon {
		
		private boolean enabled;
		
		public AddIcon(boolean enabled) {
			this.enabled = enabled;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			if(enabled) g.setColor(c.getForeground());
			else g.setColor(Color.GRAY);
			
			// A 12x4 horizontal bar and a 4x12 vertical bar, each starting 2 pixels in, cross at
			// the centre of the 16x16 area.
			g.fillRect(x+2, y+6, 12, 4);
			g.fillRect(x+6, y+2, 4, 12);
		}
		public int getIconWidth() {			return 16;	}
		public int getIconHeight() {		return 16;	}
	}
	
	public static final class RemoveIcon implements Icon {
		
		private boolean enabled;
		
		public RemoveIcon(boolean enabled) {
			this.enabled = enabled;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			if(enabled) g.setColor(c.getForeground());
			else g.setColor(Color.GRAY);
			
			g.fillRect(x+2, y+6, 12, 4);
		}
		public int getIconWidth() {		return 16;	}
		public int getIconHeight() {	return 16;	}
	}
}
