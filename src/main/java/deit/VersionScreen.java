/*
 * Scene that lets the user pick a shape and a size from two scroll lists and shows the matching
 * price table plus the data set name. init builds the widgets and selects the first shape. List
 * actions call selectShape and refreshPrices, which read PriceList into the widgets. Update pauses
 * the game screen and starts a PriceUpdater overlay, which takes over update and paint until it
 * reports done; prices are then refreshed once. Soft keys fire the Update and Back buttons.
 */
package deit;

import javax.microedition.lcdui.Graphics;

public final class VersionScreen extends Scene implements ActionListener
{
    private ScrollMenu leftList; 
    private ScrollMenu rightList;
    private TableView listTable;
    private TableView priceTable;
    
    
    private Button backButton;
    private Button updateButton;
    private TextItem dateLabel;

    /**
     * Holds the list table, price table and date label. The two buttons are not among its
     * children, so paint renders them separately and update fires them from soft keys.
     */
    private FocusGroup scene;	
    
    private PriceUpdater overlay = new PriceUpdater();

    
    public VersionScreen()
    {
    }
    
    public byte[] getData()
    {
        return new byte[] { Constants.DATA_SHAPES, 0, Constants.DATA_SIZES, Constants.DATA_PRICES, Constants.DATA_DATE };
    }

    public void init()
    {
        overlay.resetAnimation();
        
        leftList = new ScrollMenu();
        rightList = new ScrollMenu();
        
        leftList.setListener(this);
        rightList.setListener(this);

        // The first shape is selected below, so PriceList must return at least one shape or
        // indexing element 0 throws.
        String[] menuElements = PriceList.getInstance().getShapes();
                
        leftList.setItems(menuElements);
        
        leftList.setHeight(0, 0);
        
        leftList.setWidth(0, 0);
     
        // Fills rightList before the table is built, so its height is known at the setHeight call
        // below.
        this.selectShape(menuElements[0]);
        
        listTable = new TableView(new Component[][]{ {leftList, rightList} } );
        listTable.padding.set(0,0,1,1);
        listTable.drawOuterBorder = false;
        listTable.drawRowLines = false;
        listTable.drawColLines = false;
        
        listTable.enabled = false;
        listTable.fixed = true;
        
        listTable.resetColumnAlign(1);
        listTable.resetAllVAlign(1);
        
        listTable.setColumnAlign(0, 0);
        listTable.setColumnAlign(2, 1);
        
        listTable.setPosition(2,2);

        listTable.keepCursorPosition = false;
        listTable.selectionEnabled = false;
        listTable.dirty = true;

        // Zero minimum; maximum of the size list height plus the table's vertical padding.
        listTable.setHeight( 0, rightList.height + listTable.padding.width + listTable.padding.height);        
        // Equal min and max fix the width at the screen width less a 2-pixel margin on each side,
        // matching x = 2.
        listTable.setWidth(Engine.getScreenWidth()-4, Engine.getScreenWidth()-4);
        
        listTable.setListener(this);
        
        updateButton = new Button("Update");
        // Update sits at the bottom-left, 1 pixel above the edge; Back mirrors it at the
        // bottom-right with a 2-pixel side margin.
        updateButton.setPosition(2, Engine.screenHeight - updateButton.height - 1);
        updateButton.setListener(this);
        
        backButton = new Button("Back");
        backButton.setPosition(Engine.screenWidth - backButton.width - 2, Engine.screenHeight - backButton.height - 1);
        backButton.setListener(this);
        
        priceTable = new TableView();
        // Placed just below the list table, 2 pixels under its bottom edge.
        priceTable.setPosition(2, listTable.left + listTable.height + 2);
        priceTable.drawRowLines = false;
        priceTable.setRowWrap(true);
        int center;
        dateLabel = new TextItem("date");
        dateLabel.setHeight(0, 0);
        dateLabel.setWidth(0, 0);
        // Centers the label but keeps it at least 4 pixels right of the Update button's width;
        // e.g. screen 176 and label 100 give 38, raised to 54 when the button is 50 wide.
        if ((center = Engine.screenWidth  / 2 - dateLabel.width / 2) < (updateButton.width + 4))
        {
        	center = updateButton.width + 4;
        }
        dateLabel.setPosition(center, Engine.screenHeight - dateLabel.height - 2);
        dateLabel.visible = false;
        
        // Runs before the FocusGroup is built so the table and label already have their sizes when they
        // become its children.
        this.refreshPrices();
        scene = new FocusGroup();
        scene.setPosition(0, 0);
        scene.setSize(Engine.screenWidth, Engine.screenHeight);
        
        scene.setChildren(new Component[] { listTable, priceTable, dateLabel });
    }

    /**
     * Keeps the current size when possible. It remembers rightList's text, reloads sizes for the
     * shape, selects "1.00-1.49" if listed, then reselects the remembered size if the new list has
     * it, overriding the default. If neither matches, the selection is whatever setItems leaves.
     */
    private void selectShape(String shape)
    {
        String sizeToSelect = null;
        
        if (this.rightList.menu != null
            && this.rightList.menu.getRowCount() > 0)
        {
            sizeToSelect = this.rightList.text;
        }

        String[] items = PriceList.getInstance().getSizes(shape);
        this.rightList.setItems(items);
        this.rightList.setHeight(0, 0);
        this.rightList.setWidth(0, 0);

        // default size
        if (this.rightList.menu != null)
        {
            for (int r = 0; r < this.rightList.menu.getRowCount(); r++)
            {
                Component cell = this.rightList.menu.getCell(r,0);
                if (cell instanceof TextItem)
                {
                    TextItem item = (TextItem)cell;
                    if (item.text.equals("1.00-1.49"))
                    {
                        this.rightList.selectRow(r);
                        break;
                    }
                }
            }
        }

        // keep the previously selected size if the new list has it
        if (sizeToSelect != null
            && this.rightList.menu != null)
        {
            for (int r = 0; r < this.rightList.menu.getRowCount(); r++)
            {
                Component cell = this.rightList.menu.getCell(r,0);
                if (cell instanceof TextItem)
                {
                    TextItem item = (TextItem)cell;
                    if (item.text.equals(sizeToSelect))
                    {
                        this.rightList.selectRow(r);
                        break;
                    }
                }
            }
        }
    }
    
