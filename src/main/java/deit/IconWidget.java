/*
 * Component that draws one tile id inside 2-pixel padding and sizes itself to the tile plus
 * padding, where -1 means no icon.
 */
package deit;

import javax.microedition.lcdui.Graphics;

public final class IconWidget extends Component {
   private int iconId = -1;

   public IconWidget(int iconId) {
      this.iconId = iconId;
      this.padding.set(2, 2, 2, 2);
   }

   public final void paint(Graphics g) {
      if (this.iconId != -1) {
         // left and top are already shifted by padding when render calls paint.
         Engine.drawTile(g, this.iconId, this.left, this.top);
      }

   }

   public final void tick() {
   }

   public final void setHeight(int minHeight, int maxHeight) {
      this.height = this.padding.width + this.padding.height;
      if (this.iconId != -1) {
         this.height += Engine.getTileHeight(this.iconId);
      }

      // The minimum is applied last, so it wins: padding 4 plus a 12-pixel tile gives 16, cut to
      // 10 by a max of 10, or raised to 20 by a min of 20.
      if (maxHeight > 0 && this.height > maxHeight) {
         this.height = maxHeight;
      }

      if (minHeight > 0 && this.height < minHeight) {
         this.height = minHeight;
      }

   }

   public final void setWidth(int minWidth, int maxWidth) {
      this.width = this.padding.x + this.padding.y;
      if (this.iconId != -1) {
         this.width += Engine.getTileWidth(this.iconId);
      }

      if (maxWidth > 0 && this.width > maxWidth) {
         this.width = maxWidth;
      }

      if (minWidth > 0 && this.width < minWidth) {
         this.width = minWidth;
      }

   }
}
