/*
 * Empty settings holder whose public constructor delegates to a private one.
 */
package deit;

public final class Settings {

    public Settings() {
        this(4);
    }

    private Settings(int count) {
    }
}
