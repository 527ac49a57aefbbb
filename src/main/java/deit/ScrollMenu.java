/*
 * Drop-down selector built on a TableView: it shows the chosen text with an arrow box and reads
 * keys on each tick to open, close or cancel its list. The list is placed under the control's last
 * rendered rectangle and shifted back onto the screen if it would overflow. When closing ends, the
 * selected cell's text is copied in and the listener gets event 0. On cancel, the selection from
 * opening is restored and the listener gets event 1. While the list is not closed, the engine's
 * keys are cleared every tick.
 */
package deit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A drop-down selector: shows the current choice as text with an arrow box on the right, and on
 * Fire animates a TableView open below itself by growing its height one tick at a time.
 */
public final class ScrollMenu extends Component {
   // 0 closed, 1 open, 2 opening, 3 closing
   private int state = 0;
   /**
    * List shown when open; null until setItems, setGrid or setMenu, and tick does nothing without
    * it.
    */
   public TableView menu = null;
   public String text;
   /**
    * Current dropdown height minus one, moving between 0 and maxTicks.
    */
   private int ticks = 0;
   private int maxTicks = 20;
   /**
    * When true, readSelectedText keeps the text given to setText; selectRow clears it.
    */
   public boolean dirty = false;
   /**
    * Set when the close came from key -7; decides which event the listener gets when closing ends.
    */
   private boolean cancelled = false;
   /**
    * Animation step is 2 on large screens, otherwise 1.
    */
   private boolean fastAnimation = true;
   /**
    * Selection when the list was opened, restored on a cancelled close; -1 before any open.
    */
   private int savedRow = -1;
   private int savedCol = -1;
   /**
    * Screen position of the dropdown, computed by layoutItems.
    */
   private int drawX;
   private int drawY;

   public ScrollMenu() {
      this.padding.copyFrom(Theme.padding);
      this.fastAnimation = Theme.isLargeScreen();
      this.selectRow(0);
   }

   public final void setText(String text) {
      this.text = text;
      this.dirty = true;
   }

   /**
    * Selects the given row in the menu and copies that row's text into this control; does
    * nothing without a menu.
    */
   public final void selectRow(int row) {
      if (this.menu != null) {
         this.dirty = false;
         this.menu.selectRow(row);
         this.readSelectedText();
      }

   }

   /**
    * Selects the first row of the menu, leaving this control's text as it is, and presses the
    * control so that it gets its ticks.
    */
   public final void resetSelection() {
      if (this.menu != null) {
         this.menu.selectRow(0);
      }

      this.press();
   }

   public final void close() {
      this.release();
   }

   /**
    * One row per item with one text cell each; this list is drawn without lines or border.
    */
   public final void setItems(String[] items) {
      this.menu = new TableView(this);
      Grid grid = new Grid();

      for(int row = 0; row < items.length; ++row) {
         grid.addRow().add(new TextItem(items[row]));
      }

      this.menu.setStyle(this.style);
      this.menu.setCells(grid.buildGrid());
      this.menu.wrapCols = true;
      this.menu.wrapRows = true;
      // Layout runs before selectRow so the selection is made on sized cells, and again after the
      // flags change since they can alter the size.
      this.layoutItems();
      this.selectRow(0);
      this.menu.drawColLines = false;
      this.menu.drawRowLines = false;
      this.menu.drawOuterBorder = false;
      this.menu.ignoreClip = true;
      this.menu.wrapCols = true;
      this.menu.wrapRows = true;
      this.layoutItems();
   }

   /**
    * Null entries are left out, so a row may hold fewer than cols cells; strings needs at least
    * rows rows of cols entries.
    */
   public final void setGrid(String[][] strings, int rows, int cols) {
      this.menu = new TableView(this);
      Grid grid = new Grid();

      for(int row = 0; row < rows; ++row) {
         ComponentRow cell = grid.addRow();

         for(int col = 0; col < cols; ++col) {
            if (strings[row][col] != null) {
               cell.add(new TextItem(strings[row][col]));
            }
         }
      }

      this.menu.setStyle(this.style);
      this.menu.setCells(grid.buildGrid());
      this.layoutItems();
      this.selectRow(0);
      this.menu.drawColLines = true;
      this.menu.drawRowLines = true;
      this.menu.drawOuterBorder = true;
      this.menu.ignoreClip = true;
      this.menu.wrapCols = true;
      this.menu.wrapRows = true;
      this.layoutItems();
   }

