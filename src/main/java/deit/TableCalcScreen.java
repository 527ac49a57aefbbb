/*
 * Runs a stone price calculator in two modes that share one set of field components. In table mode
 * it shows a grid of rows (shape, weight, colour, clarity, discount, price per carat, amount) with
 * a totals row. init restores the grid from table_calc.sav, and key -7 writes it back before
 * leaving. In detail mode it shows one row's fields as a vertical form. The field members point at
 * one row at a time: loadRow rebinds them to a table row, addRow creates a fresh set, and
 * onFieldChanged recomputes whichever row they point at. The static flags tableMode and calcOpen
 * choose the mode and what key -7 does; init reads them, so setTableMode takes effect only if
 * called before init.
 */
package deit;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TableCalcScreen extends Scene implements ActionListener {
    /**
     * True while the table grid is shown; false while the detail form is shown, either as the
     * standalone calculator or opened from the table.
     */
    private static boolean tableMode = false;
    /**
     * True only when the detail form was opened on its own through setTableMode(false); key -7
     * then leaves the screen instead of returning to the table.
     */
    private static boolean calcOpen = true;
    /**
     * Number of blank rows built when no saved table is loaded; a loaded table gets as many rows
     * as the saved array holds.
     */
    private int rowCount = 20;
    /**
     * The price fields of the rows whose price was typed by hand. A row's price is derived from the
     * price list and discount until it is typed, and the discount is then derived from that price.
     */
    private Vector handPrices = new Vector();
    
    private TableView tableList;
    private FocusGroup tableForm;
    
    private TableView detailList;
    private FocusGroup detailForm;
    
    /**
     * The row-number label and fields of the current row. addRow replaces them with new components
     * and loadRow points them at an existing table row, so every method that edits fields works on
     * the row bound last.
     */
    private TextItem shapeLabel;
    private ScrollMenu shapeField;
    private NumericField weightField;
    private ScrollMenu colorField;
    private ScrollMenu clarityField;
    private NumericField discountField;
    private NumericField priceField;
    private TextItem amountLabel;
    private TextItem totalLabel = null;
    private TextItem caratLabel = null;
    private TextItem pricePerCaratLabel = null;
    private Button backButton;
    
    private ScrollMenu menuList;
    /**
     * Picker grids for colour and clarity: the Values arrays list single grades and the Ranges
     * arrays list grouped grades, with null cells as empty slots. onFieldChanged picks one set per
     * row from the price table.
     */
    private String[][] colorValues;
    private String[][] colorRanges;
    private String[][] clarityValues;
    private String[][] clarityRanges;
    /**
     * Menu entries, matched by index 0, 1 and 2 in onAction.
     */
    private String[] menuItems;
    
    private TextFont hintPainter;
    /**
     * Extra distance the table hints sit above the bottom edge: 4 on screens wider than 128
     * pixels, otherwise 2, set in init.
     */
    private int softkeyOffset;
    
    /**
     * Price table found for the current row's shape and weight. It is null when the shape is
     * unset, the weight is empty or findRow returns null, and onFieldChanged sets it before every
     * price lookup.
     */
    private ValueTable gemPriceTable;
    
    /**
     * Key hints drawn at the bottom of the screen; the X fields hold the left edge that centres
     * each table hint, computed once in init.
     */
    private String deleteHint;
    private String deleteHintExt;
    private String selectHint;
    private String starHint;
    private String starAtHint;
    private String atHint;
    private int starHintX;
    private int starAtHintX;
    private int atHintX;
    
    public TableCalcScreen() {
        this.colorValues = new String[][] {
            { "D", "E", "F" }, { "G", "H", null }, { "I", "J", null }, { "K", "L", null }, { "M", "N", null }
        };
        this.colorRanges = new String[][] {
            { "D-F", "G-H" }, { "I-J", "K-L" }, { "M-N", null }
        };
        this.clarityValues = new String[][] {
            { "IF", "VVS1", "VVS2" }, { "VS1", "VS2", null }, { "SI1", "SI2", "SI3" }, { "I1", "I2", "I3" }
        };
        this.clarityRanges = new String[][] {
            { "IF-VVS", "VS", null }, { "SI1", "SI2", "SI3" }, { "I1", "I2", "I3" }
        };
        this.menuItems = new String[] {
            "Stone Calc", "Clear row", "Clear all"
        };
        this.hintPainter = new TextFont((byte)0);
        this.softkeyOffset = 4;
        this.gemPriceTable = null;
        this.deleteHint = "*del #point";
        this.deleteHintExt = "*del #point @-/+";
        this.selectHint = "@ select";
        this.starHint = "*#";
        this.starAtHint = "*#@";
        this.atHint = "@";
        this.starHintX = 0;
        this.starAtHintX = 0;
        this.atHintX = 0;
    }
    
    /**
     * Command bytes for the scene, in the order menu, 0, back.
     */
    public final byte[] getData() {
        return new byte[] {
            Constants.commandMenu, 0, Constants.commandBack
        };
    }
    
    /**
     * Chooses between the table (true) and the standalone calculator (false). calcOpen is always
     * set to the opposite, and both flags are static, so the choice holds for the next init.
     */
    public static void setTableMode(final boolean b) {
        TableCalcScreen.tableMode = b;
        TableCalcScreen.calcOpen = !b;
    }
    
    /**
     * Builds either the table screen or the detail form, as tableMode says. In table mode the rows
     * come from table_calc.sav when it exists and parses; otherwise rowCount blank rows are built.
     * Read and parse errors are logged, not thrown.
     */
    @Override
    public final void init() {
        if (TableCalcScreen.tableMode) {
            // The menu sits at the bottom left and the back button at the bottom right, each 1
            // pixel above the bottom edge.
            this.menuList = new ScrollMenu();
            this.menuList.setItems(this.menuItems);
            this.menuList.setText("Menu");
            this.menuList.setHeight(0, 0);
            this.menuList.setWidth(0, 0);
            this.menuList.setPosition(2, Engine.screenHeight - this.menuList.height - 1);
            this.menuList.setListener(this);
            this.backButton = new Button("Back");
            this.backButton.setPosition(Engine.screenWidth - this.backButton.width - 2, Engine.screenHeight - this.backButton.height - 1);
            this.backButton.setListener(this);
            final Grid cells = new Grid();
            // Column headings for the grid. colHeaders below is the totals row, lined up with
            // these columns: the carat total under Weight, the average price per carat under $/ct
            // and the amount total under Amount.
            final String[] rowHeaders = {
                "N", "Shape", "Weight", "Col", "Clar", "Disc", "$/ct", "Amount"
            };
            this.totalLabel = new TextItem("");
            this.caratLabel = new TextItem("");
            this.pricePerCaratLabel = new TextItem("");
            final Component[] colHeaders = {
                new TextItem("Total:"), new TextItem(""), this.caratLabel, new TextItem(""), new TextItem(""), new TextItem(""), this.pricePerCaratLabel, this.totalLabel
            };
            boolean loadTable = false;
            try {
                StorageHelper.init();
                if (StorageHelper.instance.exists("table_calc.sav")) {
                    this.loadTable(cells, new String(StorageHelper.instance.read("table_calc.sav")));
                    loadTable = true;
                }
            }
            catch (IOException ex) {
                GameScreen.getInstance().logError("table_calc.sav - " + ex);
            }
            catch (JsonException ex2) {
                GameScreen.getInstance().logError("table_calc.sav - " + ex2);
            }
            if (!loadTable) {
                for (int i = 0; i < this.rowCount; ++i) {
                    this.addRow(i + 1);
                    // Each row holds eight cells in the fixed order that loadRow reads back:
                    // number, shape, weight, colour, clarity, discount, $/ct, amount.
                    cells.addRow().add(this.shapeLabel).add(this.shapeField).add(this.weightField).add(this.colorField).add(this.clarityField).add(this.discountField).add(this.priceField).add(this.amountLabel);
                }
            }
            (this.tableList = new TableView()).setPosition(2, 2);
            this.tableList.setRowHeaders(rowHeaders);
            this.tableList.setColHeaders(colHeaders);
            this.tableList.setCells(cells.buildGrid());
            this.tableList.drawRowLines = false;
            // The grid fills the space from its top down to the button row, leaving 2-pixel gaps.
            final int height = Engine.getScreenHeight() - this.tableList.top - 2 - this.backButton.height - 2;
            this.tableList.setWidth(0, Engine.getScreenWidth() - this.tableList.left - 2);
            this.tableList.setHeight(0, height);
            this.tableList.alignColumnWidths(0);
            this.tableList.alignColumnWidths(1);
            this.tableList.alignColumnWidths(2);
            this.tableList.alignColumnWidths(3);
            this.tableList.alignColumnWidths(4);
            this.tableList.alignColumnWidths(5);
            this.tableList.alignColumnWidths(6);
            this.tableList.setRowsFixed(true);
            this.tableList.setColsFixed(true);
            this.tableList.autoSizeColumn(0);
            this.tableList.setRowWrap(true);
            this.tableList.setColWrap(true);
            (this.tableForm = new FocusGroup()).setPosition(0, 0);
            this.tableForm.setSize(Engine.screenWidth, Engine.screenHeight);
            this.tableForm.setChildren(new Component[] {
                this.tableList
            });
            if (this.totalLabel != null) {
                // Fills the totals row from the loaded amounts and weights.
                this.updateTotals();
            }
            // Key hints are centred in the gap between the menu and the back button.
            final int n = this.menuList.left + this.menuList.width + (this.backButton.left - (this.menuList.left + this.menuList.width)) / 2;
            // For example, with the menu at left 2 and width 40 and the back button at left 100,
            // the centre is 42 + (100 - 42) / 2 = 71, so a 10-pixel-wide hint starts at 66.
            this.starHintX = n - this.hintPainter.textWidth(this.starHint) / 2;
            this.starAtHintX = n - this.hintPainter.textWidth(this.starAtHint) / 2;
            this.atHintX = n - this.hintPainter.textWidth(this.atHint) / 2;
            if (Engine.getScreenWidth() > 128) {
                this.softkeyOffset = 4;
            }
            else {
                this.softkeyOffset = 2;
            }
        }
        else {
            this.buildDetailScreen();
        }
    }
    
    /**
     * Lays out the current row's fields as a two-column label and field form. When opened from the
     * table, loadRow has already bound the fields to a table row, so the same components sit in
     * both views and edits show in the grid. Only when no row is bound yet does addRow create a
     * single row numbered 1.
     */
    private void buildDetailScreen() {
        if (this.shapeField == null) {
            this.addRow(1);
        }
        (this.backButton = new Button("Back")).setPosition(Engine.screenWidth - this.backButton.width - 2, Engine.screenHeight - this.backButton.height - 1);
        this.backButton.setListener(this);
        // Seven rows, so index 1 is weight, 4 is discount, 5 is $/ct and 6 is amount; paint picks
        // the hint by these indexes.
        final Component[][] cells = {
            { new TextItem("Shape:"), this.shapeField }, { new TextItem("Weight:"), this.weightField }, { new TextItem("Color:"), this.colorField }, { new TextItem("Clarity:"), this.clarityField }, { new TextItem("Discount:"), this.discountField }, { new TextItem("$/ct:"), this.priceField }, { new TextItem("Amount:"), this.amountLabel }
        };
        (this.detailList = new TableView()).setCells(cells);
        this.detailList.layout();
        // The form fills the screen above the back button, with 2-pixel gaps.
        final int height = Engine.getScreenHeight() - 2 - this.backButton.height - 2;
        this.detailList.setHeight(height, height);
        this.detailList.setWidth(Engine.getScreenWidth() - 2, Engine.getScreenWidth() - 2);
        this.detailList.setPosition(2, 2);
        this.detailList.drawOuterBorder = false;
        this.detailList.drawRowLines = false;
        this.detailList.drawColLines = false;
        this.detailList.enabled = false;
        this.detailList.fixed = true;
        this.detailList.resetColumnVAlign(1, 0);
        this.detailList.resetColumnVAlign(1, 1);
        this.detailList.setColumnAlign(2, 0);
        this.detailList.keepCursorPosition = false;
        this.detailList.selectionEnabled = false;
        this.detailList.dirty = true;
        this.detailList.resetPosition();
        this.detailList.selectColumn(1);
        this.detailList.markColSelected(0);
        this.detailList.markRowSelected(6);
        this.detailList.setColWrap(true);
        this.detailList.setRowHeight(height);
        this.detailList.setListener(this);
        this.detailList.alignColumnWidths(1);
        (this.detailForm = new FocusGroup()).setPosition(0, 0);
        this.detailForm.setSize(Engine.screenWidth, Engine.screenHeight);
        this.detailForm.setChildren(new Component[] {
            this.detailList
        });
    }
    
    /**
     * Called by the menu, the back button and every field. In table mode it handles the menu and
     * the back button, or finds the row of a changed field, binds it and recomputes it. In detail
     * mode the fields are already bound, so it only recomputes.
     */
    @Override
    public final void onAction(final Component component, final byte action) {
        if (TableCalcScreen.tableMode) {
            // Action 1 from the menu only closes it and resumes the grid; action 0 carries the
            // selected entry.
            if (component == this.menuList && action == 1) {
                this.tableForm.resume();
                this.menuList.close();
                return;
            }
            if (component == this.menuList && action == 0) {
                this.tableForm.resume();
                this.menuList.close();
                if (this.menuList.menu.selectedRow == 0) {
                    // Binds the fields to the selected row before building the form, so the form
                    // edits that row in place.
                    this.loadRow(this.tableList.selectedRow);
                    this.buildDetailScreen();
                    // calcOpen stays false here, so update later returns to the table rather than
                    // leaving the screen.
                    TableCalcScreen.tableMode = false;
                }
                else if (this.menuList.menu.selectedRow == 1) {
                    // clearRow leaves totals alone, so they are refreshed here.
                    this.clearRow(this.tableList.selectedRow);
                    if (this.totalLabel == null) {
                        return;
                    }
                    this.updateTotals();
                }
                else if (this.menuList.menu.selectedRow == 2) {
                    // Clears every row first, then refreshes the totals once.
                    for (int i = 0; i < this.tableList.getRowCount(); ++i) {
                        this.clearRow(i);
                    }
                    if (this.totalLabel != null) {
                        this.updateTotals();
                        return;
                    }
                    return;
                }
                return;
            }
            if (component == this.backButton && TableCalcScreen.tableMode) {
                // Leaves as key -7 does, through update, which saves the table first.
                Engine.pressKey(-7);
                return;
            }
            // Find the table row that holds the changed field.
            int selectedRow = -1;
            search: {
                for (int j = 0; j < this.tableList.cells.length; ++j) {
                    for (int k = 0; k < this.tableList.cells[j].length; ++k) {
                        if (this.tableList.cells[j][k] != null && this.tableList.cells[j][k] == component) {
                            selectedRow = j;
                            break search;
                        }
                    }
                }
            }
            // Rebinding is needed because the current fields may point at another row since the
            // last edit.
            this.loadRow(selectedRow);
            this.onFieldChanged(component);
            // Every column is resized because the new text may be wider or narrower than before.
            this.tableList.autoSizeColumn(0);
            this.tableList.autoSizeColumn(1);
            this.tableList.autoSizeColumn(2);
            this.tableList.autoSizeColumn(3);
            this.tableList.autoSizeColumn(4);
            this.tableList.autoSizeColumn(5);
            this.tableList.autoSizeColumn(6);
            this.tableList.autoSizeColumn(7);
            return;
        }
        // In detail mode the changed field always belongs to the bound row.
        this.onFieldChanged(component);
    }
    
    /**
     * Binds row n and empties all its fields. The colour and clarity menus are dropped so that
     * onFieldChanged rebuilds them, and the row's price no longer counts as typed by hand. Totals
     * are left for the caller to refresh.
     */
    private void clearRow(final int n) {
        this.loadRow(n);
        this.shapeField.setText("");
        this.weightField.setText("");
        this.colorField.setMenu(null);
        this.colorField.setText("");
        this.clarityField.setMenu(null);
        this.clarityField.setText("");
        this.discountField.setText("");
        this.priceField.setText("");
        this.handPrices.removeElement(this.priceField);
        this.amountLabel.text = "";
    }
    
    /**
     * Recomputes the bound row after a field changes. It reselects the price table and the colour
     * and clarity grids. It then either derives the price per carat from the table and discount,
     * or derives the discount from a hand-typed price. Finally it sets the amount and refreshes
     * totals when a totals row exists, as in the table or a detail form opened from it.
     */
    private void onFieldChanged(final Component component) {
        // Entering a weight before any shape selects the first shape in the menu, Round.
        if (component == this.weightField && this.shapeField.dirty) {
            this.shapeField.selectRow(0);
        }
        // A picked shape clears dirty and copies the selected name into the field text, which
        // findRow reads.
        if (component == this.shapeField) {
            this.shapeField.dirty = false;
            this.shapeField.readSelectedText();
        }
        // A table is looked up only when the weight holds a value (formatted is false, the same
        // test the save uses) and a shape has been chosen; otherwise gemPriceTable is cleared.
        if (!this.weightField.formatted && !this.shapeField.dirty) {
            this.gemPriceTable = PriceList.getInstance().findRow(this.shapeField.text, this.weightField.commitValue());
            colorGrid: {
                // A missing table, or one with 10 row keys, gets the single-grade colour grid of 5
                // rows by 3. Any other table gets the range grid of 3 rows by 2. The grid is
                // rebuilt, and its first cell selected, only when the current menu has a different
                // row count, so a choice survives edits that keep the same grid.
                if (this.gemPriceTable == null || this.gemPriceTable.rowKeys.length == 10) {
                    if (this.colorField.menu != null && this.colorField.menu.getRowCount() == 5) {
                        break colorGrid;
                    }
                    this.colorField.setGrid(this.colorValues, 5, 3);
                    this.colorField.selectRow(0);
                    break colorGrid;
                }
                else {
                    if (this.colorField.menu == null || this.colorField.menu.getRowCount() != 3) {
                        this.colorField.setGrid(this.colorRanges, 3, 2);
                        this.colorField.selectRow(0);
                    }
                    break colorGrid;
                }
            }
            // Clarity follows the same rule. A table whose column keys are not 11 gets the range
            // grid of 3 rows. No table, or 11 column keys, gets the single-grade grid of 4 rows.
            if (this.gemPriceTable != null && this.gemPriceTable.colKeys.length != 11) {
                if (this.clarityField.menu == null || this.clarityField.menu.getRowCount() != 3) {
                    this.clarityField.setGrid(this.clarityRanges, 3, 3);
                    this.clarityField.selectRow(0);
                }
            }
            else if (this.clarityField.menu == null || this.clarityField.menu.getRowCount() != 4) {
                this.clarityField.setGrid(this.clarityValues, 4, 3);
                this.clarityField.selectRow(0);
            }
        }
        else {
            this.gemPriceTable = null;
        }
        // A new weight or discount returns the price to derived mode, so it is computed again from
        // the table.
        if (component == this.weightField || component == this.discountField) {
            this.handPrices.removeElement(this.priceField);
        }
        // Typing a price marks it as hand-typed until the weight or discount changes or the row is
        // cleared.
        if (component == this.priceField && !this.handPrices.contains(this.priceField)) {
            this.handPrices.addElement(this.priceField);
        }
        if (!this.handPrices.contains(this.priceField)) {
            // Derived price: the table value for the chosen colour and clarity is scaled by 100
            // plus the discount in fixed point, so a discount of -20 gives the table value times
            // 80. The amount is weight times that price.
            long price = 0L;
            if (this.gemPriceTable != null) {
                price = this.gemPriceTable.lookup(this.colorField.text, this.clarityField.text);
            }
            if (price != 0L) {
                price = FixedMath.multiply(price, FixedMath.fromInt(100L) + this.discountField.commitValue());
                final long amount = FixedMath.multiply(this.weightField.commitValue(), price);
                this.priceField.setValue(price);
                this.amountLabel.text = FixedMath.formatFixed(amount, 2);
            }
            else if (this.priceField.commitValue() > 0L) {
                final long typedPrice = this.priceField.commitValue();
                final long amount = FixedMath.multiply(this.weightField.commitValue(), typedPrice);
                this.priceField.setValue(typedPrice);
                this.amountLabel.text = FixedMath.formatFixed(amount, 2);
            }
            else {
                // When neither source gives a price, the row shows placeholders, and updateTotals
                // skips the ??? amount.
                this.priceField.setText("not in price");
                this.amountLabel.text = "???";
            }
        }
        else {
            // Hand-typed price: the discount is solved from price = base × (100 + discount), so
            // discount = price / base − 100. For example, a price of 75 times the base gives −25.
            long basePrice = 0L;
            if (this.gemPriceTable != null) {
                basePrice = this.gemPriceTable.lookup(this.colorField.text, this.clarityField.text);
            }
            if (basePrice != 0L) {
                final long discount = FixedMath.divide(this.priceField.commitValue(), basePrice) - FixedMath.fromInt(100L);
                this.discountField.setValue(discount);
            }
            else {
                this.discountField.setText("???");
            }
            // The amount uses the typed price whether or not a table price was found.
            this.amountLabel.text = FixedMath.formatFixed(FixedMath.multiply(this.weightField.commitValue(), this.priceField.commitValue()), 2);
        }
        // The discount text is reformatted unless the discount is the field being edited.
        if (component != this.discountField) {
            this.discountField.formatValue();
        }
        if (this.totalLabel != null) {
            this.updateTotals();
        }
    }
    
    /**
     * Points the current-row fields at the cells of table row n, columns 1 to 7; column 0 holds
     * the row number. Each cast relies on the column order built in init and loadTable.
     */
    private void loadRow(final int n) {
        this.shapeField = (ScrollMenu)this.tableList.getCell(n, 1);
        this.weightField = (NumericField)this.tableList.getCell(n, 2);
        this.colorField = (ScrollMenu)this.tableList.getCell(n, 3);
        this.clarityField = (ScrollMenu)this.tableList.getCell(n, 4);
        this.discountField = (NumericField)this.tableList.getCell(n, 5);
        this.priceField = (NumericField)this.tableList.getCell(n, 6);
        this.amountLabel = (TextItem)this.tableList.getCell(n, 7);
    }
    
    /**
     * Writes the sum of the amount column, the sum of the weights and their ratio into the totals
     * row. Amounts are read back by parsing their two-decimal text, so empty and ??? rows add
     * nothing. For example, amounts 100.00 and 50.00 over 0.50 and 1.00 carats give 150.00, 1.50
     * and 100.00 per carat.
     */
    private void updateTotals() {
        long totalAmount = 0L;
        for (int i = 0; i < this.tableList.getRowCount(); ++i) {
            final String text = ((TextItem)this.tableList.getCell(i, 7)).text;
            if (!text.equals("") && !text.equals("???")) {
                totalAmount += FixedMath.parse(text);
            }
        }
        this.totalLabel.text = FixedMath.formatFixed(totalAmount, 2);
        this.totalLabel.setWidth(0, 0);
        long totalCarats = 0L;
        for (int j = 0; j < this.tableList.getRowCount(); ++j) {
            totalCarats += ((NumericField)this.tableList.getCell(j, 2)).getValue();
        }
        this.caratLabel.text = FixedMath.formatFixed(totalCarats, 2);
        this.caratLabel.setWidth(0, 0);
        String pricePerCarat = "";
        // With no carats the price per carat is left blank, which avoids dividing by zero.
        if (totalCarats > 0L) {
            pricePerCarat = FixedMath.formatFixed(FixedMath.divide(totalAmount, totalCarats), 2);
        }
        this.pricePerCaratLabel.text = pricePerCarat;
        this.pricePerCaratLabel.setWidth(0, 0);
    }
    
    @Override
    public final void paint(final Graphics graphics) {
        Engine.setViewportSize(0, 0, Engine.screenWidth, Engine.screenHeight);
        Engine.clipToViewport(graphics);
        graphics.setColor(Theme.colorBackground);
        graphics.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        if (TableCalcScreen.tableMode) {
            // The table hint follows the selected column: @ for the shape, colour and clarity
            // menus, *# for weight and $/ct, and *#@ for discount. Columns 0 and 7 get no hint.
            if (this.tableList.selectedColumn == 1 || this.tableList.selectedColumn == 3 || this.tableList.selectedColumn == 4) {
                this.hintPainter.drawText(graphics, this.atHint, this.atHintX, Engine.getScreenHeight() - 14 - this.softkeyOffset);
            }
            else if (this.tableList.selectedColumn == 2 || this.tableList.selectedColumn == 6) {
                this.hintPainter.drawText(graphics, this.starHint, this.starHintX, Engine.getScreenHeight() - 14 - this.softkeyOffset);
            }
            else if (this.tableList.selectedColumn == 5) {
                this.hintPainter.drawText(graphics, this.starAtHint, this.starAtHintX, Engine.getScreenHeight() - 14 - this.softkeyOffset);
            }
            // While the table form is pressed it is drawn after the menu and back button, on top
            // of them. Otherwise the menu and button are drawn last, so an open menu covers the
            // grid.
            if (this.tableForm.isPressed()) {
                this.menuList.render(graphics, 0, 0);
                this.backButton.render(graphics, 0, 0);
                this.tableForm.paint(graphics);
            }
            else {
                this.tableForm.paint(graphics);
                this.menuList.render(graphics, 0, 0);
                this.backButton.render(graphics, 0, 0);
            }
        }
        else {
            this.backButton.render(graphics, 0, 0);
            // Detail hints by form row: weight and $/ct get the delete hint, discount gets the one
            // with @-/+, and the other rows get the select hint.
            if (this.detailList.selectedRow == 1 || this.detailList.selectedRow == 5) {
                this.hintPainter.drawText(graphics, this.deleteHint, 2, Engine.getScreenHeight() - 15);
            }
            else if (this.detailList.selectedRow == 4) {
                this.hintPainter.drawText(graphics, this.deleteHintExt, 2, Engine.getScreenHeight() - 15);
            }
            else {
                this.hintPainter.drawText(graphics, this.selectHint, 2, Engine.getScreenHeight() - 15);
            }
            this.detailForm.paint(graphics);
        }
    }
    
    @Override
    public final void update() {
        if (TableCalcScreen.tableMode) {
            if (this.tableForm.isPressed()) {
                this.tableForm.tick();
            }
            if (!this.menuList.isOpen() && Engine.consumeKey(-7)) {
                // Save the table before leaving.
                try {
                    // Each row becomes a map holding only the fields that have a value. Amount is
                    // always written because loadTable requires it. Colour and clarity store their
                    // grid's row count so that the same grid is rebuilt on load.
                    final JsonArray jsonArray = new JsonArray();
                    for (int i = 0; i < this.tableList.getRowCount(); ++i) {
                        this.loadRow(i);
                        final JsonMap jsonMap = new JsonMap();
                        if (!this.shapeField.dirty) {
                            jsonMap.putInt("shape", this.shapeField.menu.selectedRow);
                        }
                        if (!this.weightField.formatted) {
                            jsonMap.putLong("weight", this.weightField.commitValue());
                        }
                        if (!this.colorField.dirty) {
                            jsonMap.putInt("colorListRc", this.colorField.menu.getRowCount());
                            jsonMap.putInt("colorListR", this.colorField.menu.selectedRow);
                            jsonMap.putInt("colorListC", this.colorField.menu.selectedColumn);
                        }
                        if (!this.clarityField.dirty) {
                            jsonMap.putInt("clarityListRc", this.clarityField.menu.getRowCount());
                            jsonMap.putInt("clarityListR", this.clarityField.menu.selectedRow);
                            jsonMap.putInt("clarityListC", this.clarityField.menu.selectedColumn);
                        }
                        if (!this.discountField.formatted) {
                            jsonMap.putLong("discount", this.discountField.commitValue());
                        }
                        if (!this.priceField.formatted) {
                            jsonMap.putLong("price", this.priceField.commitValue());
                        }
                        jsonMap.put("amount", this.amountLabel.text);
                        jsonArray.add(jsonMap);
                    }
                    final JsonMap table = new JsonMap();
                    table.put("table", jsonArray);
                    StorageHelper.init();
                    StorageHelper.instance.write("table_calc.sav", table.toString().getBytes());
                }
                catch (IOException ex) {
                    GameScreen.getInstance().logError("saveTable " + ex);
                }
                catch (JsonException ex2) {
                    GameScreen.getInstance().logError("saveTable " + ex2);
                }
                // Leaves even when saving failed; the error is only logged.
                GameScreen.getInstance().setNextGameFrame((byte)0);
                return;
            }
            if (!this.menuList.isOpen() && Engine.consumeKey(-6)) {
                // The grid stops taking input while the menu is open; onAction resumes it when the
                // menu closes.
                this.tableForm.suspend();
                this.menuList.resetSelection();
                this.menuList.open();
            }
            if (this.menuList.isPressed()) {
                this.menuList.tick();
            }
            if (this.backButton.isPressed()) {
                this.backButton.tick();
            }
        }
        else if (!TableCalcScreen.tableMode && TableCalcScreen.calcOpen) {
            if (Engine.consumeKey(-7)) {
                GameScreen.getInstance().setNextGameFrame((byte)0);
                return;
            }
            try {
                this.detailForm.tick();
            }
            catch (Exception ex3) {
                GameScreen.getInstance().logError("formStoneCalc.action()");
                GameScreen.getInstance().logError("" + ex3);
            }
        }
        else {
            if (Engine.consumeKey(-7)) {
                this.tableList.layout();
                this.tableList.autoSizeColumn(0);
                this.tableList.autoSizeColumn(1);
                this.tableList.autoSizeColumn(2);
                this.tableList.autoSizeColumn(3);
                this.tableList.autoSizeColumn(4);
                this.tableList.autoSizeColumn(5);
                this.tableList.autoSizeColumn(6);
                this.tableList.autoSizeColumn(7);
                TableCalcScreen.tableMode = true;
            }
            this.detailForm.tick();
        }
    }
    
    /**
     * Creates a fresh set of current-row fields for row number n without placing them in any grid;
     * the caller does that. Colour and clarity start without a menu until onFieldChanged picks a
     * grid.
     */
    private void addRow(final int n) {
        this.shapeLabel = new TextItem(n + "");
        this.shapeField = new ScrollMenu();
        // Shape menu entries, each a name and an icon. The save stores the selected row index, so
        // reordering these entries changes what saved rows mean.
        final Component[][] cells = {
            { new TextItem("Round"), new IconWidget(Constants.iconRound) }, { new TextItem("Pear"), new IconWidget(Constants.iconPear) }, { new TextItem("Emerald"), new IconWidget(Constants.iconEmerald) }, { new TextItem("Princess"), new IconWidget(Constants.iconPrincess) }, { new TextItem("Marquise"), new IconWidget(Constants.iconMarquise) }, { new TextItem("Oval"), new IconWidget(Constants.iconOval) }, { new TextItem("Radiant"), new IconWidget(Constants.iconRadiant) }
        };
        final TableView menu;
        (menu = new TableView(cells)).setPosition(0, 0);
        menu.setWidth(0, 0);
        menu.setHeight(0, 0);
        menu.drawSelectionFill = true;
        menu.resetColumnAlign(1);
        menu.resetAllVAlign(1);
        this.shapeField.setMenu(menu);
        menu.setRowWrap(false);
        menu.markColSelected(1);
        menu.selectColumn(0);
        this.shapeField.setText("");
        this.shapeField.setListener(this);
        this.weightField = new NumericField("");
        this.weightField.setListener(this);
        this.colorField = new ScrollMenu();
        this.colorField.setText("");
        this.colorField.setListener(this);
        this.clarityField = new ScrollMenu();
        this.clarityField.setText("");
        this.clarityField.setListener(this);
        (this.discountField = new NumericField("")).setListener(this);
        // Only the discount field accepts negative values.
        this.discountField.negative = true;
        this.discountField.allowNegative = true;
        this.priceField = new NumericField("");
        this.priceField.setListener(this);
        this.amountLabel = new TextItem();
    }
    
    /**
     * Rebuilds the rows from the saved JSON, one grid row per array entry, in the same column
     * order as init. Throws if "table" or a required key is missing.
     */
    private void loadTable(final Grid grid, final String s) throws JsonException {
        final JsonArray rows = new JsonMap(s).getJsonArray("table");
        final int count = rows.length();
        for (int i = 0; i < count; ++i) {
            final JsonMap row = rows.getJsonMap(i);
            this.addRow(i + 1);
            grid.addRow().add(this.shapeLabel).add(this.shapeField).add(this.weightField).add(this.colorField).add(this.clarityField).add(this.discountField).add(this.priceField).add(this.amountLabel);
            if (row.has("shape")) {
                this.shapeField.selectRow(row.getInt("shape"));
            }
            else {
                this.shapeField.setText("");
            }
            if (row.has("weight")) {
                this.weightField.setValue(row.getLong("weight"));
            }
            else {
                this.weightField.setText("");
            }
            // The stored row count chooses the grid: 5 rebuilds the single-grade colour grid and
            // anything else the range grid. The saved cell is then reselected and its text read
            // into the field.
            if (row.has("colorListRc")) {
                final int colorRowCount = row.getInt("colorListRc");
                final int colorRow = row.getInt("colorListR");
                final int colorColumn = row.getInt("colorListC");
                if (colorRowCount == 5) {
                    this.colorField.setGrid(this.colorValues, 5, 3);
                }
                else {
                    this.colorField.setGrid(this.colorRanges, 3, 2);
                }
                this.colorField.menu.selectRow(colorRow);
                this.colorField.menu.selectColumn(colorColumn);
                this.colorField.readSelectedText();
            }
            else {
                this.colorField.setText("");
            }
            // The same rule for clarity: 4 rebuilds the single-grade grid and anything else the
            // range grid.
            if (row.has("clarityListRc")) {
                final int clarityRowCount = row.getInt("clarityListRc");
                final int clarityRow = row.getInt("clarityListR");
                final int clarityColumn = row.getInt("clarityListC");
                if (clarityRowCount == 4) {
                    this.clarityField.setGrid(this.clarityValues, 4, 3);
                }
                else {
                    this.clarityField.setGrid(this.clarityRanges, 3, 3);
                }
                this.clarityField.menu.selectRow(clarityRow);
                this.clarityField.menu.selectColumn(clarityColumn);
                this.clarityField.readSelectedText();
            }
            else {
                this.clarityField.setText("");
            }
            if (row.has("discount")) {
                this.discountField.setValue(row.getLong("discount"));
            }
            else {
                this.discountField.setText("");
            }
            if (row.has("price")) {
                this.priceField.setValue(row.getLong("price"));
            }
            else {
                this.priceField.setText("");
            }
            // Amount is restored as saved text, not recomputed, and totals use it until the row is
            // edited.
            this.amountLabel.text = row.getString("amount");
        }
    }
}
