/*
 * Edits a decimal number with keypad keys: digits insert at a cursor, '*' or the clear key
 * deletes, '#' adds the decimal point, left and right move the cursor, and Fire toggles the sign
 * (when allowNegative) or ends editing. While typing, the text leads: after each change parseText
 * normalizes it and stores the FixedMath result in value, and release, setValue or formatValue
 * write the text back from value. Behaviour follows two flags: editing (the cursor is shown and
 * keys edit in place) and formatted (text was set from outside, is drawn highlighted and ignores
 * the cursor keys). tick must run every frame to handle keys, blink the cursor and count down the
 * delayed listener notification that each edit schedules.
 */
package deit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class NumericField extends Component
{
    public boolean allowNegative;
    public boolean negative;
    /**
     * Text shown and edited; while editing it may be partial, such as "12.", until release or
     * setValue writes it back from value.
     */
    private String text;
    /**
     * Result of FixedMath.parse on the normalized text, or 0 when parsing throws; refreshed after
     * every edit.
     */
    private long value;
    /**
     * Offset added to the text's x position; paint adjusts it to keep the cursor visible, and
     * release resets it to 0.
     */
    private int scrollX;
    /**
     * Insertion point, an index from 0 to text.length().
     */
    private int cursorPos;
    private int cursorX;
    /**
     * Ticks spent in the current blink phase; the phase flips once the count exceeds its limit, so
     * with 5 each phase lasts six ticks.
     */
    private int blinkTicks;
    private boolean cursorVisible;
    private int blinkOnTicks;
    private int blinkOffTicks;
    private int textColor;
    private int highlightColor;
    private int highlightTextColor;
    /**
     * insertChar counts every character before the '.' against this limit, so a leading '-' takes
     * one of the seven places.
     */
    private int maxIntegerDigits;
    /**
     * Limits typed decimals, sets how far normalizeText pads and is passed to
     * FixedMath.formatFixedTrim.
     */
    private int maxDecimalDigits;
    private boolean readOnly;
    /**
     * Ticks to wait after the last edit before the listener is notified.
     */
    private int repeatDelay;
    private int repeatCounter;
    private boolean repeatPending;
    /**
     * Set by setText and cleared by commitValue, formatValue or any inserted key; while set, the
     * cursor keys do nothing and setWidth measures the text as it is.
     */
    public boolean formatted;
    private boolean editing;

    public NumericField(String text)
    {
        allowNegative = false;
        negative = false;
        value = 0;
        scrollX = 0;
        cursorPos = 0;
        cursorX = 0;
        blinkTicks = 0;
        cursorVisible = true;
        blinkOnTicks = 5;
        blinkOffTicks = blinkOnTicks;
        textColor = Theme.textColor;
        highlightColor = 255;
        highlightTextColor = 16777215;
        maxIntegerDigits = 7;
        maxDecimalDigits = 2;
        readOnly = false;
        repeatDelay = 15;
        repeatCounter = 0;
        repeatPending = false;
        formatted = false;
        editing = false;

        // The defaults above must already be set, because setText parses through normalizeText,
        // which pads to maxDecimalDigits.
        this.setText(text);
        updateColors();
        padding.copyFrom(Theme.padding);
        // setStyle runs updateColors again against the final style.
        this.setStyle(Theme.fontStyle);
    }

    /**
     * Shows the given text unchanged, derives value from it and marks it formatted, so it stays
     * highlighted until a key edits it.
     */
    public final void setText(String text)
    {
        this.text = text;        
        this.cursorPos = 0;
        this.parseText();
        this.cursorPos = 0;
        this.formatted = true;
    }

    /**
     * Clearing formatted makes the next press and release rewrite the text from value and lets the
     * cursor keys work again.
     */
    public final long commitValue()
    {
        this.formatted = false;
        return this.value;
    }

    public final long getValue()
    {
        return this.value;
    }

    public final void setValue(long value)
    {
        this.value = value;
        this.formatValue();
        this.editing = false;
    }

    /**
     * Unlike setText, formatted is left false, so the cursor keys act on the new text.
     */
    public final void formatValue()
    {
        this.text = FixedMath.formatFixedTrim(this.value, this.maxDecimalDigits, false);
        this.cursorPos = 0;
        this.formatted = false;
    }

    /**
     * Normalizing first turns inputs like "", "5" or "." into "0.00", "5.00" and "0.00" before
     * parsing.
     */
    private void parseText()
    {
        try
        {
            this.value = FixedMath.parse(normalizeText(text));
        }
        catch(Exception e)
        {
            this.value = 0;
        }
    }

    public final void setStyle(TextFont style)
    {
        super.setStyle(style);
        this.updateColors();
    }

    /**
     * A positive minHeight is applied after maxHeight, so it wins when the two conflict.
     */
    public final void setHeight(int minHeight, int maxHeight)
    {
        this.height = this.style.getHeight() + this.padding.width + this.padding.height;

        if (maxHeight > 0 && this.height > maxHeight)
        {
            this.height = maxHeight;
        }

        if (minHeight > 0 && this.height < minHeight)
        {
            this.height = minHeight;
        }
    }

    public final void setWidth(int minWidth, int maxWidth)
    {
        // Unformatted text is measured in normalized form so room is kept for padded decimals,
        // e.g. "5" is measured as "5.00".
        this.width = this.style.textWidth(this.formatted ? this.text : normalizeText(this.text)) + this.padding.x + this.padding.y;

        if (maxWidth > 0 && this.width > maxWidth)
        {
            this.width = maxWidth;
        }

        if (minWidth > 0 && this.width < minWidth)
        {
            this.width = minWidth;
        }

        // This floor is applied last, so it overrides maxWidth.
        if (this.width < 30)
        {
            this.width = 30;
        }
    }

    public final void drawSelf(Graphics g)
    {
        // Inside a TableView the background is drawn only while the table is dirty; anywhere else
        // it is drawn on every call.
        if (!(parent instanceof TableView) || ((parent instanceof TableView) && ((TableView)parent).dirty))
        {
            Engine.clipToViewport(g);

            if (this.isPressed())
            {
                g.setColor(Theme.selectionColor);
                Engine.fillPanel(g, this.left, this.top, this.width, this.height);
                g.setColor(Theme.focusColor);
                Engine.drawBorder(g, this.left, this.top, this.width, this.height);
            }
            else
            {
                g.setColor(Theme.fillColor);
                Engine.fillPanel(g, this.left, this.top, this.width, this.height);
                g.setColor(Theme.borderColor);
                Engine.drawBorder(g, this.left, this.top, this.width, this.height);
            }            
        }
    }

    public final void paint(Graphics g)
    {
        this.resetClip();
        int visibleWidth = this.width;
        this.cursorX = this.style.textWidth(this.text.substring(0, this.cursorPos));

        // keep the cursor inside the visible part of the field
        if (this.cursorX + this.scrollX > visibleWidth)
        {
            // With width 60 and cursorX 70, scrollX becomes 60 - 70 - 1 = -11, putting the cursor
            // at x 59, just inside the right edge.
            this.scrollX = visibleWidth - this.cursorX - 1;
        }

        if (this.cursorX + this.scrollX < 0)
        {
            // E.g. cursorX 5 with scrollX -11 gives -6, so scrollX becomes -5 and the cursor sits
            // on the left edge.
            this.scrollX = -this.cursorX;
        }

        int textY = this.top;
        int x = this.left + this.scrollX;

        if (this.isPressed())
        {
            // Pressed but not editing: the whole text is shown selected, so the next digit
            // replaces it.
            if(!editing && !formatted)
            {
                g.setColor(this.highlightColor);
                g.fillRect(x - 1, textY + 1, this.style.textWidth(this.text) + 1, this.style.getHeight() - 2);
                g.setColor(this.highlightTextColor);
                this.style.drawText(g, this.text, x, textY);
            }
            else if(editing && !formatted)
            {
                // While editing, the text is drawn plain and the cursor line blinks at cursorX.
                g.setColor(this.textColor);
                this.style.drawText(g, this.text, x, textY);

                if (this.cursorVisible)
                {
                    Engine.clipToViewport(g);

                    if (this.cursorX == 0)
                    {
                        this.cursorX = this.style.textWidth(this.text.substring(0, this.cursorPos));
                    }

                    g.drawLine(this.left + this.cursorX + this.scrollX, this.top + 1, this.left + this.cursorX + this.scrollX, this.top + (this.height - 1));
                }
            }
            else if(formatted)
            {
                g.setColor(this.highlightColor);
                g.fillRect(x - 1, textY + 1, this.style.textWidth(this.text) + 1, this.style.getHeight() - 2);
                g.setColor(this.highlightTextColor);
                this.style.drawText(g, this.text, x, textY);
            }
        }
        else
        {
            // Not pressed: plain text, no cursor.
            g.setColor(this.textColor);
            this.style.drawText(g, this.text, x, textY);
        }

        // Restores the viewport that clipToViewport narrowed.
        Engine.setViewport(this.bounds);
    }

    /**
     * Advances the blink, fires a due notification, then handles keys in a fixed order, so one
     * Fire press is consumed by at most one branch.
     */
    public final void tick()
    {
        super.tick();
        ++this.blinkTicks;

        if ((this.cursorVisible && this.blinkTicks > this.blinkOnTicks) || (!this.cursorVisible && this.blinkTicks > this.blinkOffTicks))
        {
            this.cursorVisible = !this.cursorVisible;
            this.blinkTicks = 0;
        }

        // The post-decrement tests the old count, so after startRepeat(15) the listener fires on
        // the 16th later tick; each edit restarts the count, so a run of quick edits gives one
        // notification.
        if (this.repeatPending && this.repeatCounter-- <= 0)
        {
            if (this.listener != null)
            {
                this.listener.onAction(this, (byte) 0);
            }

            this.repeatPending = false;
        }

        // '*' or the clear key: delete before the cursor while editing, otherwise clear the text
        if (Engine.consumeKey(Canvas.KEY_STAR) || Engine.consumeKey(-8))
        {
            if (this.editing && !this.formatted)
            {
                if(this.cursorPos > 0)
                {                    
                    // With text "12.5" and cursorPos 3, index 2 is removed, giving "125" with
                    // cursorPos 2.
                    this.text = this.text.substring(0, this.cursorPos - 1) +
                            ((this.cursorPos != this.text.length()) ? this.text.substring(this.cursorPos, this.text.length()) : "");
                    this.cursorPos--;

                    this.editing = true;
                    this.parseText();
                    this.startRepeat(this.repeatDelay);
                }
            }
            else
            {
                // The empty text parses as "0.00", and editing starts so the next digits build a
                // new number.
                this.text = "";
                this.editing = true;
                this.parseText();
                this.cursorPos = 0;
                this.startRepeat(this.repeatDelay);
            }
        }            

        if (Engine.consumeKey(Canvas.KEY_NUM1))
        {
            // insertChar decides whether the digit fits the limits.
            insertChar(cursorPos, '1');
        }

        if (Engine.consumeKey(Canvas.KEY_NUM2))
        {
            insertChar(cursorPos, '2');
        }

        if (Engine.consumeKey(Canvas.KEY_NUM3))
        {
            insertChar(cursorPos, '3');
        }

        if (Engine.consumeKey(Canvas.KEY_NUM4))
        {
            insertChar(cursorPos, '4');
        }

        if (Engine.consumeKey(Canvas.KEY_NUM5))
        {
            insertChar(cursorPos, '5');
        }

        if (Engine.consumeKey(Canvas.KEY_NUM6))
        {
            insertChar(cursorPos, '6');
        }

        if (Engine.consumeKey(Canvas.KEY_NUM7))
        {
            insertChar(cursorPos, '7');
        }

        if (Engine.consumeKey(Canvas.KEY_NUM8))
        {
            insertChar(cursorPos, '8');
        }

        if (Engine.consumeKey(Canvas.KEY_NUM9))
        {
            insertChar(cursorPos, '9');
        }

        if (Engine.consumeKey(Canvas.KEY_NUM0))
        {
            insertChar(cursorPos, '0');
        }

        // '#' inserts the decimal point once, or starts a fresh entry with it
        if (Engine.consumeKey(Canvas.KEY_POUND) && (!this.editing || this.text.indexOf(".") == (-1)))
        {            
            // consumeKey runs before the dot check, so '#' is used up even when a dot already
            // exists and nothing is inserted.
            insertChar(cursorPos, '.');
        }

        if (Engine.isKeyDown(Canvas.LEFT) && !this.formatted)
        {
            this.blinkTicks = 0;
            this.cursorVisible = true;

            // The first press after leaving edit mode enters it with the cursor at the start
            // instead of moving.
            if (!this.editing)
            {
                this.cursorPos = 0;
                this.editing = true;
                // Releasing the key makes a held key move the cursor one step per press.
                Engine.releaseKey(Canvas.LEFT);
            }
            else
            {
                --this.cursorPos;

                if (this.cursorPos < 0)
                {
                    // At the start the key is not released, so while it is held it is re-checked
                    // and clamped on each tick.
                    this.cursorPos = 0;
                }
                else
                {
                    Engine.releaseKey(Canvas.LEFT);
                }
            }
        }

        if (Engine.isKeyDown(Canvas.RIGHT) && !this.formatted)
        {
            this.blinkTicks = 0;
            this.cursorVisible = true;

            if (!this.editing)
            {
                // Entering edit mode from the right puts the cursor at the end.
                this.cursorPos = this.text.length();
                this.editing = true;
                Engine.releaseKey(Canvas.RIGHT);
            }
            else
            {
                ++this.cursorPos;

                if (cursorPos > text.length())
                {
                    this.cursorPos = this.text.length();
                }
                else
                {
                    Engine.releaseKey(Canvas.RIGHT);
                }
            }
        }

        // Fire toggles the sign when not editing, and ends editing otherwise
        if ((!this.editing && (this.allowNegative && Engine.consumeKey(Canvas.FIRE)) && this.allowNegative) 
                && this.text.length() != 0)
        {
            if (this.text.charAt(0) == '-')
            {
                this.text = this.text.substring(1, this.text.length());
            }
            else
            {
                this.text = "-" + this.text;
            }

            // The sign change is reparsed at once and, like an edit, schedules the delayed
            // notification.
            this.cursorPos = 0;
            this.parseText();
            this.startRepeat(this.repeatDelay);
        }

        // This runs after the toggle, so one press of Fire either toggles the sign or ends
        // editing, never both.
        if ((this.editing && Engine.consumeKey(Canvas.FIRE)))
        {
            // Ending the edit notifies the listener immediately rather than after the delay.
            editing = false;

            if (this.listener != null)
            {
                this.listener.onAction(this, (byte) 0);
            }
        }
    }

    private void startRepeat(int delay)
    {
        this.repeatCounter = delay;
        this.repeatPending = true;
    }

    /**
     * The first key after leaving edit mode replaces the whole text, keeping a '-' when negative
     * is set, e.g. '7' gives "-7" with cursorPos 2; later keys insert at pos within the digit
     * limits.
     */
    private void insertChar(int pos, char ch)
    {
        this.formatted = false;

        if(!this.editing)
        {
            this.text = (this.negative == true) ? "-" : "";
            this.text = this.text + ch;
            this.cursorPos = 1;

            if(this.negative)
            {
                this.cursorPos++;
            }

            this.editing = true;
        }
        else
        {
            int separatorPos = 0;

            // A position after the dot goes to the fraction: with two decimals, "12.34" rejects
            // any further digit typed past the dot.
            if ((separatorPos = this.text.indexOf('.')) >= 0 && pos > separatorPos )
            {
                if (fractionPart( this.text ).length() < this.maxDecimalDigits )
                {
                    this.text = this.text.substring(0, pos) + ch +
                            ((pos == this.text.length()) ? "" : this.text.substring(pos, this.text.length()));
                    this.cursorPos++;
                }
            }
            else if (integerPart( this.text).length() < this.maxIntegerDigits || ch == '.')
            {
                // Before the dot, or with no dot, digits count against maxIntegerDigits, but '.'
                // skips that limit.
                this.text = this.text.substring(0, pos) + ch +
                        ((pos == this.text.length()) ? "" : this.text.substring(pos, this.text.length()));
                this.cursorPos++;
            }

        }

        // A rejected key also reaches here, so it still reparses and restarts the delayed
        // notification.
        this.editing = true;
        this.parseText();
        this.startRepeat(this.repeatDelay);
    }

    public final void press()
    {
        super.press();

        // Unformatted text leaves edit mode on press, so the first digit replaces it; formatted
        // text is left as set.
        if(!formatted)
        {
            this.editing = false;
            parseText();
        }
    }

    public final void release()
    {
        super.release();
        this.scrollX = 0;

        // Partial input such as "12." is replaced by value formatted with maxDecimalDigits, and
        // the cursor goes to the end.
        if(!this.formatted)
        {
            this.editing = false;
            this.text = FixedMath.formatFixedTrim(this.value, this.maxDecimalDigits, false);
            this.cursorPos = this.text.length();
        }

        // A pending notification is sent now instead of waiting for tick.
        if (this.repeatPending)
        {
            this.repeatPending = false;
            this.repeatCounter = 0;

            if (this.listener != null)
            {
                this.listener.onAction(this, (byte) 0);
            }
        }
    }

    /**
     * Examples: "" gives "0.00", "5" gives "5." then "5.00", ".5" gives "0.5" then "0.50"; a
     * fraction already longer than maxDecimalDigits is left as it is.
     */
    private String normalizeText(String text)
    {
        if (text.length() == 0)
        {
            text = "0.00";
        }

        if (text.indexOf('.') < 0)
        {
            text = text + ".";
        }

        if (integerPart(text).length() == 0)
        {
            text = "0" + text;
        }

        for (; fractionPart(text).length() < this.maxDecimalDigits; text = text + "0")
        {
            ;
        }

        return text;
    }

    /**
     * Everything before the first '.', including any '-', or the whole text when there is no dot.
     */
    private static String integerPart(String text)
    {
        int separatorPos = 0;

        if ((separatorPos = text.indexOf('.'))  >= 0)
        {
            return text.substring(0, separatorPos);
        }
        else
        {
            return text;
        }
    }

    /**
     * Everything after the first '.', or "" when there is none.
     */
    private static String fractionPart(String text)
    {
        int separatorPos = 0;

        if ((separatorPos = text.indexOf('.')) >= 0)
        {
            return text.substring(separatorPos + 1, text.length());
        }
        else
        {
            return "";
        }
    }

    /**
     * Font index -1 gets the constructor's highlight pair; any other font gets a different fill
     * and keeps the normal text color for highlighted text.
     */
    private void updateColors()
    {
        if (this.style.fontIndex == -1)
        {
            this.highlightColor = 255;
            this.highlightTextColor = 16777215;
        }
        else
        {
            this.highlightColor = 12303291;
            this.highlightTextColor = this.textColor;
        }
    }
}
