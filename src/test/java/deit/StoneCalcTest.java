/*
 * Checks the stone calculator's price, discount and amount fields for a Round 1.2 ct stone priced
 * from the list. The list entry of 78 for D IF shows as 7800.00 per carat. Before any discount,
 * the amount is 7800 × 1.2 = 9360.00.
 */
package deit;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoneCalcTest {

    /** Opens the stone calculator and sets Round, 1.2 ct; colour D and clarity IF come first. */
    static void roundOnePointTwo() throws Exception {
        Drive.openMainRow(0);
        Drive.pick("shapeField", 0);
        Drive.action(Canvas.DOWN);
        // The expected amounts show that "1#2" enters 1.2.
        Drive.type("1#2");
        Drive.action(Canvas.DOWN);
        Drive.sleep(300);
    }

    public static class PriceFromListAndDiscount implements Callable {
        public Object call() throws Exception {
            roundOnePointTwo();
            String before = Drive.text("priceField") + " " + Drive.text("amountLabel");
            Drive.action(Canvas.DOWN);
            Drive.action(Canvas.DOWN);
            // 20 goes into the discount field, so the price is 7800 × 0.8 = 6240.00 and the amount
            // is 6240 × 1.2 = 7488.00.
            Drive.type("20");
            Drive.action(Canvas.DOWN);
            Drive.sleep(300);
            String after = Drive.text("discountField") + " " + Drive.text("priceField") + " "
                    + Drive.text("amountLabel");
            Drive.key(-7);
            return before + "|" + after;
        }
    }

    public static class TypedPriceGivesDiscount implements Callable {
        public Object call() throws Exception {
            roundOnePointTwo();
            Drive.action(Canvas.DOWN);
            Drive.action(Canvas.DOWN);
            Drive.action(Canvas.DOWN);
            // Typing 7020 as the price gives a discount of (7020 − 7800) / 7800 = −10% and an
            // amount of 7020 × 1.2 = 8424.00.
            Drive.type("7020");
            Drive.action(Canvas.DOWN);
            Drive.sleep(300);
            String seen = Drive.text("discountField") + " " + Drive.text("amountLabel");
            Drive.key(-7);
            return seen;
        }
    }

    @Test
    public void priceAndAmountFollowThePriceListAndTheDiscount() throws Exception {
        // Round 1.00-1.49, D, IF is 78 in res/round.dat
        assertEquals("7800.00 9360.00|-20.00 6240.00 7488.00", Host.run(PriceFromListAndDiscount.class));
    }

    @Test
    public void typedPriceGivesTheDiscount() throws Exception {
        assertEquals("-10.00 8424.00", Host.run(TypedPriceGivesDiscount.class));
    }
}
