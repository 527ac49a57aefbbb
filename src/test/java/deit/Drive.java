package deit;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.List;

/**
 * What a scenario does as the user: keys pressed on the game screen, and looks at the screen's
 * state. Loaded with the scenarios in the MIDlet's class loader.
 */
final class Drive {

    static GameScreen screen() {
        return GameScreen.getInstance();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Presses and releases a key by its key code (-6, -7 soft keys, '0'..'9', '*', '#'). */
    static void key(int code) {
        // The pauses give the screen's ticks time to see the key held and then released.
        screen().keyPressed(code);
        sleep(150);
        screen().keyReleased(code);
        sleep(350);
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE). */
    static void action(int gameAction) {
        key(screen().getKeyCode(gameAction));
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Each char is used as its key code: '5' gives 53, '*' gives 42.
            key(keys.charAt(i));
        }
    }

    static Object field(Object owner, String name) throws Exception {
        // A Class owner reads a static field. The loop climbs to superclasses because
        // getDeclaredField skips inherited fields.
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Scene scene() throws Exception {
        return (Scene) field(GameScreen.class, "curGameFrame");
    }

    /** The mode of the main screen, or -1 while another scene is shown. */
    static int mainMode() throws Exception {
        Scene scene = scene();
        return scene instanceof MainScreen ? ((Integer) field(scene, "screen")).intValue() : -1;
    }

    static void await(String what, Callable condition) throws Exception {
        // 200 tries 50 ms apart: about 10 s, plus the time the condition itself takes.
        for (int i = 0; i < 200; i++) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            sleep(50);
        }
        throw new IllegalStateException("timed out waiting for " + what);
    }

    /** Waits until a scene has been set up, and gives the main screen's mode then. */
    static int settledMainMode() throws Exception {
        await("a scene", new Callable() {
            public Object call() throws Exception {
                // The scene counts only once it exists and no change of frame is in progress.
                return Boolean.valueOf(scene() != null
                        && !((Boolean) field(GameScreen.class, "changingFrame")).booleanValue());
            }
        });
        return mainMode();
    }

