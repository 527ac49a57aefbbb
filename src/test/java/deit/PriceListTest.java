package deit;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PriceListTest {

    static String shown() throws Exception {
        TableView table = (TableView) Drive.field(Drive.scene(), "pageMenu");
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
            Drive.pick("leftList", 1);
            String pear = shown();
            Drive.action(Canvas.RIGHT);
            Drive.pick("rightList", 1);
            String bigger = shown();
            Drive.key(-7);
            return first + " | " + pear + " | " + bigger;
        }
    }

    @Test
    public void tableFollowsTheChosenShapeAndSize() throws Exception {
        // colour E, clarity VS1 in res/round.dat and res/pear.dat
        assertEquals("Round 1.00-1.49: E/VS1=59 | Pear 1.00-1.49: E/VS1=45 | Pear 1.50-1.99: E/VS1=64",
                Host.run(ShapeAndSize.class));
    }
}
