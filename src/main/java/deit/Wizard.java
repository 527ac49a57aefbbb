package deit;

import javax.microedition.lcdui.Graphics;

/** Generalized class for displaying text questions to the user. */
public class Wizard implements Runnable {
    // Settings
    public boolean working = false;
    public boolean done = false;

    // States
    private boolean wizardActive = false; //!< While wizard is active, this is true.
    public boolean showingNotice = false; //!< While displaying a notice, this is true.
    public boolean showingAnimation = false; //!< While animation is shown, this is true.
    
    private Button leftLabel = null; //!< Lower left label.
    public Button rightLabel = null; //!< Lower right label.
    private ScrollPanel headerBox = null; //!< Upper text box.

    private boolean headerShown = false; //!< While upper text is shown, this is true.
    boolean rightShown = false; //!< While lower right label is displayed, this is true;
    private boolean leftShown = false; //!< While lower left label is displayed, this is true.
    
    private int result = -1;
    private boolean signalled = false; //!< Set by signalResult until awaitResult takes it.
    
    
    private AnimatedSprite animation;
    private TextItem noticeBox = null; //!< Message text box.


    /** Create a wizard. */
    public Wizard () {
        new TextFont ();
    } // Wizard ()

    /** Start an animation. */
    public final void resetAnimation () {
        if (Engine.getScreenWidth () <= 128)
          new TextFont ((byte) 0);

        // Make a new animation
        animation = new AnimatedSprite (Constants.waitResource);
        animation.looping = true;
        animation.sequence = 0;
        animation.setPosition (Engine.getScreenWidth () / 2,
          Engine.getScreenHeight () / 2);

    } // resetAnimation ()

    /**
     * Runs doWork() on its own thread, because showChoices() blocks its caller until update()
     * signals a result.
     */
    public final void start () {
        new Thread (this).start ();
    } // start

    /** Draw wizard components. */
    public final void paint (Graphics g) {
        // Only one mode is painted, checked in this order: question, notice, animation, blank.
        if (wizardActive) {
            Engine.resetClip (g);

            // Background
            g.setColor (Theme.colorBackground);
            g.fillRect (0, 0, Engine.screenWidth, Engine.screenHeight);

            // Upper text
            if (headerShown) headerBox.render (g, 2, 2);

            // Corner texts
            if (leftShown) leftLabel.render (g, 0, 0);
            if (rightShown) rightLabel.render (g, 0, 0);
        } else if (showingNotice) {
            Engine.resetClip (g);

            // Background
            g.setColor (Theme.colorBackground);
            g.fillRect (0, 0, Engine.screenWidth, Engine.screenHeight);

            AdManager.getInstance ().paint (g);

            // Message text
            noticeBox.render (g, 0, 0);
            if (rightShown) rightLabel.render (g, 0, 0);
        } else if (showingAnimation) {
            Engine.resetClip (g);

            // Background
            g.setColor (Theme.colorBackground);
            g.fillRect (0, 0, Engine.screenWidth, Engine.screenHeight);

            AdManager.getInstance ().paint (g);

            // Message text
            noticeBox.render (g, 0, 0);

            // Clip reset again because the notice text may change it before the sprite is drawn.
            Engine.resetClip (g);
            animation.draw (g);
        } else {
            // Inactive: paint
            Engine.resetClip (g);

            g.setColor (Theme.colorBackground);
            g.fillRect (0, 0, Engine.screenWidth, Engine.screenHeight);
        }
    } // paint ()

    public final void update () {
        // Ask the user a question
        if (wizardActive) {
            // Update upper text box
            if (headerShown) headerBox.tick ();

            // Handle soft keys
            if (leftShown && Engine.consumeKey (-6)) {
                result = 0;
                signalResult ();
            }
            if (rightShown && Engine.consumeKey (-7)) {
                result = 1;
                signalResult ();
            }
        } // if in wizard

        // Animate the animation
        if (showingAnimation) {
            AnimatedSprite animation = this.animation;

            // The counter holds the ticks left for the current frame.
            if (!animation.needsRebuild) {
                animation.counter--;
                if (animation.counter <= 0) {
                    // Onto next frame
                    if (animation.frameSet.isLoaded ()) {
                        animation.frame++;

                        // Start over from first frame?
                        if (animation.frame >= animation.frameSet.frames [animation.sequence].length) {
                            // A looping animation starts again from frame 0; otherwise it resets.
                            if (animation.looping) {
                                animation.frame = 0;
                                // The frame duration is bits 16-23 of the frame's first word;
                                // 0x00050000 gives 5 ticks.
                                animation.counter = animation.frameSet.frames [animation.sequence][animation.frame][0] >> 16 & 0xff;
                            } else {
                                animation.reset ();
                            }
                        } else {
                            animation.counter = animation.frameSet.frames [animation.sequence][animation.frame][0] >> 16 & 0xff;
                        }
                    }
                } // if frameCounter <= 0
            } // if not rebuilding
        } // if showing animation

        // Handle events while showing notice
        if (showingNotice) {
            if (leftShown && Engine.consumeKey (-6)) {
                result = 0;
                signalResult ();
            }
            if (rightShown && Engine.consumeKey (-7)) {
                result = 1;
                signalResult ();
            }
        }
    } // update ()

