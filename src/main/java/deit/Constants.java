/*
 * Holds app-wide lookup values: a lazily created singleton, factories that turn numeric type codes
 * into scene and resource objects, a version comparison, and static tile and resource indexes read
 * by other classes. Main creates the singleton through getInstance and hands it to ResourceLoader,
 * and later to Engine through Constants.instance.
 */
package deit;

public final class Constants {

    public static Constants instance = null;

    /**
     * Creates the single instance on first call; Main calls this in its constructor, before
     * startApp reads the instance field directly.
     */
    public static Constants getInstance() {
        if (instance == null) {
            instance = new Constants();
        }

        return instance;
    }

    /**
     * Compares dotted versions part by part as integers and returns true only when version1 is
     * strictly newer; e.g. "1.10" against "1.9" is true because 10 > 9, while "1.0" against "1" is
     * false because the missing part counts as 0.
     */
    public static boolean isNewerVersion(String version1, String version2) {
        String[] parts1 = StringUtil.split(".", version1);
        String[] parts2 = StringUtil.split(".", version2);
        int maxLength = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < maxLength; i++) {
            int part1 = 0;
            int part2 = 0;

            // A part that does not parse counts as 0, so "1.x" compares equal to "1.0".
            try {
                if (i < parts1.length) {
                    part1 = Integer.parseInt(parts1[i]);
                }
            } catch (NumberFormatException e) {
            }

            try {
                if (i < parts2.length) {
                    part2 = Integer.parseInt(parts2[i]);
                }
            } catch (NumberFormatException e) {
            }

            // The first differing part decides; fully equal versions fall through to false.
            if (part1 != part2) {
                if (part1 > part2) {
                    return true;
                } else {
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Maps scene codes 0 to 3 to new scene objects; any other code gives null, which callers have
     * to handle.
     */
    public final Scene createModule(int type) {
        switch (type) {
            case 0:
                return new MainScreen();
            case 1:
                return new TableCalcScreen();
            case 2:
                return new VersionScreen();
            case 3:
                return new ClearScene();
            default:
                return null;
        }
    }

    /**
     * Maps resource type codes 0, 1, 2 and 6 to new, empty resource objects; any other code gives
     * null.
     */
    public final Task createResource(byte type) {
        switch (type) {
            case 0:
                return new ResourceImage();
            case 2:
                return new SpriteResource();
            case 6:
                return new BitmapFont();
            case 1:
                return new CompoundObjectResource();
            default:
                return null;
        }
    }

    /**
     * Fixed numeric ids; Main.startApp copies iconArrow into Theme.arrowTile.
     */
    public static int iconArrow = 155;
    public static int iconRound = 156;
    public static int iconPear = 157;
    public static int iconEmerald = 158;
    public static int iconPrincess = 159;
    public static int iconMarquise = 160;
    public static int iconOval = 161;
    public static int iconRadiant = 162;
    public static int iconHelp = 166;
    public static int iconStoneCalc = 167;
    public static int iconTableCalc = 168;
    public static int iconPriceList = 169;
    public static int iconExit = 170;
    public static int iconPhoneBook = 171;
    public static int iconRegistration = 172;
    public static int iconViewPhoneBook = 173;
    public static byte kindR = 1;
    /**
     * Index of the image that Main.paint loads, draws and unloads for the one-time splash.
     */
    public static byte splashResource = 2;
    public static byte kindT = 3;
    public static byte kindU = 4;
    public static byte kindV = 5;
    public static byte waitResource = 12;
    public static byte kindX = 0;
    // Resource indexes of res/main.rp: 1 is the image atlas of every tile, 6 the bundled banner.
    public static byte DATA_SHAPES = 1;
    public static byte DATA_SIZES = 12;
    public static byte DATA_PRICES = 3;
    public static byte DATA_DATE = 4;
    public static byte commandMenu = 1;
    public static byte commandBack = 3;
    public static byte blankSceneResource = 3;
    public static byte blankSceneExtraResource = 4;
    public static byte bannerResource = 6;
}
