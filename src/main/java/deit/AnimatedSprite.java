/*
 * Draws one frame of a sprite whose frames come from a SpriteResource, positioned at the inherited
 * left and top. The array frames[sequence][frame] skips element 0; each later element packs a tile
 * index and a signed x and y offset, and each is drawn through Engine.drawTile. draw does nothing
 * until the resource reports it is loaded.
 */
package deit;

import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Bounds {

    public SpriteResource frameSet;
    public int sequence;
    public int frame;
    public int counter;
    public boolean needsRebuild;
    private Tag owner;
    private int spare;
    public boolean looping;
    public int[] cachedPixels;
    private int flags;

    public AnimatedSprite() {
        frameSet = null;
        sequence = 0;
        frame = 0;
        counter = 0;
        needsRebuild = false;
        owner = null;
        spare = 0;
        looping = true;
        cachedPixels = null;
        flags = 0;
    }

    /**
     * Takes the frame set from the resource table at the given index; sequence keeps its default
     * of 0.
     */
    public AnimatedSprite(byte resourceIndex) {
        frame = 0;
        counter = 0;
        needsRebuild = false;
        owner = null;
        looping = true;
        cachedPixels = null;
        frameSet = (SpriteResource) ResourceLoader.resources[resourceIndex];
    }

    public final void reset() {
        cachedPixels = null;
        frame = 0;
        needsRebuild = true;
    }
    /**
     * Scratch values for draw, shared as statics by every sprite.
     */
    private static int packedFrame;
    private static int imageIndex;
    private static int offsetX;
    private static int offsetY;
    private static int lastIndex;

    public final void draw(Graphics graphics) {
        if (!frameSet.isLoaded()) {
            return;
        }
        // Only elements 1 to length-1 hold tiles, so the loop runs length-1 times and reads i + 1.
        lastIndex = frameSet.frames[sequence][frame].length - 1;

        for (int i = 0; i < lastIndex; i++) {
            packedFrame = frameSet.frames[sequence][frame][i + 1];
            // Bits 16 to 31 give the tile, bits 8 to 15 x and bits 0 to 7 y; e.g. 0x00050AF6 gives
            // tile 5, x 10 and y 246, which the next lines turn into -10.
            imageIndex = packedFrame >> 16 & 0xffff;
            offsetX = packedFrame >> 8 & 0xff;
            offsetY = packedFrame & 0xff;
            offsetX += offsetX > 128 ? -256 : 0;
            offsetY += offsetY > 128 ? -256 : 0;
            Engine.drawTile(graphics, imageIndex, left + offsetX, top + offsetY);
        }
    }
}
