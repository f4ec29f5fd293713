/*
 * Draws the siblings of the selected MenuItem as a scrolling list with a highlight, a scrollbar
 * and optional header and footer boxes along the bottom, and moves the selection on key codes.
 * Both methods catch every exception, so an error simply ends the call.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class MenuRenderer {
    SantaGame canvas;
    MenuItem rootItem;
    MenuItem selected;
    int color;
    public MenuRenderer(SantaGame c) {
        canvas = c;
        rootItem = new MenuItem();
        selected = null;
        color = 16777215;
    }
    public final void paint(Graphics g) {
        try {
	        int y = 40;
	        int i = 0;
	        int amount;
            int counter = 0;
	        // selected must be set and have a parent; otherwise the exception ends painting at
	        // once.
	        MenuItem parent = selected.parent;
	        // 1-based position of the selected entry among its siblings
	        for (i = 0; i < parent.children.size(); ++i) {
	            ++counter;
	            if (parent.children.elementAt(i) == selected) {
	                break;
	            }
	        }

	        amount = 0;
	        for (i = 0; i < parent.children.size(); ++i) {
	            ++amount;
	        }
	        int x = 0;
	        // Seven or more entries (7 * 12 + 53 = 137 > 128) pull the right edge in to 120,
	        // leaving room for the scrollbar at x 124.
	        if (amount * 12 + 40 + 13 > 128) {
	            x = 120;
	        } else {
	            x = 128;
	        }
            // scroll the list so the selected entry stays visible
            if (counter > 6) {
            	// Counter 8 gives y = 40 - 24 = 16, pushing the first two rows above the band.
            	y = 40-12*(counter-6);
            }
	        Enumeration e = parent.children.elements();
	        while (e.hasMoreElements()) {
	            MenuItem element = (MenuItem)e.nextElement();
	            if (element == selected) {
	                color = 16734810;
	            } else {
	                color = 16777215;
	            }
                // Only rows between y 40 and 103 are drawn, six at most. A row outside that band
                // draws the scrollbar instead, with the thumb at 46 + (counter - 1) * 63 / (amount
                // - 1) - 2, for example 86 for entry 7 of 10.
                if (y >= 40 && y <= 103) {
	                if (element.label != null) {
	                    // Kind 0 is left-aligned, 1 centred, 2 right-aligned.
	                    if (element.kind == 0) {
	                        SantaGame.drawShadowText(g, element.label, 0, y, Graphics.TOP | Graphics.LEFT, color);
	                    }
	                    if (element.kind == 1) {
	                        SantaGame.drawShadowText(g, element.label, x / 2, y, Graphics.TOP | Graphics.HCENTER, color);
	                    }
	                    if (element.kind == 2) {
	                        SantaGame.drawShadowText(g, element.label, x, y, Graphics.TOP | Graphics.RIGHT, color);
	                    }
	                }
                } else {
                    g.setColor(16777215);
                    g.drawLine(124, 46, 124, 46+63);
                    g.fillRect(122, 46 + ((counter - 1) * 63)/(amount-1)-2, 5, 5);
                }
	            y += 12;
	        }
	        // Header and footer boxes are sized to their text plus 4 pixels, the header at the
	        // bottom left and the footer at the bottom right.
	        if (parent.header != null) {
	            String s = parent.header;
	            int w = canvas.font.substringWidth(s, 0, s.length()) + 4;
	            g.setColor(16777215);
	            g.drawRect(0, 114, w, 13);
	            SantaGame.drawShadowText(g, s, w / 2 + 1, 117, Graphics.TOP | Graphics.HCENTER, 16777215);
	        }
	        if (parent.footer != null) {
	            String s = parent.footer;
	            int w = canvas.font.substringWidth(s, 0, s.length()) + 4;
	            g.setColor(16777215);
	            g.drawRect(128 - w - 1, 114, w, 13);
	            SantaGame.drawShadowText(g, s, 128 - w / 2 - 1, 117, Graphics.TOP | Graphics.HCENTER, 16777215);
	        }
        } catch (Exception error) {
        }
    }
    public final int handleKey(byte key) {
        try {
	        if (selected == null) {
	            return 0;
	        }
	        MenuItem parent = selected.parent;
	        int i = parent.children.indexOf(selected);
	        // Keys -1 and -2 step up and down through the siblings, wrapping around at either end.
	        if (key == -1) {
	            --i;
	            if (i == -1) {
	                i = parent.children.size() - 1;
	            }
	            selected = (MenuItem)parent.children.elementAt(i);
	        }
	        if (key == -2) {
	            ++i;
	            if (i == parent.children.size()) {
	                i = 0;
	            }
	            selected = (MenuItem)parent.children.elementAt(i);
	        }
	        // With a header, key -6 goes to the first child of the parent's root if a root is set.
	        // Otherwise it selects the parent itself, so that the parent's own siblings are
	        // listed.
	        if (parent.header != null && key == -6) {
	            if (selected.parent.root != null) {
	                if (selected.parent.root.children.size() == 0) {
	                    return 0;
	                }
	                selected = (MenuItem)selected.parent.root.children.elementAt(0);
	                return 0;
	            }
	            selected = parent;
	            return 0;
	        }
	        // With a footer, key -7 descends into the selected entry's first child. An entry with
	        // no children throws here and the selection stays put.
	        if (parent.footer != null && key == -7) {
	            selected = (MenuItem)selected.children.elementAt(0);
	            return 0;
	        }
        } catch (Exception error) {
        }
        return 0;
    }
}