    static void awaitMainMode(final int mode) throws Exception {
        await("main screen mode " + mode, new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(mainMode() == mode);
            }
        });
    }

    /** Waits for the terms of use of a first start and accepts them. */
    static void acceptTerms() throws Exception {
        awaitMainMode(5);
        // -6 is the left soft key, which accepts the terms.
        key(-6);
        awaitMainMode(0);
    }

    /** The mode the main screen settles in after a start. */
    public static class FirstMode implements Callable {
        public Object call() throws Exception {
            return new Integer(settledMainMode());
        }
    }

    /**
     * Opens the price list, presses Update and answers No to the newer version that the stand-in
     * announces; gives the update wizard, which then asks for the login.
     */
    static Wizard startPriceUpdate(String[] versionNotice) throws Exception {
        // Row 2 of the main menu is the price list.
        openMainRow(2);
        Wizard overlay = (Wizard) field(scene(), "overlay");
        key(-6);
        versionNotice[0] = awaitWizard(overlay, "A new version");
        // -7, the right soft key, answers No.
        key(-7);
        awaitWizard(overlay, "To update the price-list");
        key(-6);
        return overlay;
    }

    /** Accepts the terms, or leaves the phone book menu, and waits for the main menu. */
    static void toMainMenu() throws Exception {
        int mode = settledMainMode();
        // Mode 5 shows the terms, accepted with -6. Mode 2 is the phone book menu, left with -7.
        if (mode == 5) {
            key(-6);
        } else if (mode == 2) {
            key(-7);
        }
        awaitMainMode(0);
        // A new screen's first ticks drop the keys pressed before them.
        sleep(400);
    }

    /** Opens a row of the main menu, counted from the top. */
    static void openMainRow(int row) throws Exception {
        toMainMenu();
        TableView menu = (TableView) field(scene(), "menu");
        // At most 12 presses, so a row that is never reached can't loop for ever. FIRE is pressed
        // in any case.
        for (int i = 0; i < 12 && menu.selectedRow != row; i++) {
            action(javax.microedition.lcdui.Canvas.DOWN);
        }
        action(javax.microedition.lcdui.Canvas.FIRE);
        await("the scene of row " + row, new Callable() {
            public Object call() throws Exception {
                // Done once the main screen is gone and the new scene has settled.
                return Boolean.valueOf(mainMode() == -1 && settledMainMode() == -1);
            }
        });
        sleep(400);
    }

    /** Opens a drop-down of the current scene with fire and takes its selected row. */
    static void pick(String fieldName, int down) throws Exception {
        pick((ScrollMenu) field(scene(), fieldName), javax.microedition.lcdui.Canvas.FIRE, down,
                javax.microedition.lcdui.Canvas.FIRE);
    }

    /** Opens a drop-down with one key, moves down in it and closes it with another. */
    static void pick(final ScrollMenu menu, int open, int down, int close) throws Exception {
        // Negative values are raw soft-key codes. Others are game actions turned into key codes.
        key(open < 0 ? open : screen().getKeyCode(open));
        await("the drop-down open", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(menu.isOpen());
            }
        });
        sleep(400);
        for (int i = 0; i < down; i++) {
            action(javax.microedition.lcdui.Canvas.DOWN);
        }
        key(close < 0 ? close : screen().getKeyCode(close));
        await("the drop-down closed", new Callable() {
            public Object call() throws Exception {
                // State 0 is taken as closed.
                return Boolean.valueOf(((Integer) field(menu, "state")).intValue() == 0);
            }
        });
    }

    /** The text a field of the current scene shows. */
    static String text(String fieldName) throws Exception {
        return (String) field(field(scene(), fieldName), "text");
    }

    /** What a wizard shows: its question, or else its notice. */
    static String wizardText(Wizard wizard) throws Exception {
        Object box;
        // The question is shown while the wizard is active. Otherwise the notice box is shown
        // during a notice or animation.
        if (((Boolean) field(wizard, "wizardActive")).booleanValue()) {
            box = field(wizard, "headerBox");
        } else if (wizard.showingNotice || wizard.showingAnimation) {
            box = field(wizard, "noticeBox");
        } else {
            return "";
        }
        return box == null ? "" : ((TextItem) box).text;
    }

    /** Waits until the wizard shows a text that starts so, and gives the whole text. */
    static String awaitWizard(final Wizard wizard, final String start) throws Exception {
        await("the text \"" + start + "\"", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(wizardText(wizard).startsWith(start));
            }
        });
        sleep(200);
        return wizardText(wizard);
    }

    /** Fills in the username and password form of InputDialogs and presses Ok. */
    static void login(String user, String password) throws Exception {
        final javax.microedition.lcdui.Display display =
                javax.microedition.lcdui.Display.getDisplay(Main.getInstance());
        await("the login form", new Callable() {
            public Object call() throws Exception {
                return Boolean.valueOf(display.getCurrent() instanceof javax.microedition.lcdui.Form);
            }
        });
        // Item 0 is the username and item 1 the password, in the order askText appends them.
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) display.getCurrent();
        ((javax.microedition.lcdui.TextField) form.get(0)).setString(user);
        ((javax.microedition.lcdui.TextField) form.get(1)).setString(password);
        // Uses the private OK object itself, because askText compares by identity. Any other
        // command would read as Cancel.
        InputDialogs.getInstance().commandAction(
                (javax.microedition.lcdui.Command) field(InputDialogs.class, "OK"), form);
    }

    /** The error and warning entries of the program's log. */
    static String problems() throws Exception {
        List log = (List) field(screen(), "errorsList");
        StringBuffer sb = new StringBuffer();
        for (int i = 0; log != null && i < log.size(); i++) {
            String entry = log.getString(i);
            // Only entries marked "[E]" or "[W]" are kept.
            if (entry.startsWith("[E]") || entry.startsWith("[W]")) {
                sb.append(entry).append('\n');
            }
        }
        return sb.toString();
    }
}
