/*
 * Looks up display text; every key comes back unchanged, so labels such as j5 appear literally.
 */
package unnamed;

/**
 * The program's strings stand behind short keys; the key itself is what is shown.
 */
public final class Lang {
    public static String get(String key) {
        return key;
    }
}