   public final void setMenu(TableView menu) {
      this.menu = menu;
      if (this.menu != null) {
         // Position 0,0 because render adds drawX and drawY as the origin.
         this.menu.setPosition(0, 0);
         this.selectRow(0);
         this.menu.drawColLines = true;
         this.menu.drawRowLines = true;
         this.menu.drawOuterBorder = true;
         this.menu.ignoreClip = true;
         this.menu.wrapCols = true;
         this.menu.wrapRows = true;
         this.layoutItems();
      }

   }

   public final void setStyle(TextFont style) {
      super.setStyle(style);
      if (this.menu != null) {
         this.menu.setStyle(style);
      }

   }

   /**
    * One line of text plus top and bottom padding; setWidth reads height for the arrow box, so
    * setHeight must run first.
    */
   public final void setHeight(int minHeight, int maxHeight) {
      this.height = this.style.getHeight() + this.padding.width + this.padding.height;
      if (maxHeight > 0 && this.height > maxHeight) {
         this.height = maxHeight;
      }

      if (minHeight > 0 && this.height < minHeight) {
         this.height = minHeight;
      }

   }

   public final void setWidth(int minWidth, int maxWidth) {
      // The square arrow box is height wide: text 40, padding 2 and 2, height 14 gives 58.
      this.width = this.style.textWidth(this.text) + this.padding.x + this.padding.y + this.height;
      if (maxWidth > 0 && this.width > maxWidth) {
         this.width = maxWidth;
      }

      if (minWidth > 0 && this.width < minWidth) {
         this.width = minWidth;
      }

   }

   public final void paint(Graphics g) {
      switch(this.state) {
      case 1:
         this.drawContent(g);
         this.menu.render(g, this.drawX, this.drawY);
         return;
      case 0:
         this.drawContent(g);
         return;
      // While animating, the graphics are clipped to the viewport before the list is drawn; when
      // fully open they are not.
      case 2:
      case 3:
         this.drawContent(g);
         Engine.clipToViewport(g);
         this.menu.render(g, this.drawX, this.drawY);
      default:
      }
   }

   public final void tick() {
      if (this.menu == null) {
         return;
      }

      // While open, the list gets its tick before keys are read here, so its own key handling
      // comes first.
      if (this.state == 1 && this.menu != null) {
         this.menu.tick();
      }

      // Fire toggles the menu; pressing it mid-animation reverses direction and keeps the current
      // ticks, so the motion turns around smoothly.
      if (Engine.consumeKey(Canvas.FIRE)) {
         this.menu.resetScrollY();
         if (this.state == 0) {
            this.open();
         } else if (this.state == 1) {
            this.state = 3;
         } else if (this.state == 3) {
            this.state = 2;
            // Reopening drops a pending cancel, so the close that follows commits.
            this.cancelled = false;
         } else if (this.state == 2) {
            this.state = 3;
         }
      }

      // Key -6 closes and commits the selection, as Fire does.
      if (this.state == 1 && Engine.isKeyDown(-6)) {
         this.state = 3;
         Engine.releaseKey(-6);
      }

      // Key -7 closes and cancels.
      if (this.state == 1 && Engine.isKeyDown(-7)) {
         this.state = 3;
         this.cancelled = true;
         Engine.releaseKey(-7);
      }

      // Opening ends only when ticks equals maxTicks exactly; layout runs each tick so the list
      // height follows ticks.
      if (this.state == 2) {
         this.ticks = Engine.approachBy(this.ticks, this.maxTicks, this.fastAnimation ? 2 : 1, 1);
         if (this.ticks == this.maxTicks) {
            this.state = 1;
         }

         this.layoutItems();
      }

      if (this.state == 3) {
         this.ticks = Engine.approachBy(this.ticks, 0, this.fastAnimation ? 2 : 1, 1);
         if (this.ticks == 0) {
            this.state = 0;
            // Released once fully closed, undoing the press from open.
            this.menu.release();
            if (!this.cancelled) {
               this.readSelectedText();
               if (this.listener != null) {
                  this.listener.onAction(this, (byte)0);
               }
            } else {
               // cancelled: restore the selection from when the menu was opened
               if (this.menu != null && this.savedCol != -1 && this.savedRow != -1) {
                  this.menu.selectedColumn = this.savedCol;
                  this.menu.selectedRow = this.savedRow;
                  this.menu.resetScrollY();
               }

               if (this.listener != null) {
                  this.listener.onAction(this, (byte)1);
               }
            }

            this.cancelled = false;
         }

         this.layoutItems();
      }

      // In every state but closed, the engine's keys are cleared after handling, so nothing else
      // reacts to them.
      if (this.state != 0) {
         Engine.clearKeys();
      }

   }

