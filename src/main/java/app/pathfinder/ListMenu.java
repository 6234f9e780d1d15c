/*
 * Draws a vertical, selectable text list with a title band on a MIDP Graphics, and moves the
 * highlight on key presses. handleKey stores the old selection in lastSelected before moving it.
 * The next paint with redrawAll false uses that to repaint only the rows between the old and new
 * highlight, not the whole screen.
 */
package app.pathfinder;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class ListMenu {
    String[] items;
    int itemCount;
    int selected;
    int lastSelected;
    String title;
    /**
     * Fonts shared by every menu and set once in the static initializer; paint uses itemFont for
     * lists of more than three items and headerFont otherwise.
     */
    static Font itemFont;
    static Font headerFont;
    static Font plainFont;

    ListMenu(String title, int itemCount) {
        this.title = title;
        this.itemCount = itemCount;
        items = new String[this.itemCount];
        selected = 0;
        lastSelected = 0;
    }

    void setItem(int index, String item) {
        // Out-of-range indices are ignored rather than thrown.
        if (index >= 0 && index < itemCount) {
            items[index] = item;
        }
    }

    void paint(Graphics g, int width, int height, boolean redrawAll) {
        int start = 0;
        int end = itemCount;
        Font font;
        Font headerFontLocal;
        int y;
        int headerHeight;
        int itemSpacing;
        // Longer lists get a tighter layout: rows step by dy - 1 from y = 2, while lists of three
        // or fewer step by dy from y = 4 below a taller title band.
        if (itemCount > 3) {
            font = itemFont;
            headerFontLocal = itemFont;
            y = 2;
            headerHeight = -1;
            itemSpacing = -1;
        } else {
            font = headerFont;
            headerFontLocal = headerFont;
            y = 4;
            headerHeight = 2;
            itemSpacing = 0;
        }
        int dy = font.getHeight() + 2;
        g.setColor(255, 255, 255);
        if (redrawAll) {
            g.fillRect(0, 0, width + 1, height);
            g.setColor(138, 152, 0);
            g.fillRect(0, 0, width + 1, dy + headerHeight);
            g.setColor(0, 0, 0);
            g.setFont(headerFontLocal);
            g.drawString(title, width / 2, 2, 17);
            g.drawLine(0, dy + headerHeight, width, dy + headerHeight);
        } else {
            // Partial redraw: with lastSelected 2 and selected 3, start goes from 2 to 1 and end
            // becomes 4, so rows 1 to 3 are drawn again. Row i sits at y + (itemSpacing + dy) * (i
            // + 1); the +1 leaves room for the title.
            start = Math.min(lastSelected, selected);
            end = Math.max(lastSelected, selected) + 1;
            if (lastSelected < selected && start > 0) start--;
            if (lastSelected > selected && end < itemCount) end++;
            g.fillRect(0, y + (itemSpacing + dy) * (start + 1),
                    width + 1, dy * (Math.abs(lastSelected - selected) + 1));
        }
        g.setFont(font);
        for (int i = start; i < end; i++) {
            g.setColor(0, 0, 255);
            if (i == selected) {
                g.fillRect(0, y + (itemSpacing + dy) * (i + 1), width + 1, dy);
                g.setColor(255, 255, 255);
            } else {
                g.setColor(0, 0, 0);
            }
            g.drawString(items[i], 0, y + 1 + (itemSpacing + dy) * (i + 1), 20);
        }
    }

    void handleKey(int keyCode) {
        // lastSelected must be saved here, before moving, for paint's partial redraw. At either
        // end the selection stays put, so it never wraps around.
        lastSelected = selected;
        if (keyCode == -1 || keyCode == 50) {
            // up
            if (selected > 0) selected--;
        } else if (keyCode == -2 || keyCode == 56) {
            // down
            if (selected < itemCount - 1) selected++;
        }
    }

    static {
        itemFont = Font.getFont(64, 1, 8);
        headerFont = Font.getFont(64, 1, 8);
        plainFont = Font.getFont(64, 1, 0);
    }
}
