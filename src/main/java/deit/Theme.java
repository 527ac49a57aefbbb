/*
 * Holds shared look settings as static values: colours passed to Graphics.setColor, the default
 * font, the arrow icon, padding, and a large-screen flag that starts true.
 */
package deit;

public final class Theme {
    public static int selectionColor;
    public static int focusColor;
    public static int fillColor;
    public static int borderColor;
    public static int textColor;
    public static int gridColor;
    public static int colorBackground;
    public static TextFont fontStyle;
    public static int arrowTile;
    public static Rect padding;
    /**
     * Read and written only through isLargeScreen and setLargeScreen.
     */
    private static boolean largeScreen;
    
    static {
        // Colours are 24-bit 0xRRGGBB values.
        Theme.selectionColor = 13101566;
        Theme.focusColor = 40447;
        Theme.fillColor = 16777215;
        Theme.borderColor = 8027262;
        Theme.textColor = 13107;
        Theme.gridColor = 12633028;
        Theme.colorBackground = 16382457;
        Theme.fontStyle = new TextFont();
        Theme.arrowTile = Constants.iconArrow;
        Theme.padding = new Rect(2, 2, 0, 0);
        Theme.largeScreen = true;
    }
    
    public static boolean isLargeScreen() {
        return Theme.largeScreen;
    }
    
    public static void setLargeScreen(final boolean largeScreen) {
        Theme.largeScreen = largeScreen;
    }
}
