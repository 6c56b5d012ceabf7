/*
 * Only the exact property value true enables a setting; an absent property means off.
 */
package unnamed;

/**
 * Settings are read from the system properties, e.g. -Dsetting.136=true.
 */
public final class Settings {
    public static boolean isEnabled(int id) {
        return "true".equals(System.getProperty("setting."+id));
    }
}
