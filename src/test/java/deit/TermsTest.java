package deit;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class TermsTest {

    public static class Accept implements Callable {
        public Object call() throws Exception {
            Drive.awaitMainMode(5);
            Drive.key(-6);
            Drive.awaitMainMode(0);
            Drive.key(-7);
            return "menu";
        }
    }

    public static class FirstMode implements Callable {
        public Object call() throws Exception {
            return new Integer(Drive.settledMainMode());
        }
    }

    @Test
    public void termsAcceptedOnceAreSkippedOnTheNextStart() throws Exception {
        assertEquals("menu", Host.run(Accept.class));
        Host.restart();
        assertEquals(new Integer(0), Host.run(FirstMode.class));
    }
}
