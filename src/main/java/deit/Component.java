/*
 * Base of the UI tree: a rectangle with padding, a parent, a listener and a text style. render
 * turns the relative position into screen coordinates. It then draws the frame through drawSelf
 * and the padded interior through paint, each under a clip and engine viewport, and restores
 * position and viewport afterwards. Subclasses size themselves through setWidth and setHeight and
 * can read the last screen rectangle from the saved fields.
 */
package deit;

import javax.microedition.lcdui.Graphics;

public class Component extends Bounds {
   Component parent = null;
   public int hAlign = 0;
   public int vAlign = 0;
   public boolean hidden = false;
   public int extraX = 0;
   public int extraY = 0;
   ActionListener listener = null;
   protected boolean pressed = false;
   public boolean visible = true;
   public TextFont style = new TextFont();
   public Rect padding = new Rect(1, 1, 1, 1);
   public boolean fixed = false;
   public boolean enabled = true;
   public Rect bounds = new Rect();
   public Rect clip = new Rect();
   public boolean ignoreClip = false;
   /**
    * Screen rectangle from the last render, before padding; ScrollMenu places its dropdown from
    * these.
    */
   int savedX;
   int savedY;
   int savedH;
   int savedW;

   public Component() {
   }

   /**
    * Shares the parent's style object instead of the default new one.
    */
   public Component(Component parent) {
      this.parent = parent;
      if (parent != null) {
         this.style = parent.style;
      }

   }

   public final void setParent(Component parent) {
      this.parent = parent;
   }

   public void paint(Graphics g) {
   }

   public final void render(Graphics parentGraphics, int viewportX, int viewportY) {
      int savedBoundsX = this.left;
      int savedBoundsY = this.top;
      int savedWidth = this.width;
      int savedHeight = this.height;
      // viewportX and viewportY are the parent's origin, so left and top hold screen coordinates
      // for this call only.
      this.left += viewportX;
      this.top += viewportY;
      this.savedX = this.left;
      this.savedY = this.top;
      this.savedW = this.width;
      this.savedH = this.height;
      Engine.saveViewport();
      this.clip.set(this.left, this.top, this.width, this.height);
      // Children are clipped to the inner area the parent set during its own render, unless
      // ignoreClip lets them spill out, as ScrollMenu's dropdown does.
      if (this.parent != null && !this.ignoreClip) {
         Engine.setViewport(this.parent.clip);
      } else {
         Engine.setViewport(this.clip);
      }

      Engine.clipToRect(parentGraphics, this.clip);
      this.drawSelf(parentGraphics);
      // padding is read as left x, top width, right y, bottom height; the default 1,1,1,1 turns a
      // 20x10 frame into an 18x8 interior at +1,+1.
      this.left += this.padding.x;
      this.top += this.padding.width;
      this.width -= this.padding.y + this.padding.x;
      this.height -= this.padding.width + this.padding.height;
      this.clip.set(this.left, this.top, this.width, this.height);
      if (this.parent != null && !this.ignoreClip) {
         Engine.setViewport(this.parent.clip);
      } else {
         Engine.setViewport(this.clip);
      }

      Engine.clipToRect(parentGraphics, this.clip);
      this.paint(parentGraphics);
      this.left = savedBoundsX;
      this.top = savedBoundsY;
      this.width = savedWidth;
      this.height = savedHeight;
      Engine.restoreViewport();
   }

   public void drawSelf(Graphics g) {
   }

   public void tick() {
   }

   public final void resetClip() {
      // The current viewport is saved into bounds so the caller can put it back with
      // Engine.setViewport(bounds); the new viewport is this rectangle cut to the old one.
      this.bounds.copyFrom(Engine.viewport);
      this.clip.set(this.left, this.top, this.width, this.height);
      this.clip.clip(Engine.viewport);
      Engine.setViewport(this.clip);
   }

   /**
    * Same as resetClip but with the given rectangle instead of this component's own.
    */
   public final void setBounds(int boundsX, int boundsY, int width, int height) {
      this.bounds.copyFrom(Engine.viewport);
      this.clip.set(boundsX, boundsY, width, height);
      this.clip.clip(Engine.viewport);
      Engine.setViewport(this.clip);
   }

   public final void setListener(ActionListener listener) {
      this.listener = listener;
   }

   public boolean isPressed() {
      return this.pressed;
   }

   public void press() {
      this.pressed = true;
   }

   public void release() {
      this.pressed = false;
   }

   /**
    * Base sizing ignores the minimum and takes the maximum as given.
    */
   public void setHeight(int minHeight, int maxHeight) {
      this.height = maxHeight;
   }

   public void setWidth(int minWidth, int maxWidth) {
      this.width = maxWidth;
   }

   public void setStyle(TextFont style) {
      this.style = style;
   }
}
