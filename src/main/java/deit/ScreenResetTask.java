/*
 * Runnable that calls stopAndWait on the given screen, then goBack.
 */
package deit;

final class ScreenResetTask implements Runnable {

    private final GameScreen screen;

    ScreenResetTask(GameScreen screen) {
        this.screen = screen;
    }

    public final void run() {
        screen.stopAndWait();
        screen.goBack();
    }
}
