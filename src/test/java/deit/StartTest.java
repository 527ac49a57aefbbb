/*
 * Checks that a first start, once the terms are accepted, shows "v1.0.0 Beta" on the main menu and
 * logs no problems.
 */
package deit;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StartTest {

    public static class FirstStart implements Callable {
        public Object call() throws Exception {
            Drive.acceptTerms();
            return Drive.field(Drive.scene(), "versionText") + "|" + Drive.problems();
        }
    }

    @Test
    public void firstStartShowsTermsThenMainMenuWithNothingLogged() throws Exception {
        assertEquals("v1.0.0 Beta|", Host.run(FirstStart.class));
    }
}
