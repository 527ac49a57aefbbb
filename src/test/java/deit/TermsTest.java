/*
 * Accepts the terms, restarts the program and expects mode 0 as the first mode, so the terms are
 * not shown again.
 */
package deit;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class TermsTest {

    public static class Accept implements Callable {
        public Object call() throws Exception {
            Drive.acceptTerms();
            Drive.key(-7);
            return "menu";
        }
    }

    @Test
    public void termsAcceptedOnceAreSkippedOnTheNextStart() throws Exception {
        assertEquals("menu", Host.run(Accept.class));
        Host.restart();
        assertEquals(new Integer(0), Host.run(Drive.FirstMode.class));
    }
}
