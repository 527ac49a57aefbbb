/*
 * Scrolls a TextItem's lines vertically with UP and DOWN, using a velocity that builds while a key
 * is held and eases back to zero after release; paint shifts the text by the offset.
 */
package deit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScrollPanel extends TextItem {

    private int scrollOffset = 0;
    private int scrollVelocity = 0;

    public final void tick() {
        if (Engine.isKeyDown(Canvas.DOWN)) {
            // Speed grows by 1 per tick while a key is held, up to 8 pixels per tick either way,
            // and drops by 1 per tick toward 0 once no key is held.
            if (scrollVelocity < 8) {
                scrollVelocity++;
            }
        } else if (Engine.isKeyDown(Canvas.UP)) {
            if (scrollVelocity > -8) {
                scrollVelocity--;
            }
        } else if (scrollVelocity < 0) {
            scrollVelocity++;
        } else if (scrollVelocity > 0) {
            scrollVelocity--;
        }

        scrollOffset += scrollVelocity;
        // Caps the offset so the last line cannot rise above the inner bottom; e.g. 10 lines of 12
        // pixels in an inner height of 50 cap it at 70, and text shorter than the inner height
        // ends at 0 below.
        if (-scrollOffset + style.getHeight() * items.size() < height
                - (padding.width + padding.height)) {
            scrollOffset = style.getHeight() * items.size()
                    - (height - (padding.width + padding.height));
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    public final void paint(Graphics g) {
        int save = top;

        // The shift is temporary; top is restored so layout sees the real position.
        top -= scrollOffset;
        super.paint(g);
        top = save;
    }

    public final void wrapText(int wmax) {
        // New text always starts scrolled to the top.
        super.wrapText(wmax);
        scrollOffset = 0;
    }
}
