/*
 * Shows a form with username and password fields and holds the calling thread until a command
 * arrives on it. askText() clears the shared answer field, shows the form and waits on this
 * object's monitor. commandAction(), which the platform calls when Ok or Cancel is pressed, stores
 * the command and wakes the waiting thread.
 */
package deit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Blocking input forms shown over the game screen.
 */
public final class InputDialogs implements CommandListener {

    private static InputDialogs instance = null;
    private static final Command OK = new Command("Ok", Command.OK, 1);
    private static final Command CANCEL = new Command("Cancel", Command.CANCEL, 2);

    private Command answer = null;

    public static InputDialogs getInstance() {
        if (instance == null) {
            instance = new InputDialogs();
        }
        return instance;
    }

    /**
     * Asks for a username and password and blocks until Ok or Cancel.
     *
     * @return "user:password", or null on Cancel
     */
    public final String askText(Display display, String title) {
        Form form = new Form(title);
        TextField user = new TextField("Username", "", 64, TextField.ANY);
        TextField password = new TextField("Password", "", 64, TextField.PASSWORD);
        form.append(user);
        form.append(password);
        form.addCommand(OK);
        form.addCommand(CANCEL);
        form.setCommandListener(this);
        synchronized (this) {
            // Reset before the form is shown, so an answer left over from an earlier dialog can't
            // end this wait at once.
            answer = null;
            display.setCurrent(form);
            // Looping on the field rather than on a single wait() covers wakeups that come with no
            // command and the interrupts that are caught.
            while (answer == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // The game screen comes back whichever command was pressed.
        display.setCurrent(GameScreen.getInstance());
        if (answer != OK) {
            return null;
        }
        return user.getString() + ":" + password.getString();
    }

    /**
     * Any command delivered for the form ends the wait; askText treats every command except OK as
     * Cancel.
     */
    public final synchronized void commandAction(Command c, Displayable d) {
        answer = c;
        notifyAll();
    }
}
