/*
 * A text button sized from its label and the theme padding. drawSelf paints the background and a
 * border that changes while pressed, paint draws the label in the theme text color, and tick
 * reports a FIRE press to the listener with action 0.
 */
package deit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Button extends Component {

    public String text;

    public Button() {
        text = "";
        // The padding is copied before setStyle, so setStyle's size recalculation already includes
        // it.
        padding.copyFrom(Theme.padding);
        setStyle(Theme.fontStyle);
    }

    public Button(String text) {
        this.text = text;
        setStyle(Theme.fontStyle);
        padding.copyFrom(Theme.padding);
        // setStyle ran before the padding was copied, so the size is computed again to include the
        // padding.
        setHeight(0, 0);
        setWidth(0, 0);
    }

    public final void setStyle(TextFont value) {
        // Size depends on the font's metrics, so changing the style always recomputes width and
        // height, with no limits.
        style = value;
        setHeight(0, 0);
        setWidth(0, 0);
    }

    public final void drawSelf(Graphics g) {
        Engine.clipToViewport(g);

        // Fixed buttons skip the background fill and only get the border.
        if (!fixed) {
            g.setColor(Theme.fillColor);
            Engine.fillPanel(g, left, top, width, height);
        }

        if (isPressed() == true) {
            g.setColor(Theme.selectionColor);
            Engine.fillPanel(g, left, top, width, height);
            g.setColor(Theme.focusColor);
            Engine.drawBorder(g, left, top, width, height);
        } else {
            g.setColor(Theme.borderColor);
            Engine.drawBorder(g, left, top, width, height);
        }
    }

    public final void paint(Graphics g) {
        resetClip();
        g.setColor(Theme.textColor);
        style.drawText(g, text, left, top);
        Engine.setViewport(bounds);
    }

    public final void tick() {
        // consumeKey clears the key, so one FIRE press reaches the listener once even if tick runs
        // again before the key is released.
        if (Engine.consumeKey(Canvas.FIRE) == true) {
            notifyAction();
        }
    }

    public final void notifyAction() {
        if (listener != null) {
            listener.onAction(this, (byte) 0);
        }
    }

    /**
     * A limit of 0 or less means unbounded; the maximum is applied first, so hmin wins when it
     * exceeds hmax. E.g. font height 12 plus vertical padding 2 gives 14, which hmax 10 cuts to
     * 10.
     */
    public final void setHeight(int hmin, int hmax) {
        // The padding rect's width and height fields serve as vertical padding here, and its x and
        // y as horizontal padding in setWidth.
        height = style.getHeight() + padding.width + padding.height;
        if (hmax > 0 && height > hmax) {
            height = hmax;
        }
        if (hmin > 0 && height < hmin) {
            height = hmin;
        }
    }

    public final void setWidth(int wmin, int wmax) {
        width = style.textWidth(text) + padding.x + padding.y;
        if (wmax > 0 && width > wmax) {
            width = wmax;
        }
        if (wmin > 0 && width < wmin) {
            width = wmin;
        }
    }
}
