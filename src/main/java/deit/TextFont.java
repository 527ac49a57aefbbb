/*
 * Wraps either a system font or a bitmap font resource, chosen at construction, and every method
 * branches on whether font is set. The no-arg constructor uses the medium plain system font; the
 * byte constructor names a BitmapFont by its index in ResourceLoader.resources, which must hold a
 * BitmapFont when it is used.
 */
package deit;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont {

    private Font font;
    public byte fontIndex;

    public TextFont() {
        font = null;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontIndex = -1;
    }

    public TextFont(byte index) {
        font = null;
        fontIndex = index;
    }

    public final int getHeight() {
        if (font != null) {
            return font.getHeight();
        }
        return ((BitmapFont) ResourceLoader.resources[fontIndex]).lineHeight;
    }

    public final int textWidth(String text) {
        if (font != null) {
            return font.stringWidth(text);
        }
        return ((BitmapFont) ResourceLoader.resources[fontIndex]).measure(text);
    }

    public final void drawText(Graphics g, String text, int x, int y) {
        if (font != null) {
            g.setFont(font);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            // Bitmap text is drawn 2 pixels lower than the given y.
            Engine.drawText(g, text, x, y + 2, fontIndex);
        }
    }
}
