/*
 * Draws text with an optional one-pixel outline: the string is painted four times at offsets of
 * one pixel in shadowColor, then once in fillColor, and the caller's color is restored afterwards.
 * With the outline enabled, reported width and height each grow by 2 to cover it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class OutlinedFont {
    Font font;
    boolean shadow;

    private int fillColor;
    private int shadowColor;

    public OutlinedFont(final Font font, final int fillColor, final int shadowColor) {
        this.font = font;
        this.fillColor = fillColor;
        this.shadowColor = shadowColor;
        // A shadowColor of -1 turns the outline off.
        this.shadow = (shadowColor != -1);
    }

    public final int stringWidth(final String string) {
        return font.stringWidth(string) + (this.shadow ? 2 : 0);
    }

    public final int getHeight() {
        return font.getHeight() + (this.shadow ? 2 : 0);
    }

    public final void drawString(final Graphics g, final String string, int x, int y, final int anchor) {
        g.setFont(font);
        final int color = g.getColor();
        if (this.shadow) {
            // Shifting the anchor point one pixel inward keeps the outline inside the box that
            // stringWidth and getHeight report. A LEFT anchor at x = 10 puts the fill at 11 and
            // the outline between 10 and 12; centered anchors are not shifted.
            if ((anchor & Graphics.LEFT) != 0) {
                x++;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                x--;
            }

            if ((anchor & Graphics.TOP) != 0) {
                y++;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                y--;
            }
            g.setColor(shadowColor);
            g.drawString(string, x, y - 1, anchor);
            g.drawString(string, x - 1, y, anchor);
            g.drawString(string, x + 1, y, anchor);
            g.drawString(string, x, y + 1, anchor);
        }
        g.setColor(fillColor);
        g.drawString(string, x, y, anchor);
        // Only the color is restored; the graphics font stays set to this font.
        g.setColor(color);
    }
}
