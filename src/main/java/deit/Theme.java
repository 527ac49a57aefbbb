package deit;

/**
 * Shared drawing constants that any class can read or change.
 */
public final class Theme {
    public static int colorGold;
    public static int colorTeal;
    public static int colorWhite;
    public static int colorGreen;
    public static int alphaShade;
    public static int colorCream;
    public static int colorBackground;
    public static TextFont fontStyle;
    public static int lineHeight;
    public static Rect padding;
    /**
     * Read and written only through isEnabled and setEnabled.
     */
    private static boolean enabled;
    
    static {
        Theme.colorGold = 13101566;
        Theme.colorTeal = 40447;
        Theme.colorWhite = 16777215;
        Theme.colorGreen = 8027262;
        Theme.alphaShade = 13107;
        Theme.colorCream = 12633028;
        // Same value that TableCalcScreen.paint fills its background with.
        Theme.colorBackground = 16382457;
        Theme.fontStyle = new TextFont();
        Theme.lineHeight = 155;
        Theme.padding = new Rect(2, 2, 0, 0);
        Theme.enabled = true;
    }
    
    public static boolean isEnabled() {
        return Theme.enabled;
    }
    
    public static void setEnabled(final boolean enabled) {
        Theme.enabled = enabled;
    }
}
