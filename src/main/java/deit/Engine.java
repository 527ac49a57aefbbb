/*
 * Static drawing, clipping and key-state helpers shared by the whole program. A viewport rect
 * bounds all drawing: clipTo intersects a requested area with it before setting the Graphics clip,
 * and drawTile trims each tile against it as well. Tiles come from packed entries in
 * ResourceLoader.offsets that give a tile's position and size inside an atlas image chosen through
 * ResourceLoader.types, and drawText lays out bitmap-font glyphs as such tiles. Keys live in four
 * slots filled by pressKey, emptied by releaseKey, consumeKey or clearKeys and read by isKeyDown;
 * init sets the screen size, the viewport and empty slots.
 */
package deit;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class Engine {

    /**
     * Set by setApp; Main passes the Constants singleton.
     */
    public static Constants app;
    public static MIDlet midlet;
    /**
     * Defaults until init replaces them with the canvas size.
     */
    public static int screenWidth = 101;
    public static int screenHeight = 80;
    public static Rect viewport = new Rect(0, 0, 0, 0);
    /**
     * Full-screen viewport recorded by init.
     */
    private static Rect defaultViewport = new Rect(0, 0, 0, 0);
    public static Random random = new Random();
    /**
     * A single saved slot: a second saveViewport before restoreViewport overwrites the first.
     */
    private static Rect savedViewport = new Rect(0, 0, 0, 0);
    /**
     * Reused by clipTo so clipping allocates nothing per call.
     */
    private static Rect scratchRect = new Rect();

    public static void saveViewport() {
        savedViewport.copyFrom(viewport);
    }

    public static void restoreViewport() {
        viewport.copyFrom(savedViewport);
    }

    public static void setViewportSize(int x, int y, int width, int height) {
        viewport.set(0, 0, width, height);
    }

    public static void setViewport(Rect value) {
        viewport.copyFrom(value);
    }

    /**
     * The clip becomes the requested area intersected with the viewport, so nothing drawn
     * afterwards can spill outside the viewport.
     */
    public static void clipTo(Graphics graphics, int x, int y, int width,
            int height) {
        scratchRect.set(x, y, width, height);
        scratchRect.clip(viewport);
        graphics.setClip(scratchRect.x, scratchRect.y, scratchRect.width,
                scratchRect.height);
    }

    public static void clipToRect(Graphics graphics, Rect rect) {
        rect.clip(viewport);
        graphics.setClip(rect.x, rect.y, rect.width, rect.height);
    }

    public static void clipToViewport(Graphics graphics) {
        clipTo(graphics, viewport.x, viewport.y, viewport.width, viewport.height);
    }

    /**
     * Also widens the viewport to the whole screen, so later clipping against it is unrestricted
     * until setViewport narrows it again.
     */
    public static void resetClip(Graphics graphics) {
        viewport.set(0, 0, screenWidth, screenHeight);
        clipTo(graphics, 0, 0, screenWidth, screenHeight);
    }

    public static int getScreenWidth() {
        return Engine.screenWidth;
    }

    public static int getScreenHeight() {
        return Engine.screenHeight;
    }
    /**
     * Up to four held keys; each nonzero entry is a key code or a raw action value, and 0 marks a
     * free slot.
     */
    private static int[] keyStates = new int[]{0, 0, 0, 0};

    /**
     * A key the canvas maps to a direction or fire is never taken as a soft key; getGameAction may
     * throw for codes it does not know, and then only the fixed code list below decides.
     */
    private static boolean isLeftSoftKey(int keyCode) {
        try {
            int action = GameScreen.getInstance().getGameAction(keyCode);

            if (action == Canvas.UP
                    || action == Canvas.DOWN
                    || action == Canvas.LEFT
                    || action == Canvas.RIGHT
                    || action == Canvas.FIRE) {
                return false;
            }
        } catch (Exception e) {
        }

        if (keyCode == -6 || keyCode == -21 || keyCode == 21
                || keyCode == 105 || keyCode == -202 || keyCode == 112
                || keyCode == 57345) {
            return true;
        }

        return false;
    }

    /**
     * Mirrors isLeftSoftKey with its own code list for the right soft key.
     */
    private static boolean isRightSoftKey(int keyCode) {
        try {
            int action = GameScreen.getInstance().getGameAction(keyCode);

            if (action == Canvas.UP
                    || action == Canvas.DOWN
                    || action == Canvas.LEFT
                    || action == Canvas.RIGHT
                    || action == Canvas.FIRE) {
                return false;
            }
        } catch (Exception e) {
        }

        if (keyCode == -7 || keyCode == -22 || keyCode == 22
                || keyCode == 106 || keyCode == -203 || keyCode == 113
                || keyCode == 57346) {
            return true;
        }

        return false;
    }

    // Game actions are matched via the canvas; -6 and -7 match any left or right soft key.
    public static boolean isKeyDown(int action) {
        // Only reads the slots, so the result stays true on every tick while the key is held;
        // consumeKey is the one-shot form.
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i] != 0) {
                if (action == Canvas.UP
                        || action == Canvas.DOWN
                        || action == Canvas.LEFT
                        || action == Canvas.RIGHT
                        || action == Canvas.FIRE) {
                    try {
                        if (GameScreen.getInstance().getGameAction(keyStates[i]) == action) {
                            return true;
                        }
                    } catch (Exception e) {
                    }
                } else {
                    if (keyStates[i] == action) {
                        return true;
                    }
                }

                if (action == -6
                        && isLeftSoftKey(keyStates[i])) {
                    return true;
                }

                if (action == -7
                        && isRightSoftKey(keyStates[i])) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Uses the same matching as isKeyDown but empties the matching slot, so a press is reported
     * once; a second call returns false unless another slot also matches.
     */
    public static boolean consumeKey(int action) {
        for (int i = 0; i < 4; i++) {
            if (keyStates[i] != 0) {
                if (action == Canvas.UP
                        || action == Canvas.DOWN
                        || action == Canvas.LEFT
                        || action == Canvas.RIGHT
                        || action == Canvas.FIRE) {
                    try {
                        if (GameScreen.getInstance().getGameAction(keyStates[i]) == action) {
                            keyStates[i] = 0;
                            return true;
                        }
                    } catch (Exception e) {
                    }
                } else {
                    if (keyStates[i] == action) {
                        keyStates[i] = 0;
                        return true;
                    }
                }

                if (action == -6
                        && isLeftSoftKey(keyStates[i])) {
                    keyStates[i] = 0;
                    return true;
                }

                if (action == -7
                        && isRightSoftKey(keyStates[i])) {
                    keyStates[i] = 0;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Directions and fire are stored as the canvas key code for that action, so they match through
     * getGameAction like real presses; other values are stored unchanged. Only the first free slot
     * is filled, and the press is dropped when all four are taken.
     */
    public static void pressKey(int action) {
        for (int i = 0; i < 4; i++) {
            if (keyStates[i] == 0) {
                if (action == Canvas.UP
                        || action == Canvas.DOWN
                        || action == Canvas.LEFT
                        || action == Canvas.RIGHT
                        || action == Canvas.FIRE) {
                    keyStates[i] = GameScreen.getInstance().getKeyCode(action);
                } else {
                    keyStates[i] = action;
                }

                return;
            }
        }
    }

    public static void releaseKey(int action) {
        for (int i = 0; i < 4; i++) {
            // Empty slots are tested too; any exception getGameAction throws for them is caught,
            // and only the first matching slot is cleared.
            if (action == Canvas.UP
                    || action == Canvas.DOWN
                    || action == Canvas.LEFT
                    || action == Canvas.RIGHT
                    || action == Canvas.FIRE) {
                try {
                    if (GameScreen.getInstance().getGameAction(keyStates[i]) == action) {
                        keyStates[i] = 0;
                        return;
                    }
                } catch (Exception e) {
                }
            } else {
                if (keyStates[i] == action) {
                    keyStates[i] = 0;
                    return;
                }
            }

            if (action == -6
                    && isLeftSoftKey(keyStates[i])) {
                keyStates[i] = 0;
                return;
            }

            if (action == -7
                    && isRightSoftKey(keyStates[i])) {
                keyStates[i] = 0;
                return;
            }
        }
    }

    public static void clearKeys() {
        for (int i = 0; i < 4; i++) {
            keyStates[i] = 0;
        }
    }
    public static boolean initialized = false;

    /**
     * Must run before drawing so the screen size and viewport match the canvas; it also records
     * the full-screen viewport in defaultViewport and empties all key slots.
     */
    public static void init(MIDlet midlet, int width, int height) {
        System.out.println("-> Engint.init()");
        screenWidth = width;
        screenHeight = height;
        viewport.set(0, 0, screenWidth, screenHeight);
        defaultViewport.copyFrom(viewport);
        Engine.midlet = midlet;
        keyStates = new int[]{0, 0, 0, 0};
    }

    public static void setApp(Constants value) {
        app = value;
    }
    private static Rect imageClip = new Rect();
    private static int drawX;
    private static int drawY;
    private static ResourceImage currentImage;
    private static int currentPacked;

    public static void drawTile(Graphics g, int imgIndex, int x, int y) {
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();
        // Each packed entry holds, from high byte to low, the tile's x and y inside its atlas
        // image, then its width and height; e.g. 0x0A140810 is an 8 by 16 tile at 10, 20.
        currentPacked = ResourceLoader.offsets[imgIndex];
        imageClip.width = currentPacked >> 8 & 255;
        imageClip.height = currentPacked & 255;

        // Tiles wholly outside the viewport are skipped; a tile that only touches an edge still
        // goes on.
        if (x + imageClip.width < viewport.x || y + imageClip.height < viewport.y || x > viewport.x + viewport.width || y > viewport.y + viewport.height) {
            return;
        }

        imageClip.x = currentPacked >>> 24;
        imageClip.y = currentPacked >> 16 & 255;
        // The whole atlas is drawn shifted by the tile's atlas position so that the tile's region
        // lands at x, y; the clip set below hides the rest of the atlas.
        drawX = x - imageClip.x;
        drawY = y - imageClip.y;
        int right = x + imageClip.width;
        int bottom = y + imageClip.height;
        int vpRight = viewport.x + viewport.width;
        int vpBottom = viewport.y + viewport.height;

        // Trimming moves the clip's origin and size but not drawX or drawY, so the visible part
        // stays aligned; e.g. x -3 with viewport.x 0 and tile width 8 gives a 5 pixel wide clip
        // starting at 0.
        if (x < viewport.x) {
            imageClip.width -= viewport.x - x;
            x = viewport.x;
        }

        if (right > vpRight) {
            imageClip.width -= right - vpRight;
        }

        if (y < viewport.y) {
            imageClip.height -= viewport.y - y;
            y = viewport.y;
        }

        if (bottom > vpBottom) {
            imageClip.height -= bottom - vpBottom;
        }

        g.setClip(x, y, imageClip.width, imageClip.height);
        // types maps the tile index to the resource index of its atlas image.
        currentImage = (ResourceImage) ResourceLoader.resources[ResourceLoader.types[imgIndex]];

        try {
            g.drawImage(currentImage.image, drawX, drawY,
                    Graphics.TOP | Graphics.LEFT);
        } catch (IllegalArgumentException e) {
        }

        // Puts back the caller's clip, so drawTile leaves the Graphics clip as it found it.
        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    /**
     * Chars above 848 move down by 848 and all others pass through; e.g. code 900 becomes 52,
     * which then fits the 0 to 255 glyph range used by drawText.
     */
    public static String remapText(String input) {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < input.length(); i++) {
            result.append(input.charAt(i) > 848 ? (char) (input.charAt(i) - 848)
                    : input.charAt(i));
        }

        return result.toString();
    }

    public static void drawText(Graphics g, String text, int x, int y,
            byte fontIndex) {
        BitmapFont font = (BitmapFont) ResourceLoader.resources[fontIndex];
        String remapped = remapText(text);
        // Kept so a newline can return to the left edge.
        int startX = x;

        for (int i = 0; i < remapped.length(); i++) {
            char c = remapped.charAt(i);
            int charCode = 0;

            // A failure for one char skips only that char, and the loop goes on with the next.
            try {
                // The single-byte code (0 to 255) indexes the glyph table; other chars become '?'.
                int ch = c < 256 ? c : '?';
                charCode = font.glyphs[ch];

                // A newline moves down one font line height and back to startX without drawing.
                if (c == '\n') {
                    x = startX;
                    y += font.lineHeight;
                    continue;
                }

                // Spaces and chars with no glyph (-1) advance by the space width plus the spacing
                // without drawing.
                if (c == ' ' || charCode == -1) {
                    x += font.spaceWidth + font.spacing;
                    continue;
                }

                drawTile(g, charCode, x, y);
                // Advances by the glyph tile's width from its packed entry plus the font spacing.
                x += (ResourceLoader.offsets[charCode] >> 8 & 255)
                        + font.spacing;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the width byte of the packed layout described in drawTile; getTileHeight reads the low
     * byte.
     */
    public static int getTileWidth(int imgIndex) {
        return ResourceLoader.offsets[imgIndex] >> 8 & 255;
    }

    public static int getTileHeight(int imgIndex) {
        return ResourceLoader.offsets[imgIndex] & 255;
    }

    /**
     * Draws the four edges without their corner pixels, giving a rounded outline inside the area;
     * e.g. x 0 and width 10 put the top edge from 1 to 8 and the right edge at 9.
     */
    public static void drawBorder(Graphics g, int x, int y, int width,
            int height) {
        width--;
        height--;
        g.drawLine(x + 1, y, x + width - 1, y);
        g.drawLine(x + 1, y + height, x + width - 1, y + height);
        g.drawLine(x, y + 1, x, y + height - 1);
        g.drawLine(x + width, y + 1, x + width, y + height - 1);
    }

    /**
     * Fills the area except its four corner pixels; e.g. w 10 and h 6 draw rows y and y+5 from x+1
     * to x+8 and fill rows y+1 to y+4 fully.
     */
    public static void fillPanel(Graphics g, int x, int y, int w, int h) {
        g.drawLine(x + 1, y, (x + w) - 2, y);
        g.drawLine(x + 1, (y + h) - 1, (x + w) - 2, (y + h) - 1);
        g.fillRect(x, y + 1, w, h - 2);
    }

    /**
     * Steps by (target - value) / divisor, truncated toward zero, and snaps to target once that
     * step's size is at most threshold; e.g. approach(0, 10) gives 3, while approach(8, 10) has
     * step 0 and returns 10.
     */
    public static int approachBy(int value, int target, int divisor,
            int threshold) {
        if (value == target) {
            return value;
        }

        int step;
        return Math.abs(step = (target - value) / divisor) <= threshold ? target
                : value + step;
    }

    /**
     * Covers a third of the gap per call and lands exactly on target once the gap is under 3, in
     * either direction.
     */
    public static int approach(int value, int target) {
        return approachBy(value, target, 3, 0);
    }
}