    /**
     * done is set only if doWork() ends without an exception; working is cleared either way.
     */
    public void run () {
        working = true;
        try {
            doWork ();
            done = true;
        }
        catch (Exception e) {
            GameScreen.reportError ("Wizard.doWork - " + e);
        }
        working = false;
    } // run ()

    /** Block until a result is signalled. */
    public final void awaitResult () {
        // Blocks the calling thread until signalResult() has been called, also when that came
        // before this wait began. Interruption and spurious wakeups wait again.
        synchronized (this) {
            while (!signalled) {
                try { wait (); }
                catch (InterruptedException ae) { }
            }
            signalled = false;
        }
    } // awaitResult ()

    /** Called by the run() method, this starts the wizard. */
    public void doWork () {
    } // doWork ()

    /** Signal that a result is provided. */
    public final void signalResult () {
        // Called from update() on the painting thread to wake the worker waiting in awaitResult().
        synchronized (this) {
            signalled = true;
            try { notify (); }
            catch (Exception ae) { }
        }
    } // signalResult ()

    /** Show a list of options to the user, and wait for the user
        to make a choice.  Use this from your doWork ().
        @param header Text to display in upper center.
        @param left Lower left button label
        @param right Lower right button label
        @return The user's choice: 0 for the left button, 1 for the right one.
     */
    public final int showChoices (String header, String left, String right) {

        // Set up upper text box
        if (header != null) {
            if (headerBox == null) {
                headerBox = new ScrollPanel ();
                headerBox.alignment = 1;
                headerBox.width = Engine.getScreenWidth ();
                headerBox.height = Engine.getScreenHeight () - 30;
            }
            headerBox.text = header;
            headerBox.wrapText (Engine.getScreenWidth () - 4);
            headerShown = true;
        } else {
            headerShown = false;
        }

        // Set up lower left label
        if (left != null) {
            if (leftLabel == null) {
                leftLabel = new Button ();
            }
            leftLabel.text = left;
            leftLabel.setHeight (0, 0);
            leftLabel.setWidth (0, 0);
            leftLabel.setPosition (2, Engine.getScreenHeight () - leftLabel.height - 1);
            leftShown = true;
        } else {
            leftShown = false;
        }

        // Set up lower right label
        if (right != null) {
            if (rightLabel == null) {
                rightLabel = new Button ();
            }
            rightLabel.text = right;
            rightLabel.setHeight (0, 0);
            rightLabel.setWidth (0, 0);
            rightLabel.setPosition (Engine.getScreenWidth () - rightLabel.width - 2,
              Engine.getScreenHeight () - rightLabel.height - 1);
            rightShown = true;
        } else
        rightShown = false;

        // Reset before the question goes active, so a stale answer from an earlier question is
        // not returned and an answer given at once is not overwritten.
        result = -1;
        signalled = false;
        // Go
        wizardActive = true;

        // Wait for user to answer the wizard's question
        awaitResult ();

        wizardActive = false;

        return result;
    } // showChoices ()

    /** Show a message to the user.  Alternate doWork with this to show
        multiple messages successively.
        @param text Text to display.
     */
    public final void showMessage (String text) {
        showMessageWithStyle (text, 1);
        showingAnimation = true;
    } // showMessage ()

    public final void showMessageWithStyle (String text, int type) {
        if (text == null)
            text = "";

        // Noticebox is the message text near the bottom of the screen
        if (noticeBox == null) {
            // New text box
            noticeBox = new TextItem ();
            // Alignment and width are set only when the box is first created; later calls with
            // another type keep them.
            noticeBox.alignment = type;
            if (type == 1)
            noticeBox.width = Engine.getScreenWidth () - 4;
        }
        noticeBox.text = text;
        noticeBox.setHeight (0, 0);
        // Type 0 sizes the box to its text; type 1 keeps the fixed screen-wide width.
        if (type == 0)
            noticeBox.setWidth (0, 0);
        // Placed 2 pixels above the bottom edge, using the height just computed.
        noticeBox.setPosition (2, Engine.getScreenHeight () - noticeBox.height - 2);

    } // showMessage ()
} // Wizard
