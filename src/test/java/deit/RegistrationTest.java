/*
 * Walks the registration wizard of the phone book, with the SMS stub in place of a network.
 * enterNumber types a number and confirms it. The stub delivers only messages sent to 5550100, its
 * own number when sms.number is unset. That number is therefore verified, 5550199 never gets an
 * answer, and an empty number ends in the send-failure screen. The last case also checks that
 * cancelling leaves the stub with no receiving connection.
 */
package deit;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class RegistrationTest {

    /** From the main menu to the registration intro of the phone book. */
    static Wizard openRegistration() throws Exception {
        Drive.toMainMenu();
        TableView menu = (TableView) Drive.field(Drive.scene(), "menu");
        // Presses DOWN until menu row 3 is selected, at most 12 times, so a menu that never
        // reaches it cannot loop forever.
        for (int i = 0; i < 12 && menu.selectedRow != 3; i++) {
            Drive.action(Canvas.DOWN);
        }
        Drive.action(Canvas.FIRE);
        Drive.awaitMainMode(2);
        Drive.sleep(400);
        // Read again after the mode change, since the earlier reference may not be the table now
        // on screen.
        menu = (TableView) Drive.field(Drive.scene(), "menu");
        for (int i = 0; i < 4 && menu.selectedRow != 1; i++) {
            Drive.action(Canvas.DOWN);
        }
        Drive.action(Canvas.FIRE);
        Drive.awaitMainMode(1);
        Wizard registration = (Wizard) Drive.field(Drive.scene(), "registrationScreen");
        Drive.awaitWizard(registration, "For registration enter your cellphone number");
        return registration;
    }

    /** Next on the intro, and the number typed into the entry box. */
    static void enterNumber(String number) throws Exception {
        Drive.key(-6);
        // Waits until the screen's box field is filled, since it can still be null just after
        // Next.
        Drive.await("the number entry box", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(Drive.field(Drive.screen(), "box") != null);
            }
        });
        TextBox box = (TextBox) Drive.field(Drive.screen(), "box");
        box.setString(number);
        // Confirms by calling commandAction with the ok command directly rather than pressing a
        // key.
        Drive.screen().commandAction((Command) Drive.field(GameScreen.class, "ok"), box);
    }

    public static class OwnNumber implements Callable {
        public Object call() throws Exception {
            Wizard registration = openRegistration();
            enterNumber("5550100");
            String waiting = Drive.awaitWizard(registration, "Waiting SMS from");
            String verified = Drive.awaitWizard(registration, "Your phone number");
            Drive.key(-6);
            String complete = Drive.awaitWizard(registration, "Complete the registration");
            Drive.key(-7);
            Drive.awaitMainMode(2);
            return waiting + "|" + verified + "|" + complete.substring(0, 25);
        }
    }

    public static class OtherNumber implements Callable {
        public Object call() throws Exception {
            Wizard registration = openRegistration();
            enterNumber("5550199");
            Drive.awaitWizard(registration, "Waiting SMS from");
            // 3000 ms is twice the stub's default 1500 ms delivery delay, so any reply would
            // already have arrived; the wizard must still be waiting.
            Drive.sleep(3000);
            String stillWaiting = Drive.wizardText(registration);
            Drive.key(-7);
            String intro = Drive.awaitWizard(registration, "For registration");
            Drive.key(-7);
            Drive.awaitMainMode(2);
            return stillWaiting + "|" + intro.substring(0, 16);
        }
    }

    public static class SendFailsThenCancel implements Callable {
        public Object call() throws Exception {
            Wizard registration = openRegistration();
            enterNumber("");
            String failed = Drive.awaitWizard(registration, "Error! SMS failed!");
            Drive.key(-7);
            String intro = Drive.awaitWizard(registration, "For registration");
            Drive.key(-7);
            Drive.awaitMainMode(2);
            return failed + "|" + intro.substring(0, 16);
        }
    }

    @Test
    public void failedSendCancelledClosesTheListeningConnection() throws Exception {
        // After the run, the stub's static receivers list must be empty, which shows that
        // cancelling closed the receiving connection.
        assertEquals("Error! SMS failed!|For registration", Host.run(SendFailsThenCancel.class));
        // the phone's receiving connections, in the SMS stand-in
        assertEquals(0, ((java.util.Vector) Drive.field(org.microemu.cldc.sms.Connection.class, "receivers")).size());
    }

    @Test
    public void ownNumberIsVerifiedByTheSmsItReceives() throws Exception {
        assertEquals("Waiting SMS from 5550100|Your phone number 5550100 is verified successfully!"
                + "|Complete the registration", Host.run(OwnNumber.class));
    }

    @Test
    public void otherNumberIsNotVerifiedAndCancelReturnsToTheIntro() throws Exception {
        assertEquals("Waiting SMS from 5550199|For registration", Host.run(OtherNumber.class));
    }
}
