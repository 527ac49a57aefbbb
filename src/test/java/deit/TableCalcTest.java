/*
 * Checks the table calculator. Each row is a stone: shape in column 1, weight in 2, colour in 3,
 * clarity in 4, discount in 5, price per carat in 6 and amount in 7. The labels below show the
 * totals. fillRow and toColumn move the selection with key actions, and cell reads a cell's text
 * through reflection. The scenarios save and reopen a row, clear a row, and give one row a hand
 * price.
 */
package deit;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TableCalcTest {

    static TableView table() throws Exception {
        return (TableView) Drive.field(Drive.scene(), "tableList");
    }

    static String cell(int row, int col) throws Exception {
        return (String) Drive.field(table().getCell(row, col), "text");
    }

    static String totals() throws Exception {
        return Drive.text("totalLabel") + " " + Drive.text("caratLabel") + " "
                + Drive.text("pricePerCaratLabel");
    }

    /** From the shape column of a row: Round, the weight typed, then on to the colour column. */
    static void fillRow(int row, String weight) throws Exception {
        Drive.pick((ScrollMenu) table().getCell(row, 1), Canvas.FIRE, 0, Canvas.FIRE);
        Drive.action(Canvas.RIGHT);
        // '#' gives the decimal point, so "1#5" shows as 1.50.
        Drive.type(weight);
        Drive.action(Canvas.RIGHT);
        Drive.sleep(300);
    }

    public static class SaveAndReopen implements Callable {
        public Object call() throws Exception {
            Drive.openMainRow(1);
            Drive.action(Canvas.RIGHT);
            fillRow(0, "1#5");
            Drive.key(-7);
            Drive.openMainRow(1);
            // These cells are read after closing and reopening the screen, so the row must have
            // been saved; 1.5 ct at 11000.00 per carat gives 16500.00.
            String seen = cell(0, 1) + " " + cell(0, 2) + " " + cell(0, 3) + " " + cell(0, 4) + " "
                    + cell(0, 6) + " " + cell(0, 7) + " | " + totals();
            Drive.key(-7);
            return seen;
        }
    }

    public static class ClearRow implements Callable {
        public Object call() throws Exception {
            Drive.openMainRow(1);
            Drive.action(Canvas.RIGHT);
            fillRow(0, "1#5");
            Drive.action(Canvas.DOWN);
            Drive.action(Canvas.LEFT);
            Drive.action(Canvas.LEFT);
            fillRow(1, "1#2");
            String before = totals();
            // Picks entry 1 of menuList, opened and confirmed with key -6, which the expected
            // result shows empties row 1.
            Drive.pick((ScrollMenu) Drive.field(Drive.scene(), "menuList"), -6, 1, -6);
            Drive.sleep(300);
            // Before the clear, 16500 + 1.2 × 7800 = 25860.00 over 2.70 ct, which is 9577.78 per
            // carat; afterwards only row 0 counts.
            String seen = before + " | " + cell(1, 1) + cell(1, 2) + cell(1, 7) + "| " + totals();
            Drive.key(-7);
            return seen;
        }
    }

    /** Moves along the selected row to a column. */
    static void toColumn(int col) throws Exception {
        // Moves at most 12 steps, so a column that is never reached cannot loop forever.
        for (int i = 0; i < 12 && table().selectedColumn != col; i++) {
            Drive.action(table().selectedColumn < col ? Canvas.RIGHT : Canvas.LEFT);
        }
    }

    public static class HandPriceInOtherRow implements Callable {
        public Object call() throws Exception {
            Drive.openMainRow(1);
            Drive.action(Canvas.RIGHT);
            fillRow(0, "1#2");
            Drive.action(Canvas.DOWN);
            toColumn(1);
            fillRow(1, "1#2");
            Drive.action(Canvas.UP);
            toColumn(6);
            Drive.type("9000");
            Drive.action(Canvas.DOWN);
            toColumn(3);
            Drive.pick((ScrollMenu) table().getCell(1, 3), Canvas.FIRE, 1, Canvas.FIRE);
            // 9000 typed over row 0's list price of 7800 gives a discount of (9000 − 7800) / 7800
            // = 15.38%. Row 1, set to G, keeps a discount of 0.00 and its list price of 6100.00.
            String seen = cell(0, 5) + " " + cell(0, 6) + " | " + cell(1, 3) + " " + cell(1, 5) + " " + cell(1, 6);
            Drive.pick((ScrollMenu) Drive.field(Drive.scene(), "menuList"), -6, 2, -6);
            Drive.key(-7);
            return seen;
        }
    }

    @Test
    public void handPriceOfOneRowLeavesTheOthersOnTheList() throws Exception {
        // Round 1.00-1.49: D IF is 78, G IF 61 in res/round.dat
        assertEquals("15.38 9000.00 | G 0.00 6100.00", Host.run(HandPriceInOtherRow.class));
    }

    @Test
    public void rowsAreSavedAndShownAgain() throws Exception {
        // Round 1.50-1.99, D, IF is 110 in res/round.dat
        assertEquals("Round 1.50 D IF 11000.00 16500.00 | 16500.00 1.50 11000.00",
                Host.run(SaveAndReopen.class));
    }

    @Test
    public void clearRowEmptiesTheSelectedRowAndTheTotalsFollow() throws Exception {
        assertEquals("25860.00 2.70 9577.78 | | 16500.00 1.50 11000.00", Host.run(ClearRow.class));
    }
}
