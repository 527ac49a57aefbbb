/*
 * Drives the running program through its price-list screen and reads private fields by reflection
 * to check what it shows. Each scenario is a Callable passed by class to Host.run, and the test
 * methods compare the string it returns. shown() joins the chosen shape and size with one colour,
 * one clarity and the table cell where they meet. allValues() flattens every price table so a
 * reload can be compared with the bundled sheets. shown(Class) waits for a given kind of screen.
 */
package deit;

import static org.junit.Assert.assertEquals;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class PriceListTest {

    static String shown() throws Exception {
        // Builds a line such as "Round 1.00-1.49: E/VS1=59" from the two list texts, the label at
        // leftCells[1], the header at rowHeaders[3] and cell (1, 3).
        TableView table = (TableView) Drive.field(Drive.scene(), "priceTable");
        return Drive.field(Drive.field(Drive.scene(), "leftList"), "text") + " "
                + Drive.field(Drive.field(Drive.scene(), "rightList"), "text") + ": "
                + ((TextItem) table.leftCells[1]).text + "/"
                + Drive.field(((Component[]) Drive.field(table, "rowHeaders"))[3], "text") + "="
                + ((TextItem) table.getCell(1, 3)).text;
    }

    public static class ShapeAndSize implements Callable {
        public Object call() throws Exception {
            Drive.openMainRow(2);
            String first = shown();
            // In the expected result, index 1 of leftList gives Pear.
            Drive.pick("leftList", 1);
            String pear = shown();
            // Moves to the right list, where index 1 gives 1.50-1.99 in the expected result.
            Drive.action(Canvas.RIGHT);
            Drive.pick("rightList", 1);
            String bigger = shown();
            Drive.key(-7);
            return first + " | " + pear + " | " + bigger;
        }
    }

    /** Every value of every table, in order. */
    static String allValues() throws Exception {
        Vector rows = (Vector) Drive.field(PriceList.getInstance(), "rows");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rows.size(); i++) {
            // Values are walked table by table, then row by row, each followed by a comma, so two
            // calls match only if every table holds the same numbers in the same order.
            long[][] values = ((ValueTable) rows.elementAt(i)).values;
            for (int r = 0; r < values.length; r++) {
                for (int c = 0; c < values[r].length; c++) {
                    sb.append(values[r][c]).append(',');
                }
            }
        }
        return sb.toString();
    }

    /** Sheets whose lines end with a bare line feed, stored and loaded as the price update does. */
    public static class BareLineFeeds implements Callable {
        public Object call() throws Exception {
            Drive.toMainMenu();
            String bundled = allValues();
            // Turns the bundled CRLF sheets into LF-only text, so setupNewPrices and loadPrices
            // must read bare line feeds into the same tables.
            String round = new String(ResourceLoader.readAll("file:///res/round.dat")).replace("\r\n", "\n");
            String pear = new String(ResourceLoader.readAll("file:///res/pear.dat")).replace("\r\n", "\n");
            PriceList.getInstance().setupNewPrices("12/4/2026", round, pear);
            PriceList.getInstance().loadPrices();
            // The expected result is true, the data set date passed above, and an empty problems
            // log.
            return bundled.equals(allValues()) + " " + PriceList.getInstance().getDataSet() + "|" + Drive.problems();
        }
    }

    /** Waits until the display shows a screen of this kind, and gives it. */
    static Displayable shown(final Class kind) throws Exception {
        final Display display = Display.getDisplay(Main.getInstance());
        Drive.await("a " + kind.getName(), new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(kind.isInstance(display.getCurrent()));
            }
        });
        return display.getCurrent();
    }

    /** Keys 1 and 2 together open the log; switch leads to its settings form. */
    public static class EmptyFrameDelay implements Callable {
        public Object call() throws Exception {
            Drive.openMainRow(2);
            // '1' and '2' are pressed together, held for 300 ms and released in reverse order.
            Drive.screen().keyPressed('1');
            Drive.screen().keyPressed('2');
            Drive.sleep(300);
            Drive.screen().keyReleased('2');
            Drive.screen().keyReleased('1');
            Displayable log = shown(javax.microedition.lcdui.List.class);
            Drive.screen().commandAction((Command) Drive.field(GameScreen.class, "switchCommand"), log);
            Form settings = (Form) shown(Form.class);
            ((TextField) settings.get(0)).setString("");
            // Confirms with the first field emptied; the expected "true 40" shows that the old
            // delayMil of 40 is kept and that the GameScreen is current again.
            Drive.screen().commandAction((Command) Drive.field(GameScreen.class, "ok"), settings);
            String seen = (shown(GameScreen.class) == Drive.screen()) + " " + Drive.field(Drive.screen(), "delayMil");
            Drive.key(-7);
            return seen;
        }
    }

    @Test
    public void sheetsWithBareLineFeedsGiveTheSameTables() throws Exception {
        assertEquals("true 12/4/2026|", Host.run(BareLineFeeds.class));
    }

    @Test
    public void emptyFrameDelayKeepsTheOldOneAndReturnsToTheProgram() throws Exception {
        assertEquals("true 40", Host.run(EmptyFrameDelay.class));
    }

    @Test
    public void tableFollowsTheChosenShapeAndSize() throws Exception {
        // colour E, clarity VS1 in res/round.dat and res/pear.dat
        assertEquals("Round 1.00-1.49: E/VS1=59 | Pear 1.00-1.49: E/VS1=45 | Pear 1.50-1.99: E/VS1=64",
                Host.run(ShapeAndSize.class));
    }
}
