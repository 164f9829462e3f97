package oracle.dbtools.raptor.utils;

/**
 * Hook for translating a text shown to the user. The bundles already hold the texts in the user's
 * language, so a text comes back as it is.
 */
public class Translate {
    public static String translate(String text) {
        return text;
    }
}