   /**
    * Puts the list one pixel above the control's bottom edge so the borders overlap, at a height
    * of at most ticks+1. It is then shifted left or up to fit the screen: drawX 100 with width 50
    * on a 128-wide screen gives 78. It reads the saved rectangle from the last render.
    */
   private void layoutItems() {
      this.drawX = this.savedX;
      this.drawY = this.savedY + this.savedH - 1;
      this.menu.setWidth(0, 0);
      this.menu.setHeight(0, this.ticks + 1);
      if (this.drawX + this.menu.width > Engine.screenWidth) {
         this.drawX += Engine.screenWidth - (this.drawX + this.menu.width);
      }

      if (this.drawY + this.menu.height > Engine.screenHeight) {
         this.drawY += Engine.screenHeight - (this.drawY + this.menu.height);
      }

   }

   public final boolean isOpen() {
      return this.state == 1;
   }

   public final void open() {
      if (this.menu != null) {
         // Sized between 20 and two thirds of the screen: a 160-pixel-high screen allows at most
         // 107.
         this.menu.setWidth(20, Engine.screenWidth - Engine.screenWidth / 3);
         this.menu.setHeight(20, Engine.screenHeight - Engine.screenHeight / 3);
         // The animation runs one tick per pixel of full height (two if fastAnimation), so a 90-pixel menu
         // opens in 90 ticks.
         this.maxTicks = this.menu.height;
         this.layoutItems();
         this.layoutItems();
         this.menu.press();
         this.state = 2;
         // Remembered so a cancelled close can restore it.
         this.savedRow = this.menu.selectedRow;
         this.savedCol = this.menu.selectedColumn;
      }
   }

   public final void readSelectedText() {
      // Only a TextItem cell supplies text; any other cell leaves text unchanged.
      if (!this.dirty && this.menu != null) {
         TableView table = this.menu;
         Component cell = table.cells[table.selectedRow][table.selectedColumn];
         if (cell != null & cell instanceof TextItem) {
            this.text = ((TextItem)cell).text;
         }
      }

   }

   public final void drawSelf(Graphics g) {
      Engine.clipToViewport(g);
      // The full frame is drawn unless the parent is a TableView that is not dirty; then only the
      // arrow box is drawn, and only while pressed.
      if (!(this.parent instanceof TableView) || this.parent instanceof TableView && ((TableView)this.parent).dirty) {
         g.setColor(Theme.fillColor);
         Engine.fillPanel(g, this.left, this.top, this.width, this.height);
         // Pressed draws the selection fill over the base fill, with a focus-coloured border and
         // arrow.
         if (this.isPressed()) {
            g.setColor(Theme.selectionColor);
            Engine.fillPanel(g, this.left, this.top, this.width, this.height);
            g.setColor(Theme.focusColor);
            Engine.drawBorder(g, this.left, this.top, this.width, this.height);
            this.drawArrow(g, Theme.focusColor);
         } else {
            g.setColor(Theme.borderColor);
            Engine.drawBorder(g, this.left, this.top, this.width, this.height);
            this.drawArrow(g, Theme.borderColor);
         }
      } else if (this.isPressed()) {
         this.drawArrow(g, Theme.focusColor);
      }

   }

   /**
    * Square box of side height at the right edge with the arrow tile centred in it: left 0, width
    * 60, height 14 gives a box from 46 with the tile centred at 53.
    */
   private void drawArrow(Graphics g, int color) {
      int x = this.left;
      int y = this.top;
      int size = this.height;
      Engine.clipToViewport(g);
      g.setColor(Theme.fillColor);
      Engine.fillPanel(g, x + this.width - size, y, size, size);
      g.setColor(color);
      Engine.drawBorder(g, x + this.width - size, y, size, size);
      int arrowWidth = Engine.getTileWidth(Theme.arrowTile);
      int arrowHeight = Engine.getTileHeight(Theme.arrowTile);
      Engine.drawTile(g, Theme.arrowTile, x + this.width - size / 2 - arrowWidth / 2, y + size / 2 - arrowHeight / 2);
   }

   private void drawContent(Graphics g) {
      // Unpressed inside a table the text may use the full width; otherwise the arrow box is kept
      // out of the text area.
      if (!this.isPressed() && this.parent instanceof TableView) {
         this.setBounds(this.left, this.top, this.width, this.height);
         Engine.clipTo(g, this.left, this.top, this.width, this.height);
      } else {
         this.setBounds(this.left, this.top, this.width - this.height, this.height);
         Engine.clipTo(g, this.left, this.top, this.width - this.height, this.height);
      }

      g.setColor(Theme.textColor);
      this.style.drawText(g, this.text, this.left, this.top);
      // Puts back the viewport that setBounds saved into bounds.
      Engine.setViewport(this.bounds);
   }
}
