/*
 * MIDlet entry point: the constructor loads the resource pack and the saved settings, ad,
 * statistics and price data, then startApp sizes the Engine to the canvas, configures the
 * GameScreen with this object as its listener and starts it. Screen width picks the theme.
 * startLoading prepares a progress bar sized to the resource count, and each paint call after it
 * advances the bar; destroyApp stops the game and unloads the resources.
 */
package deit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private static Main instance = null;

    public static Main getInstance() {
        return instance;
    }

    private Display display;
    private ProgressBar loadingBar;
    /**
     * Set by startLoading and cleared by the next paint, so the full-screen redraw happens once
     * per startLoading.
     */
    private boolean drawPending = false;
    public static boolean showSplash = true;

    public Main() {
        // Set first, so Main.getInstance() already returns this object during the loads below.
        instance = this;

        // The Constants singleton is created here; startApp later reads Constants.instance
        // directly and relies on this call having created it.
        ResourceLoader.load("file:///res/main.rp", Constants.getInstance());

        SettingsManager.getInstance().load();
        AdManager.getInstance().load();
        StatReporter.getInstance().load();
        // Counts this start under the key "sm", after the stored counts were loaded.
        StatReporter.getInstance().increment("sm");
        display = Display.getDisplay(this);
        PriceList.getInstance().chooseStore();
        PriceList.getInstance().loadPrices();
    }

    protected void startApp() {
        Engine.init(this, GameScreen.getInstance().getWidth(),
                GameScreen.getInstance().getHeight());
        Engine.setApp(Constants.instance);
        GameScreen.getInstance().resetFrameDelay(40);
        GameScreen.getInstance().enableDoubleBuffer(true);
        GameScreen.getInstance().setFullScreenEnabled(true);
        GameScreen.getInstance().setListener(this);
        GameScreen.getInstance().setDisplay(display);
        GameScreen.getInstance().active = false;
        Theme.arrowTile = Constants.iconArrow;

        // Screens 128 pixels wide or less get the small theme, bitmap font resource 0 and a last
        // padding pair of 0, 0; wider screens keep the current font style and use 1, 1 instead.
        if (Engine.getScreenWidth() <= 128) {
            Theme.setLargeScreen(false);
            Theme.padding.set(2, 2, 0, 0);
            Theme.fontStyle = new TextFont((byte) 0);
            GameScreen.getInstance().setPaused(false);
        } else {
            Theme.setLargeScreen(true);
            Theme.padding.set(2, 2, 1, 1);
            GameScreen.getInstance().setPaused(true);
        }

        GameScreen.getInstance().startGame((byte) 0);
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.getInstance().stopGame(null);
        ResourceLoader.unloadAll();
    }

    protected void pauseApp() {
    }

    public final void startLoading() {
        drawPending = true;
        // Narrow screens pass Engine.screenHeight - 9 as the second argument and wider ones
        // screenHeight - 16; the other arguments match.
        if (Engine.screenWidth <= 128) {
            loadingBar = new ProgressBar(9, Engine.screenHeight - 1 - 8,
                    Engine.getScreenWidth() - 9 - 9, 3, (byte) 1, 0, 10, 0);
        } else {
            loadingBar = new ProgressBar(9, Engine.screenHeight - 8 - 8,
                    Engine.getScreenWidth() - 9 - 9, 3, (byte) 1, 0, 10, 0);
        }
        loadingBar.fillColor = 0xfcba0d;
        loadingBar.borderColor = Theme.borderColor;
        loadingBar.min = 0;
        // The maximum equals the resource count, so the bar fills after that many paint calls.
        loadingBar.max = ResourceLoader.resources.length;
        loadingBar.value = 0;

        AdManager.getInstance().save();
    }

    /**
     * On the first paint after startLoading the splash is shown once; later full redraws show the ad
     * instead. Every call moves the bar one step.
     */
    public final void paint(Graphics g) {
        if (drawPending == true) {
            Engine.resetClip(g);
            g.setColor(Theme.colorBackground);
            g.fillRect(0, 0, Engine.getScreenWidth(), Engine.getScreenHeight());

            if (showSplash == true) {
                // The splash image is loaded only for this draw and unloaded right after it.
                ResourceLoader.resources[Constants.splashResource].load();
                g.drawImage(
                        ((ResourceImage) ResourceLoader.resources[Constants.splashResource]).image,
                        Engine.screenWidth / 2,
                        Engine.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                ResourceLoader.resources[Constants.splashResource].unload();
                showSplash = false;
            } else {
                AdManager.getInstance().paint(g);
            }

            drawPending = false;
        }

        // Clamping keeps the bar full once paint has run more times than there are resources.
        loadingBar.value += 1;

        if (loadingBar.value > loadingBar.max) {
            loadingBar.value = loadingBar.max;
        } else if (loadingBar.value < loadingBar.min) {
            loadingBar.value = loadingBar.min;
        }

        loadingBar.paint(g);

        try {
            // Each paint blocks the calling thread for 50 ms.
            Thread.sleep(50L);
        } catch (InterruptedException e) {
        }
    }
}