    public void onAction(Component source, byte eventType)
    {
        if (source == updateButton)
        {
            GameScreen.getInstance().setPaused(true);
            overlay.start();
        }

        if (source == backButton)
        {
            GameScreen.getInstance().setNextGameFrame((byte)0);
        }

        // Only event type 0 from the lists is acted on. A shape change reloads the sizes before
        // prices are looked up; a size change only refreshes prices.
        if (source == leftList
            || source == rightList)
        {
            if (eventType == 0)
            {
                if (source == leftList)
                {
                    this.selectShape(this.leftList.text);
                }
                this.refreshPrices();
            }
        }
    }

    /**
     * Looks up the row for the selected shape and size. When none is found, the price table keeps
     * its previous cells, while the list columns and date label are still refreshed.
     */
    private void refreshPrices()
    {
    	 ValueTable prices = null;
         
         
         
         if ((prices = PriceList.getInstance().findRowByShapeAndSize(this.leftList.text, this.rightList.text)) != null)
         {
        	 
        	 Grid grid = new Grid();
             // One grid row per row key and one cell per column key, each value formatted with two
             // decimals.
             for (int i = 0; i < prices.rowKeys.length; i++) 
             {
            	ComponentRow row = grid.addRow();
             	
             	 for (int j = 0; j < prices.colKeys.length; j++)
                 {
				     String str = FixedMath.formatTrimmed(prices.values[i][j], 2);
					 row.add(new TextItem(str));
                 }
             }
             
             
            
        	 // Column keys become the header row and row keys the left header column.
        	 priceTable.setRowHeaders(prices.colKeys);
        	 priceTable.setLeftCellStrings(prices.rowKeys);

             priceTable.setCells(grid.buildGrid());
             
             // Fills down to 2 pixels above the Back button; e.g. screen 208, table top 40 and a
             // button 20 tall give 208 - 40 - 2 - 20 - 2 = 144.
             int height = Engine.getScreenHeight() - priceTable.top - 2 - backButton.height - 2;
             int width = Engine.getScreenWidth() - priceTable.left - 2;
             
             priceTable.setWidth(width, width);
             priceTable.setHeight(height, height);
             
             priceTable.resetColumnAlign(1);
             priceTable.resetAllVAlign(1);
             priceTable.setColumnAlign(0, 0);  
             
             priceTable.resetPosition();
         }
       
         listTable.autoSizeColumnAligned(0);
         listTable.autoSizeColumnAligned(1);

         listTable.autoSizeColumnAligned(0);
         listTable.autoSizeColumnAligned(1);
         
         // The label text changes with the data set, so its width and centered position are
         // recomputed with the same rule as init.
         dateLabel.text = PriceList.getInstance().getDataSetName();
         dateLabel.setWidth(0, 0);
         int center;
         if ((center = Engine.screenWidth  / 2 - dateLabel.width / 2) < (updateButton.width + 4))
         {
         	center = updateButton.width + 4;
         }

         dateLabel.setPosition(center, Engine.screenHeight - dateLabel.height - 2);

    }

    public void update()
    {
    	if (Engine.isKeyDown('1') &&
    	    Engine.isKeyDown('2'))
        {
            // The keys are released while the log is shown, where the canvas doesn't see it.
            Engine.clearKeys();
            GameScreen.getInstance().showLog();
        }

        // While the overlay works it gets each update, and the scene and soft keys are ignored.
        if (!overlay.working)
        {
        	if (this.scene.isPressed())
        	{
        		this.scene.tick();
        	}
			
            
            // Soft keys -6 and -7 trigger Update and Back; returning skips the done check for that
            // frame.
            if (Engine.consumeKey(-6))
            {
            	this.updateButton.notifyAction();
                return;
            }
            else if (Engine.consumeKey(-7))
            {
                this.backButton.notifyAction();
                return;
            }
        }
        else
        {
            overlay.update();
        }

        // Checked on every frame; clearing the flag gives one refresh per finished update. The
        // pause state is then set from Theme.isLargeScreen rather than simply cleared.
        if (overlay.done)
        {
            overlay.done = false;
            GameScreen.getInstance().setPaused(Theme.isLargeScreen());
            this.refreshPrices();
        }
    }
    
    public void paint(Graphics g)
    {
        // The overlay replaces the whole screen while working. Otherwise background, scene and
        // buttons are drawn in that order, so the buttons appear on top.
        if (!overlay.working)
        {
            Engine.resetClip(g);

            g.setColor(Theme.colorBackground);
            g.fillRect(0,0,Engine.screenWidth,Engine.screenHeight);

            scene.paint(g);

            updateButton.render(g,0,0);
            backButton.render(g,0,0);
        }
        else
        {
            overlay.paint(g);
        }
    }
}
